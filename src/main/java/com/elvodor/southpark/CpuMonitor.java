/*
 * Runs as a daemon thread that, once started, records this process's own CPU use for a fixed
 * number of samples. run takes a baseline from readThreads, then after each interval reads the
 * cumulative per-thread tick counts again and diffs them against the previous snapshot. It writes
 * the process total, battery data and the ten busiest threads to perf.log. readThreads also fills
 * the static lastCpu map, which run reads for each thread's last core. That map is shared by all
 * instances and never cleared. Failures other than interruption are passed to CrashLog.
 */
package com.elvodor.southpark;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Background CPU profiler, diagnostics only. Samples all of this process's threads
 * ({@code /proc/self/task/…/stat}) every 10 s and appends {@code perf.log} in the
 * external files dir: process CPU% (as a fraction of one core), battery level,
 * temperature and current, and the top threads by CPU.
 */
final class CpuMonitor extends Thread {
    private static final long INTERVAL_MS = 10_000;
    /**
     * 18 samples × 10 s = 180 s per session.
     */
    private static final int SAMPLES = 18; // 3 minutes
    /**
     * This is assumed, not queried, and every percentage below is scaled by it.
     */
    private static final double TICKS_PER_SEC = 100.0; // SC_CLK_TCK on Linux/Android

    private final Context ctx;
    /**
     * Keyed "tid:name", matching readThreads keys.
     */
    private static final Map<String, Integer> lastCpu = new HashMap<>();

    CpuMonitor(Context ctx) {
        super("CpuMonitor");
        // Holding the application context keeps a caller's activity from being retained by the
        // thread.
        this.ctx = ctx.getApplicationContext();
        setDaemon(true);
    }

    @Override
    public void run() {
        File dir = ctx.getExternalFilesDir(null);
        if (dir == null) return;
        File out = new File(dir, "perf.log");
        // Past 256 KiB the whole log is deleted before the session, not trimmed.
        if (out.length() > 256 * 1024) out.delete();

        Map<String, Long> prev = readThreads();
        try (PrintWriter w = new PrintWriter(new FileOutputStream(out, true))) {
            w.println("==== session " +
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                    + " cores=" + Runtime.getRuntime().availableProcessors()
                    + " capacity=" + coreCapacities());
            for (int i = 0; i < SAMPLES; i++) {
                Thread.sleep(INTERVAL_MS);
                Map<String, Long> cur = readThreads();
                List<Map.Entry<String, Long>> deltas = new ArrayList<>();
                long totalDelta = 0;
                for (Map.Entry<String, Long> e : cur.entrySet()) {
                    Long before = prev.get(e.getKey());
                    // A thread absent from the previous snapshot counts its full total. Threads
                    // that exited simply disappear.
                    long d = e.getValue() - (before != null ? before : 0);
                    if (d > 0) {
                        deltas.add(new AbstractMap.SimpleEntry<>(e.getKey(), d));
                        totalDelta += d;
                    }
                }
                prev = cur;
                deltas.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
                // 250 ticks in 10 s gives 250 × 100 / 100 / 10 = 25%. With several cores busy, the
                // total can exceed 100%.
                w.printf(Locale.US, "t=%3ds process=%5.1f%% of one core | battery: %s%n",
                        (i + 1) * INTERVAL_MS / 1000,
                        totalDelta * 100.0 / TICKS_PER_SEC / (INTERVAL_MS / 1000.0),
                        battery());
                for (int t = 0; t < Math.min(10, deltas.size()); t++) {
                    Map.Entry<String, Long> e = deltas.get(t);
                    Integer cpu = lastCpu.get(e.getKey());
                    w.printf(Locale.US, "    %5.1f%%  %s  (cpu %s)%n",
                            e.getValue() * 100.0 / TICKS_PER_SEC / (INTERVAL_MS / 1000.0),
                            e.getKey(), cpu != null ? cpu : "?");
                }
                w.flush();
            }
        } catch (InterruptedException e) {
            // process exiting
        } catch (Throwable e) {
            CrashLog.write(ctx, "cpu-monitor", e);
        }
    }

    /** Per-core cpu_capacity values like "0:127 1:127 …" to tell big from little cores. */
    private static String coreCapacities() {
        StringBuilder b = new StringBuilder();
        for (int i = 0, n = Runtime.getRuntime().availableProcessors(); i < n; i++) {
            try (BufferedReader r = new BufferedReader(new FileReader(
                    "/sys/devices/system/cpu/cpu" + i + "/cpu_capacity"))) {
                // If any core's file is unreadable, the whole result becomes "?".
                b.append(i).append(':').append(r.readLine().trim()).append(' ');
            } catch (Throwable t) {
                return "?";
            }
        }
        return b.toString().trim();
    }

    private static Map<String, Long> readThreads() {
        Map<String, Long> out = new HashMap<>();
        File[] tasks = new File("/proc/self/task").listFiles();
        if (tasks == null) return out;
        for (File t : tasks) {
            try (BufferedReader r = new BufferedReader(new FileReader(new File(t, "stat")))) {
                String line = r.readLine();
                if (line == null) continue;
                // "tid (name) state … utime stime …" — fields after the ')';
                // utime/stime are rest[11]/rest[12], rest[36] is the last CPU the thread ran on.
                int open = line.indexOf('('), close = line.lastIndexOf(')');
                // lastIndexOf is used because a thread name may itself contain ')' or spaces.
                if (open < 0 || close < open) continue;
                String name = line.substring(open + 1, close);
                // close + 2 skips ") ", so rest[0] is the state field and rest[11] is utime, the
                // 14th stat field.
                String[] rest = line.substring(close + 2).split(" ");
                long cpu = Long.parseLong(rest[11]) + Long.parseLong(rest[12]); // utime+stime
                String key = t.getName() + ":" + name;
                out.put(key, cpu);
                // Only threads whose line is long enough get a core entry. Otherwise run prints
                // "?".
                if (rest.length > 36) lastCpu.put(key, Integer.parseInt(rest[36]));
            } catch (Throwable ignored) {
            }
        }
        return out;
    }

    private String battery() {
        try {
            Intent i = ctx.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
            int level = i != null ? i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
            // The temperature extra is in tenths of a degree, so 312 becomes 31.2C.
            float temp = i != null ? i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f : 0;
            long uA = bm != null
                    ? bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) : 0;
            return String.format(Locale.US, "%d%% %.1fC current=%dmA",
                    level, temp, uA / 1000);
        } catch (Throwable t) {
            return "?";
        }
    }
}
