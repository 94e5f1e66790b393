/*
 * Runs an A/B benchmark by launching the game activity four times in the order A B B A, reading
 * each pass's result back from the game log and showing a summary. start resets the "benchmark"
 * preferences and launches pass 0; each launch stores its start time, which later bounds the log
 * lines read for that pass. onResume reads the finished pass through read, runLines and allLines,
 * stores it encoded under result_<run>, and either waits for the game process to exit before
 * launching the next pass or builds the report through compare and perRun. The preference "run"
 * holds the current pass index, and -1 means no sequence is active. addArguments supplies the
 * game's flags for each pass, and save writes every report to benchmark.log and the game log.
 */
package com.elvodor.southpark;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A/B benchmark of the current config, run in the order A B B A.
 *
 * Each stretch is one game process with one configuration. The game measures for 30 s after
 * a 10 s warmup and logs the result itself; the launcher reads it back from the game log.
 *
 * The summary compares GPU time when every stretch carries one, frame time otherwise. The
 * B side is the experiment flag set, currently the previous GPU path.
 */
final class Benchmark {
    private Benchmark() {}

    /** The tested alternative: the previous GPU path, with each of its flags forced to false
        on the B pass. */
    static String[] experiment(Context c) {
        // Index 0 is the fixed label that summary prints after "B = ", and index 1 is the flag
        // list joined by newlines, which addArguments splits again.
        return new String[]{"previous GPU path (1.1)", String.join("\n", PREVIOUS_GPU_PATH)};
    }

    static String experimentLabel(Context c) {
        // Localized label from resources, unlike the fixed English text in experiment()[0] that
        // goes into the saved summary.
        return c.getString(R.string.benchmark_exp_previous_gpu);
    }

    /**
     * Intent extra under which launch sends the pass letter "A" or "B" to GameActivity.
     */
    static final String EXTRA_PASS = "benchmark_pass";
    /**
     * The stored run number indexes this array, so its length of four bounds the sequence; perRun
     * numbers the entries A1 B1 B2 A2.
     */
    private static final String[] ORDER = {"A", "B", "B", "A"};

    /**
     * Preferences file holding "run", "started_<n>" and "result_<n>" for n from 0 to 3.
     */
    private static final String PREFS = "benchmark";
    private static final int WARMUP_SECONDS = 10;
    private static final int MEASURE_SECONDS = 30;

    /**
     * Appends to args in place: the measure and warmup flags come first, then per-pass GPU timing,
     * and on pass B the experiment flags override earlier values.
     */
    static void addArguments(Context c, String pass, List<String> args) {
        args.add("--sot_benchmark=" + MEASURE_SECONDS);
        args.add("--sot_benchmark_warmup=" + WARMUP_SECONDS);
        args.add("--gpu_frame_stats=true");
        // Pass timing only when the GPU isn't Mali Bifrost and no safety level is set.
        if (!GpuInfo.isMaliBifrost(c) && GpuSafety.level(c) == 0) {
            args.add("--gpu_pass_timing=60");
            args.add("--gpu_pass_timing_every=2");
        }
        if ("B".equals(pass)) {
            for (String line : experiment(c)[1].split("\n")) {
                // The experiment line replaces any earlier value of the same flag.
                int eq = line.indexOf('=');
                // A line with no '=', or one starting with '=', is appended without removing
                // anything.
                if (eq > 0) {
                    // The prefix keeps the '=', so "--gpu_skip_invisible_draws=" removes only that
                    // flag and not a longer name that begins the same way; an earlier
                    // "--gpu_sticky_render_targets=true" is dropped before "=false" is added.
                    final String prefix = line.substring(0, eq + 1);
                    args.removeIf(a -> a.startsWith(prefix));
                }
                args.add(line);
            }
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void start(Activity activity) {
        // Clearing drops every earlier start time and result, so a new sequence never decodes a
        // stale pass.
        prefs(activity).edit().clear().putInt("run", 0).apply();
        launch(activity, 0);
    }

    private static void launch(Activity activity, int run) {
        // This timestamp is the lower bound that allLines uses to pick out this pass's log lines.
        prefs(activity).edit()
                .putLong("started_" + run, System.currentTimeMillis())
                .apply();
        Intent intent = new Intent(activity, GameActivity.class);
        intent.putExtra(EXTRA_PASS, ORDER[run]);
        activity.startActivity(intent);
    }

    /** Called on every launcher resume. Returns true when a benchmark sequence was active. */
    static boolean onResume(LauncherActivity activity, Handler main) {
        SharedPreferences p = prefs(activity);
        int run = p.getInt("run", -1);
        // A missing key yields -1, so the launcher only takes part while a sequence is active.
        if (run < 0) return false;

        // If the timestamp is missing, the default 0 lets every stamped log line through.
        long started = p.getLong("started_" + run, 0);
        Stretch stretch = read(activity, started);
        if (stretch == null) {
            // No result: the sequence stops here and reports the last bench line.
            p.edit().putInt("run", -1).apply();
            String last = lastBenchLine(activity, started);
            String report = "Benchmark run " + (run + 1) + " of " + ORDER.length
                    + " (" + ORDER[run] + ") didn't finish"
                    + (last != null ? ": " + last : "");
            save(activity, report);
            showText(activity, activity.getString(R.string.benchmark_failed)
                    + (last != null ? "\n\n" + last : ""));
            return true;
        }
        // The result is stored before the index advances, so the final loop finds it under its own
        // run number.
        p.edit().putString("result_" + run, stretch.encode()).apply();

        // After run 0 the toast shows 2 of 4, because run + 2 is the 1-based number of the next
        // pass.
        if (run + 1 < ORDER.length) {
            p.edit().putInt("run", run + 1).apply();
            Toast.makeText(activity,
                    activity.getString(R.string.benchmark_next, run + 2, ORDER.length),
                    Toast.LENGTH_SHORT).show();
            // The next pass starts only after the previous game process has exited.
            whenGameGone(activity, main, () -> launch(activity, run + 1));
            return true;
        }

        // Last pass done: the sequence ends, and a missing or unparseable result decodes to null,
        // which compare and perRun show as "-".
        p.edit().putInt("run", -1).apply();
        Stretch[] all = new Stretch[ORDER.length];
        for (int i = 0; i < ORDER.length; i++) {
            all[i] = Stretch.decode(p.getString("result_" + i, null));
        }
        String summary = summary(activity, all);
        save(activity, summary);
        showText(activity, summary);
        return true;
    }

    /** Posts the next launch once the game process is gone from the process list, or after
        about 5 seconds of waiting, in both cases with a 500 ms delay. */
    private static void whenGameGone(Activity activity, Handler main, Runnable next) {
        // Polling runs on its own thread because it sleeps; at most 50 checks 100 ms apart give
        // the roughly 5 second cap, after which the launch is posted to the main handler anyway.
        new Thread(() -> {
            ActivityManager am =
                    (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            // The game runs in a separate process named after the package with the ":game" suffix.
            String process = activity.getPackageName() + ":game";
            for (int i = 0; i < 50; i++) {
                List<ActivityManager.RunningAppProcessInfo> all = am.getRunningAppProcesses();
                boolean alive = false;
                if (all != null) {
                    for (ActivityManager.RunningAppProcessInfo p : all) {
                        // alive stays true once any entry matches; an empty or null process list
                        // counts as gone.
                        alive |= process.equals(p.processName);
                    }
                }
                if (!alive) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
            main.postDelayed(next, 500);
        }, "sot-benchmark").start();
    }

    static File logFile(Context c) {
        return new File(LaunchReport.dir(c), "benchmark.log");
    }

    static void save(Context c, String text) {
        // Same stamp format as the game log lines, so allLines could parse these appended summary
        // lines too.
        String stamp =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date());
        File f = logFile(c);
        try {
            // Keep the last 32 KB of the file and rewrite it with the new entry added.
            String prev = "";
            if (f.isFile()) {
                byte[] all = java.nio.file.Files.readAllBytes(f.toPath());
                // The tail is taken in bytes: a 40000-byte file keeps bytes 7232 to 39999, and a
                // file under 32768 bytes is kept whole.
                int from = Math.min(all.length, 32768);
                prev = new String(all, all.length - from, from, StandardCharsets.UTF_8);
            }
            try (Writer w = new OutputStreamWriter(
                    new FileOutputStream(f, false), StandardCharsets.UTF_8)) {
                w.write(prev);
                // lastSaved finds entries by this "=== " header.
                w.write("=== " + stamp + " ===\n" + text + "\n\n");
            }
        } catch (Exception e) {
            // A failure here is recorded but does not stop the game log append below.
            CrashLog.write(c, "benchmark-log", e);
        }
        // Each summary line is also appended to the game log with the usual line prefix.
        try (Writer w =
                new OutputStreamWriter(new FileOutputStream(LaunchReport.gameLog(c), true),
                        StandardCharsets.UTF_8)) {
            for (String line : text.split("\n")) {
                w.write("[" + stamp + "] [info] [launcher] [bench] summary: " + line + "\n");
            }
        } catch (Exception e) {
            CrashLog.write(c, "benchmark-log", e);
        }
    }

    /** The last saved result, or null if there is none. */
    static String lastSaved(Context c) {
        File f = logFile(c);
        if (!f.isFile()) return null;
        try {
            // Any read error gives null, the same as a missing file.
            String all = new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            // The header is the only place the code writes "=== " followed by a space, so this
            // finds the start of the newest entry, header included.
            int last = all.lastIndexOf("=== ");
            return last >= 0 ? all.substring(last).trim() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static void showText(Activity activity, String text) {
        // The copy button puts the same text on the clipboard; OK just closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.card_benchmark)
                .setMessage(text)
                .setPositiveButton(R.string.benchmark_copy, (d, w) -> {
                    ClipboardManager cm = (ClipboardManager)
                            activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm != null) {
                        cm.setPrimaryClip(ClipData.newPlainText("SoT benchmark", text));
                    }
                    Toast.makeText(activity, R.string.benchmark_copied, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(R.string.ok, null)
                .show();
    }

    /** This run's log lines: from the first Vulkan instance line to the end, or none if
        there is no such line. */
    private static List<String> runLines(Context c, long started) {
        List<String> all = allLines(c, started);
        for (int j = 0; j < all.size(); j++) {
            if (all.get(j).contains("Vulkan instance API version")) {
                // The returned list is a view of the list from allLines, so the lines before the
                // anchor, which may belong to an earlier launch, are left out.
                return all.subList(j, all.size());
            }
        }
        return new java.util.ArrayList<>();
    }

    /** All log lines since start, the rotated file included. */
    private static List<String> allLines(Context c, long started) {
        List<String> out = new java.util.ArrayList<>();
        File cur = LaunchReport.gameLog(c);
        SimpleDateFormat ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT);
        // The rotated file is read before the current one, so the lines come out in log order.
        for (File f : new File[]{new File(cur.getParentFile(), "sot.1.log"), cur}) {
            if (!f.isFile()) continue;
            try (BufferedReader r = new BufferedReader(new FileReader(f))) {
                String line;
                while ((line = r.readLine()) != null) {
                    // Keep lines stamped no more than 5 s before the start.
                    if (line.length() >= 25 && line.charAt(0) == '[') {
                        try {
                            // With started at 10000 ms, a line stamped 6000 is kept (11000 >=
                            // 10000) and one stamped 4000 is dropped (9000 < 10000).
                            if (ts.parse(line.substring(1, 24)).getTime() + 5000 >= started) {
                                out.add(line);
                            }
                        } catch (java.text.ParseException ignored) {}
                    }
                }
            } catch (Exception ignored) {}
        }
        return out;
    }

    /** The last [bench] line of the launch started at `since`, or null. */
    private static String lastBenchLine(Context c, long since) {
        String last = null;
        for (String line : runLines(c, since)) {
            int i = line.indexOf("[bench]");
            // Keeps the text from "[bench]" onward, without the stamp and prefix, for the failure
            // report.
            if (i >= 0) last = line.substring(i);
        }
        return last;
    }

    /** The finished stretch since `since` (the last result line wins), or null if the run
        produced no result line. */
    static Stretch read(Context c, long since) {
        // Every result line builds a new Stretch, so the last one wins; fields not on that line
        // keep their -1 or empty defaults.
        List<String> lines = runLines(c, since);

        // GPU figures are taken from the lines between the last "measuring" marker and the
        // result line.
        Stretch result = null;
        // With no measuring marker, the GPU figures cover every run line before the result.
        int measureLine = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (MEASURING.matcher(line).find()) measureLine = i;
            Matcher m = RESULT.matcher(line);
            if (!m.find()) continue;
            Stretch s = new Stretch();
            // For "[bench] result 30 s, 58.3 fps average, 1% low 41 fps, worst frame 37 ms", group
            // 2 gives 58.3, group 3 gives 41 and group 4 gives 37; group 1, the seconds, is not
            // read.
            s.fps = Double.parseDouble(m.group(2));
            s.low = Integer.parseInt(m.group(3));
            s.worst = Integer.parseInt(m.group(4));
            Matcher d = DRAWS.matcher(line);
            if (d.find()) s.draws = Integer.parseInt(d.group(1));
            Matcher temp = TEMP.matcher(line);
            if (temp.find()) s.tempC = Double.parseDouble(temp.group(1));
            Matcher th = THERMAL.matcher(line);
            if (th.find()) s.thermal = th.group(1);
            Matcher cpu = CPU.matcher(line);
            if (cpu.find()) s.cpu = Integer.parseInt(cpu.group(1));
            // Only lines from the marker up to, but not including, the result line count toward
            // its GPU figures.
            gpu(lines, measureLine, i, s);
            result = s;
        }
        return result;
    }

    /** GPU cost per frame: frame time scaled by the busy share of submissions, or submits
        per frame times ms per submission when no busy share is known. Also collects the
        pass breakdown that follows the last submission line. */
    private static void gpu(List<String> lines, int from, int to, Stretch s) {
        double submitMs = 0;
        double submitSpan = 0;
        int samples = 0;
        double submits = 0;
        int frameSamples = 0;
        int lastSubmit = -1;
        for (int i = from; i < to; i++) {
            String l = lines.get(i);
            Matcher m = GPU_SUBMISSION.matcher(l);
            if (m.find()) {
                submitMs += Double.parseDouble(m.group(1));
                submitSpan += Double.parseDouble(m.group(2));
                samples++;
                lastSubmit = i;
            }
            Matcher sm = SUBMITS.matcher(l);
            if (sm.find()) {
                submits += Double.parseDouble(sm.group(1));
                frameSamples++;
            }
        }
        // Both are averages over the matched submission lines and are 0 when none matched.
        submitMs = samples > 0 ? submitMs / samples : 0;
        submitSpan = samples > 0 ? submitSpan / samples : 0;
        if (submitMs > 0 && submitSpan > 0 && s.fps > 0) {
            // At 60 fps the frame takes 16.67 ms; with 4 ms per submission and 8 ms between starts
            // the GPU is busy half the time, which gives 8.33 ms.
            s.gpuMs = (1000.0 / s.fps) * submitMs / submitSpan;
        } else if (submitMs > 0 && frameSamples > 0) {
            // With 3 submits per frame on average and 4 ms each, this gives 12 ms; when neither
            // branch applies, gpuMs stays -1.
            s.gpuMs = (submits / frameSamples) * submitMs;
        }
        // Without a submission line, passes stays empty and summary prints no "GPU in A" line.
        if (lastSubmit < 0) return;
        StringBuilder sb = new StringBuilder();
        if (submitSpan > 0) {
            // Capped at 100%: 4 ms per 8 ms span gives 50%.
            double busy = Math.min(submitMs / submitSpan, 1.0) * 100.0;
            sb.append(String.format(Locale.ROOT, "GPU busy %.0f%%; per submission: ", busy));
        }
        // At most six pass lines directly after the submission line.
        int limit = 6;
        // Stops at the first line that is not a pass line, at the result line, or after six lines.
        for (int i = lastSubmit + 1, n = 0; i < to && n < limit; n++, i++) {
            Matcher m = PASS_LINE.matcher(lines.get(i));
            if (!m.find()) break;
            // A line "[gpu-time]   1.25 ms  2x  shadow draws" is written as "shadow 1.25 ms x2".
            sb.append(n > 0 ? "; " : "").append(m.group(3)).append(' ')
                    .append(m.group(1)).append(" ms x").append(m.group(2));
        }
        s.passes = sb.toString();
    }

    /**
     * Groups are seconds, average fps, 1% low fps and worst frame ms; read uses the last three.
     */
    private static final Pattern RESULT = Pattern.compile("\\[bench\\] result (\\d+) s, ([\\d.]+) fps average, 1% low (\\d+) fps, worst frame (\\d+) ms");
    private static final Pattern MEASURING = Pattern.compile("\\[bench\\] measuring");
    private static final Pattern DRAWS = Pattern.compile("(\\d+) draws per frame");
    private static final Pattern CPU = Pattern.compile("; CPU (\\d+)%");
    /**
     * Takes the first ", <number> C" on the result line as the temperature.
     */
    private static final Pattern TEMP = Pattern.compile(", ([\\d.]+) C");
    private static final Pattern THERMAL = Pattern.compile("thermal throttling (\\w+)");
    private static final Pattern GPU_SUBMISSION =
            Pattern.compile("\\[gpu-time\\] ([\\d.]+) ms GPU per submission.*?, "
                    + "([\\d.]+) ms between submission starts");
    private static final Pattern SUBMITS =
            Pattern.compile("GPU frame stats \\(per frame\\):.* ([\\d.]+) submits");
    private static final Pattern PASS_LINE =
            Pattern.compile("\\[gpu-time\\]\\s+([\\d.]+) ms\\s+([\\d.]+)x\\s+(.+?)\\s+draws");

    /**
     * Each entry sets one flag to false; addArguments applies them on pass B, replacing any
     * earlier value.
     */
    static final String[] PREVIOUS_GPU_PATH = {
            "--gpu_skip_unread_resolves=false",
            "--gpu_skip_overwritten_color_transfers=false",
            "--gpu_skip_overwritten_depth_transfers_stencil=false",
            "--gpu_skip_overwritten_resolves=false",
            "--gpu_skip_overwritten_color_transfers_any_draw=false",
            "--gpu_2_10_10_10_render_target_native=false",
            "--gpu_redirect_msaa_depth_clears=false",
            "--gpu_redirect_msaa_stencil_clears=false",
            "--gpu_skip_invisible_draws=false",
            "--gpu_sticky_render_targets=false",
            "--gpu_color_clear_through_depth=false",
            "--gpu_redirect_msaa_color_clears=false",
            "--gpu_skip_redundant_resolve_clears=false"
    };

    /** The measured figures of one stretch; -1 marks an unknown value. */
    static final class Stretch {
        /**
         * fps, low and worst always come from the result line; the other fields are optional.
         */
        double fps;
        int low;
        int worst;
        int draws = -1;
        int cpu = -1;
        double gpuMs = -1;
        double tempC = -1;
        String thermal = "";
        String passes = "";

        String encode() {
            // Nine comma-separated fields; commas in passes become spaces so decode splits back
            // into nine, and thermal is a \w+ match, which has no commas.
            return fps + "," + low + "," + worst + "," + draws + "," + cpu + ","
                    + gpuMs + "," + tempC + "," + thermal + "," + passes.replace(',', ' ');
        }
        static Stretch decode(String s) {
            // Returns null for empty text, fewer than nine fields, or an unparseable number.
            if (s == null || s.isEmpty()) return null;
            // Limit 9 keeps the passes text together as the last field.
            String[] p = s.split(",", 9);
            if (p.length < 9) return null;
            Stretch st = new Stretch();
            try {
                st.fps = Double.parseDouble(p[0]);
                st.low = Integer.parseInt(p[1]);
                st.worst = Integer.parseInt(p[2]);
                st.draws = Integer.parseInt(p[3]);
                st.cpu = Integer.parseInt(p[4]);
                st.gpuMs = Double.parseDouble(p[5]);
                st.tempC = Double.parseDouble(p[6]);
            } catch (NumberFormatException ignored) {
                return null;
            }
            st.thermal = p[7];
            st.passes = p[8];
            return st;
        }
    }

    /** Compares the per-pass averages of A and B. GPU time decides when every stretch
        carries one, frame time otherwise. */
    private static String compare(Stretch[] all) {
        List<Stretch> a = new java.util.ArrayList<>();
        List<Stretch> b = new java.util.ArrayList<>();
        for (int i = 0; i < ORDER.length; i++) {
            // Null stretches are skipped, so a missing pass only narrows its side's average.
            if (all[i] != null) ("A".equals(ORDER[i]) ? a : b).add(all[i]);
        }
        if (a.isEmpty() && b.isEmpty()) return "No result";
        StringBuilder sb = new StringBuilder("Result: A ");
        List<Stretch> every = new java.util.ArrayList<>(a);
        every.addAll(b);
        boolean gpu = allGpu(every);
        // With A costs of 10 and 12 (mean 11) and B costs of 11.5 and 12.1 (mean 11.8), the
        // verdict reads "B +7.3% GPU time".
        double ca = meanCost(a, gpu);
        double cb = meanCost(b, gpu);
        sb.append(describe(a)).append(" | B ").append(describe(b));
        // If either side has no usable cost, only the two descriptions are printed.
        if (ca > 0 && cb > 0) {
            sb.append(String.format(Locale.ROOT, " -> B %+.1f%% %s",
                    (cb - ca) / ca * 100, gpu ? "GPU time" : "frame time"));
            // For the same example the spreads are 18.2% for A and 5.1% for B, and the larger one
            // is shown.
            double spread = Math.max(spread(a, gpu), spread(b, gpu));
            if (spread >= 0) {
                sb.append(String.format(Locale.ROOT, " (repeat runs differ %.1f%%)", spread));
            }
        }
        return sb.toString();
    }

    private static boolean allGpu(List<Stretch> list) {
        for (Stretch s : list) if (s.gpuMs <= 0) return false;
        // Returns false for an empty list and whenever any stretch lacks GPU time, so one such
        // stretch switches every comparison to frame time.
        return !list.isEmpty();
    }

    /** One stretch's cost (lower is better): GPU ms, else frame time; -1 if unknown. */
    private static double cost(Stretch s, boolean gpu) {
        if (gpu) return s.gpuMs;
        // 50 fps becomes a 20 ms frame time; no fps means unknown.
        return s.fps > 0 ? 1000.0 / s.fps : -1;
    }

    private static double meanCost(List<Stretch> list, boolean gpu) {
        double sum = 0;
        int n = 0;
        for (Stretch s : list) {
            double c = cost(s, gpu);
            // Unknown costs are left out of the mean, and the result is -1 when all are unknown.
            if (c > 0) {
                sum += c;
                n++;
            }
        }
        return n > 0 ? sum / n : -1;
    }

    private static double meanFps(List<Stretch> list) {
        double sum = 0;
        int n = 0;
        for (Stretch s : list) {
            if (s.fps > 0) {
                sum += s.fps;
                n++;
            }
        }
        return n > 0 ? sum / n : -1;
    }

    private static double spread(List<Stretch> list, boolean gpu) {
        // Compares only the first two stretches: their absolute difference as a percentage of
        // their mean, or -1 with fewer than two or an unknown cost.
        if (list.size() < 2) return -1;
        double x = cost(list.get(0), gpu);
        double y = cost(list.get(1), gpu);
        return x <= 0 || y <= 0 ? -1 : Math.abs(x - y) / ((x + y) / 2) * 100;
    }

    private static String describe(List<Stretch> list) {
        if (list.isEmpty()) return "-";
        StringBuilder sb = new StringBuilder(String.format(Locale.ROOT, "%.1f fps", meanFps(list)));
        // Worst values across the repeats.
        int worst = 0, draws = 0, low = Integer.MAX_VALUE;
        double gpuSum = 0;
        int gpuN = 0;
        for (Stretch s : list) {
            // GPU time is averaged only over stretches that have it, even when compare fell back
            // to frame time.
            if (s.gpuMs > 0) {
                gpuSum += s.gpuMs;
                gpuN++;
            }
            draws = Math.max(draws, s.draws);
            low = Math.min(low, s.low);
            worst = Math.max(worst, s.worst);
        }
        if (worst > 0) {
            sb.append(String.format(Locale.ROOT, " (1%% low %d, worst %d ms)",
                    low, worst));
        }
        if (gpuN > 0) {
            sb.append(String.format(Locale.ROOT, ", GPU %.1f ms", gpuSum / gpuN));
        }
        if (draws > 0) sb.append(", ").append(draws).append(" draws");
        return sb.toString();
    }

    /** Per-run costs in the units the verdict compares (GPU ms when every run carries one,
        else frame time), plus temperature and throttling state when reported. */
    private static String perRun(Stretch[] all) {
        List<Stretch> every = new java.util.ArrayList<>();
        for (Stretch s : all) if (s != null) every.add(s);
        // Units are chosen from the same non-null stretches as in compare, so the per-run figures
        // match the verdict.
        boolean gpu = allGpu(every);

        StringBuilder sb = new StringBuilder("Runs (").append(gpu ? "GPU" : "frame")
                .append(" ms):");
        int a = 0, b = 0;
        for (int i = 0; i < ORDER.length; i++) {
            // Numbers the passes per letter, which gives A1, B1, B2 and A2.
            String pass = ORDER[i] + ("A".equals(ORDER[i]) ? ++a : ++b);
            sb.append(i == 0 ? " " : " | ").append(pass).append(' ');
            Stretch s = all[i];
            if (s == null) {
                sb.append('-');
                continue;
            }
            double c = cost(s, gpu);
            sb.append(c > 0 ? String.format(Locale.ROOT, "%.1f", c) : "-");
            if (s.tempC > 0) sb.append(String.format(Locale.ROOT, " %.0fC", s.tempC));
            // Throttling is shown unless it is empty or "none".
            if (!s.thermal.isEmpty() && !"none".equals(s.thermal)) {
                sb.append(' ').append(s.thermal);
            }
        }
        return sb.toString();
    }

    private static String summary(Context c, Stretch[] all) {
        PowerSettings power = PowerSettings.load(c);
        // If the package lookup throws, the version stays "?".
        String version = "?";
        try {
            version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception ignored) {}
        int scale = ConfigToml.getInt(c, "resolution_scale", 1);
        int pct = ConfigToml.getInt(c, "draw_resolution_percent", 100);
        StringBuilder sb = new StringBuilder();
        sb.append("SoT benchmark ").append(version).append(": ")
                .append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append(", ")
                .append(GpuInfo.renderer(c)).append(", Android ").append(Build.VERSION.RELEASE)
                .append('\n');
        sb.append("A B B A, ").append(MEASURE_SECONDS).append(" s each, ")
                .append(scale > 1 ? "720p x" + scale
                        : power.videoMode()[1] + "p")
                .append(scale <= 1 && pct < 100 ? " at " + pct + "%" : "")
                .append(", quality ").append(Quality.describe(c))
                .append(", B = ").append(experiment(c)[0]).append('\n');
        sb.append(compare(all)).append('\n');
        sb.append(perRun(all)).append('\n');
        // Pass breakdown and CPU figures come only from the first A pass.
        Stretch a = all[0];
        if (a != null && !a.passes.isEmpty()) {
            sb.append("GPU in A: ").append(a.passes).append('\n');
        }
        if (a != null && a.cpu >= 0) {
            sb.append(String.format(Locale.ROOT, "CPU in A: %d%%", a.cpu));
        }
        // trim drops the trailing newline when no CPU line follows.
        return sb.toString().trim();
    }
}
