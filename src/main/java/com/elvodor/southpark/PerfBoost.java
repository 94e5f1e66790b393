package com.elvodor.southpark;

import android.content.Context;
import android.os.Build;
import android.os.PerformanceHintManager;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Pins the busiest threads of this process to fast cores and, on API 31+,
 *  keeps a {@link PerformanceHintManager.Session} on the same thread set.
 *  The set is resampled from {@code /proc} every 2 s until the first pick,
 *  then every {@link #REPICK_MS}; a changed set rebuilds the session. OFF
 *  creates nothing; MAX reports at least 1.5x the target period each frame,
 *  STEADY the raw frame time. */
final class PerfBoost {
    static final int OFF = 0, STEADY = 1, MAX = 2;
    private static final int THREADS = 4;
    private static final long REPICK_MS = 10_000L;

    private final int mode;
    private final long targetNs;
    private final Object manager; // PerformanceHintManager; Object = API-gated type
    private Object session;       // Session instance
    private long lastPick;
    private int fastCores; // fast core count from the last successful pin; 0 = unknown
    private final Map<Integer, Long> lastCpu = new HashMap<>();
    private int[] tids = new int[0];    // current session's thread set
    /** The threads we pinned, sorted. */
    private int[] pinned = new int[0];

    /**
     * Returns null for OFF, so callers must null-check.
     */
    static PerfBoost start(Context context, int mode, int targetHz) {
        if (mode == OFF) return null;
        Object manager = Build.VERSION.SDK_INT >= 31 ? hintManager(context) : null;
        // targetHz is clamped to 1..120. For example, 60 gives 16_666_666 ns, 240 gives 8_333_333
        // and 0 gives 1_000_000_000.
        long period = 1_000_000_000L / Math.max(1, Math.min(120, targetHz));
        return new PerfBoost(mode, period, manager);
    }

    private PerfBoost(int mode, long targetNs, Object manager) {
        this.mode = mode;
        this.targetNs = targetNs;
        this.manager = manager;
    }

    private static Object hintManager(Context context) {
        PerformanceHintManager hm = context.getSystemService(PerformanceHintManager.class);
        // A negative preferred rate makes the manager null. Then no session is created, but
        // pinning still runs.
        return hm != null && hm.getPreferredUpdateRateNanos() >= 0 ? hm : null;
    }

    /** Call every frame with the last frame's time (ns). */
    void onFrame(long frameNs) {
        long now = System.currentTimeMillis();
        long interval = tids.length == 0 ? 2_000L : REPICK_MS;
        // lastPick starts at 0, so the first frame samples at once. That sample has no earlier
        // ticks, so the first pick comes about 2 s later.
        if (now - lastPick > interval) {
            lastPick = now;
            int[] busiest = busiestThreads();
            if (busiest.length > 0) {  // else keep current pins
                int[] sorted = sorted(busiest);
                // Comparing sorted arrays keeps a reshuffled ranking of the same threads from
                // rebuilding the session.
                if (!Arrays.equals(sorted, tids)) {
                    tids = sorted;
                    if (manager != null) newSession(sorted);
                }
                repin(busiest);
            }
            // Release pins that newly spawned threads inherited.
            if (pinned.length > 0) NativeBridge.releaseInheritedPins(pinned);
        }
        // MAX reports a padded duration to keep the clock up; STEADY reports
        // the raw frame time.
        if (session != null) report(mode == MAX ? Math.max(frameNs, targetNs) * 3 / 2 : frameNs);
    }

    /** Unpin threads that dropped out of the set, then pin the current
     *  busiest ones. */
    private void repin(int[] busiest) {
        // Before any successful pin, the whole busiest list is considered. After that, it is
        // capped to the reported fast core count.
        int cores = fastCores > 0 ? Math.min(busiest.length, fastCores) : busiest.length;
        int[] newPinned = sorted(Arrays.copyOf(busiest, cores));
        if (Arrays.equals(newPinned, pinned)) return; // unchanged set, nothing to do
        int[] dropped = Arrays.stream(pinned).filter(t -> Arrays.binarySearch(newPinned, t) < 0)
            .toArray();
        if (dropped.length > 0) NativeBridge.unpinThreads(dropped);
        int fast = NativeBridge.pinThreadsToFastCores(busiest);
        if (fast > 0) { // remember how many fast cores pinning reported
            fastCores = fast;
            // busiest is ordered by descending CPU delta, so copyOf keeps the busiest threads.
            pinned = sorted(Arrays.copyOf(busiest, Math.min(busiest.length, fast)));
            return;
        }
        // Pinning failed; record nothing so the next tick retries.
        pinned = new int[0];
    }

    private static int[] sorted(int[] a) {
        int[] out = a.clone();
        Arrays.sort(out);
        return out;
    }

    private void newSession(int[] ids) {
        try {
            PerformanceHintManager.Session s = ((PerformanceHintManager) manager)
                .createHintSession(ids, targetNs);
            // The old session is closed only once a new one exists; a failed create keeps the old
            // one.
            if (s != null) { close(); session = s; }
        } catch (Throwable ignored) {}
    }

    private void report(long frameNs) {
        try {
            ((PerformanceHintManager.Session) session).reportActualWorkDuration(Math.max(1, frameNs));
        } catch (Throwable ignored) {} // never let the hint take the game down
    }

    void close() {
        if (session == null) return;
        try { ((PerformanceHintManager.Session) session).close(); } catch (Throwable ignored) {}
        session = null;
    }

    /** Top {@link #THREADS} threads of this process by CPU-time delta since
     *  the last call, skipping Vulkan pipeline compile workers. Empty if
     *  {@code /proc} can't be listed or nothing has a delta yet. */
    private int[] busiestThreads() {
        File[] entries = new File("/proc/self/task").listFiles();
        if (entries == null) return new int[0];
        List<long[]> thr = new ArrayList<>();
        Map<Integer, Long> now = new HashMap<>();
        for (File e : entries) {
            int tid;
            try { tid = Integer.parseInt(e.getName()); } catch (NumberFormatException x) { continue; }
            long ticks = cpuTicks(new File(e, "stat"));
            // Compile workers and unreadable stats are also left out of lastCpu.
            if (ticks < 0 || isCompileWorker(e)) continue;
            now.put(tid, ticks);
            Long prev = lastCpu.get(tid);
            // A thread's first sighting has no delta; an unchanged tick count is not counted
            // either.
            if (prev != null && ticks > prev) thr.add(new long[]{tid, ticks - prev});
        }
        // Replaced wholesale, so threads that exited drop out.
        lastCpu.clear();
        lastCpu.putAll(now); // exiting threads age out with the next task listing
        thr.sort((a, b) -> Long.compare(b[1], a[1]));
        int n = Math.min(THREADS, thr.size());
        int[] ids = new int[n];
        for (int i = 0; i < n; i++) ids[i] = (int) thr.get(i)[0];
        return ids;
    }

    /** True if the thread's name starts with "Vulkan Pipeline". */
    private static boolean isCompileWorker(File taskDir) {
        try (FileInputStream in = new FileInputStream(new File(taskDir, "comm"))) {
            // A Linux comm is at most 15 characters plus a newline, so 32 bytes holds it all.
            byte[] buf = new byte[32];
            int n = in.read(buf);
            return n > 0
                && new String(buf, 0, n, StandardCharsets.US_ASCII)
                    .startsWith("Vulkan Pipeline");
        } catch (Throwable t) {
            return false; // unreadable comm -> not a compile worker
        }
    }

    /** utime+stime ticks from any proc stat file; -1 on failure. */
    static long cpuTicks(File statFile) {
        try (FileInputStream in = new FileInputStream(statFile)) {
            byte[] buf = new byte[512];
            int n = in.read(buf);
            // A short or garbled read that leaves too few fields throws and returns -1.
            if (n <= 0) return -1;
            String stat = new String(buf, 0, n, StandardCharsets.US_ASCII);
            // comm can contain spaces and parens; fields resume after the LAST ')'.
            String[] f = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
            return Long.parseLong(f[11]) + Long.parseLong(f[12]); // utime+stime, stat fields 14+15
        } catch (Throwable t) {
            return -1;
        }
    }

}
