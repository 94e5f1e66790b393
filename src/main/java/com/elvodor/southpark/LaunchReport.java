package com.elvodor.southpark;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What the last game session left behind, read by the launcher when it resumes.
 *
 * GameActivity runs in the ":game" process and records each launch in {@code launch_state}, a
 * small text file of key=value lines in {@link #dir}. The launcher, in the main process, reads
 * that file back: shared preferences are cached per process, so the file is the channel between
 * the two. What the launcher has already reported is kept in its own preferences, so each
 * report shows once even after the launcher process dies.
 */
final class LaunchReport {
    private LaunchReport() {}

    private static final String STATE = "launch_state";
    private static final String PREFS = "launch_report";
    private static final String STARTED = "started";
    private static final String FIRST_FRAME = "first_frame";
    private static final String QUIT = "quit";
    /** The engine writes this when its Vulkan instance is up; it opens each session in the log. */
    private static final String SESSION_START = "Vulkan instance API version";
    private static final String PIPELINE_FAILURE = "vkCreateGraphicsPipelines failed";
    /** Lines of the game log's end that go with a launch-failure report. */
    private static final int LOG_TAIL_LINES = 40;

    /** The folder of the game's and the launcher's logs and crash reports. */
    static File dir(Context c) {
        File d = c.getExternalFilesDir(null);
        // Without external storage the logs go to internal storage, as CrashLog does.
        return d != null ? d : c.getFilesDir();
    }

    static File gameLog(Context c) {
        return new File(dir(c), "sot.log");
    }

    private static File stateFile(Context c) {
        return new File(dir(c), STATE);
    }

    /** GameActivity: a launch begins. The file is started afresh, so it only ever describes the
        last launch. */
    static void recordStart(Context c) {
        write(c, false, STARTED + "=" + now() + "\npid=" + Process.myPid() + "\n");
    }

    /** GameActivity: the launch presented its first frame. A recreated session sees it again,
        so only the first is recorded. */
    static void recordFirstFrame(Context c) {
        if (readState(c).containsKey(FIRST_FRAME)) return;
        write(c, true, FIRST_FRAME + "=" + now() + "\n");
    }

    /** GameActivity: the session quit cleanly. */
    static void recordQuit(Context c) {
        write(c, true, QUIT + "=" + now() + "\n");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date());
    }

    private static void write(Context c, boolean append, String lines) {
        try (Writer w = new OutputStreamWriter(
                new FileOutputStream(stateFile(c), append), StandardCharsets.UTF_8)) {
            w.write(lines);
        } catch (IOException e) {
            // The launch goes on without its record; the launcher then reports nothing for it.
            CrashLog.write(c, "launch-state", e);
        }
    }

    /** The last launch's keys and values in file order, empty when no launch was recorded. */
    private static Map<String, String> readState(Context c) {
        Map<String, String> state = new LinkedHashMap<>();
        for (String line : readLines(stateFile(c), Integer.MAX_VALUE)) {
            int eq = line.indexOf('=');
            if (eq > 0) state.put(line.substring(0, eq), line.substring(eq + 1));
        }
        return state;
    }

    /** The last {@code max} lines of a file; none when it is missing or unreadable. */
    private static List<String> readLines(File f, int max) {
        ArrayDeque<String> lines = new ArrayDeque<>();
        if (!f.isFile()) return new ArrayList<>();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                lines.add(line);
                if (lines.size() > max) lines.removeFirst();
            }
        } catch (IOException ignored) {
            // What was read before the error is kept.
        }
        return new ArrayList<>(lines);
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Marks {@code value} as reported under {@code key}. Returns false when it already was.
     * commit() rather than apply(), so the mark is on disk before the report is shown.
     */
    private static boolean firstTime(Context c, String key, String value) {
        SharedPreferences p = prefs(c);
        if (value.equals(p.getString(key, null))) return false;
        p.edit().putString(key, value).commit();
        return true;
    }

    /**
     * The report of the last launch when it never presented a frame, was not quit and its
     * process is gone: its recorded state and the end of the game log. Given once per launch;
     * null otherwise.
     */
    static String takeFailure(Context c) {
        Map<String, String> state = readState(c);
        String started = state.get(STARTED);
        // A launch that presented a frame, or that the user quit, did not fail.
        if (started == null || state.containsKey(FIRST_FRAME) || state.containsKey(QUIT)) {
            return null;
        }
        // While the game process lives the launch may still be booting, so nothing is reported
        // and the next resume looks again.
        if (gameAlive(c)) return null;
        if (!firstTime(c, "failure_reported", started)) return null;
        StringBuilder s = new StringBuilder("Launch state (no frame presented):\n");
        for (Map.Entry<String, String> e : state.entrySet()) {
            s.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        s.append("\n--- sot.log (end) ---\n");
        List<String> tail = readLines(gameLog(c), LOG_TAIL_LINES);
        if (tail.isEmpty()) s.append("(none)\n");
        for (String line : tail) s.append(line).append('\n');
        return s.toString().trim();
    }

    /** True while a process named {@code <package>:game} runs, as returnToPausedGame checks. */
    private static boolean gameAlive(Context c) {
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        String gameProcess = c.getPackageName() + ":game";
        List<ActivityManager.RunningAppProcessInfo> running = am.getRunningAppProcesses();
        // A null list counts as the game not running.
        if (running != null) {
            for (ActivityManager.RunningAppProcessInfo proc : running) {
                if (gameProcess.equals(proc.processName)) return true;
            }
        }
        return false;
    }

    /**
     * The newest crash report the engine's crash handler left in {@link #dir}, headed by its file
     * name, or null when there is none or it was already given. Newest means last in name order,
     * as in LogExport, since the handler stamps the names with the time.
     */
    static String takeNativeCrash(Context c) {
        File[] crashes = dir(c).listFiles(
                (d, name) -> name.startsWith("crash-") && name.endsWith(".txt"));
        if (crashes == null || crashes.length == 0) return null;
        File newest = crashes[0];
        for (File f : crashes) {
            if (f.getName().compareTo(newest.getName()) > 0) newest = f;
        }
        if (!firstTime(c, "crash_reported", newest.getName())) return null;
        StringBuilder s = new StringBuilder(newest.getName()).append(":\n");
        for (String line : readLines(newest, Integer.MAX_VALUE)) s.append(line).append('\n');
        return s.toString().trim();
    }

    /** True once for each launch that presented frames, so the launcher checks its log once. */
    static boolean takeRanSession(Context c) {
        Map<String, String> state = readState(c);
        String started = state.get(STARTED);
        return started != null && state.containsKey(FIRST_FRAME)
                && firstTime(c, "session_reported", started);
    }

    /**
     * Pipeline-creation failures in the last session of the game log. The rotated sot.1.log is
     * read first, so a session that began before the log rotated is counted whole; each session
     * start sets the count back to 0.
     */
    static int pipelineFailures(Context c) {
        File log = gameLog(c);
        int failures = 0;
        for (File f : new File[] { new File(log.getParentFile(), "sot.1.log"), log }) {
            if (!f.isFile()) continue;
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    if (line.contains(SESSION_START)) failures = 0;
                    else if (line.contains(PIPELINE_FAILURE)) failures++;
                }
            } catch (IOException ignored) {
                // The lines counted before the error stand.
            }
        }
        return failures;
    }

    /** Exit reasons by ApplicationExitInfo's REASON_* value (0 to 16). */
    private static final String[] REASONS = {
            "unknown", "exit self", "signaled", "low memory", "crash", "native crash", "ANR",
            "initialization failure", "permission change", "excessive resource usage",
            "user requested", "user stopped", "dependency died", "other", "freezer",
            "package state change", "package updated"};

    /**
     * Android's records of how the ":game" process ended, newest first, one line each, or
     * "(none)". Android keeps these records from API 30 on.
     */
    static String gameExits(Context c) {
        if (Build.VERSION.SDK_INT < 30) return "(none)";
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        String gameProcess = c.getPackageName() + ":game";
        List<ApplicationExitInfo> exits =
                new ArrayList<>(am.getHistoricalProcessExitReasons(c.getPackageName(), 0, 0));
        exits.sort((a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()));
        SimpleDateFormat ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        StringBuilder s = new StringBuilder();
        for (ApplicationExitInfo e : exits) {
            // The list covers every process of the package; only the game's count here.
            if (!gameProcess.equals(e.getProcessName())) continue;
            int reason = e.getReason();
            s.append(ts.format(new Date(e.getTimestamp())))
                    .append(" pid ").append(e.getPid()).append(": ")
                    .append(reason >= 0 && reason < REASONS.length ? REASONS[reason] : "reason " + reason)
                    .append(", status ").append(e.getStatus());
            if (e.getDescription() != null) s.append(", ").append(e.getDescription());
            s.append('\n');
        }
        return s.length() > 0 ? s.toString().trim() : "(none)";
    }
}
