package com.elvodor.southpark;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Gathers the perf report, logs, newest crash files and the config into one
 *  timestamped zip in the shared cache directory. {@link #build} does file IO,
 *  so keep it off the UI thread. */
final class LogExport {
    private LogExport() {}

    /** Newest crash files of each kind included in a zip. */
    private static final int MAX_TOMBSTONES = 2;
    private static final int MAX_CRASH_TXT = 3;

    /** Build the zip and return it. Previous exports in the cache are removed
     *  first so repeated sends don't pile up. */
    static File build(Context context) throws IOException {
        File cache = LogShareProvider.sharedDir(context);
        // An existing directory passes without calling mkdirs; the build fails only when the
        // directory is missing and can't be created.
        if (!cache.isDirectory() && !cache.mkdirs()) throw new IOException("can't create " + cache);
        File[] old = cache.listFiles();
        // Everything already in the shared dir is deleted, so the provider only ever serves the
        // newest export; a failed delete is ignored.
        if (old != null) for (File f : old) f.delete();

        String version = "unknown";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {}
        // Locale.ROOT keeps the stamp's digits ASCII; the yyyyMMdd-HHmmss form sorts by time as
        // plain text.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        File zip = new File(cache, "SoTRecomp-logs-" + version + "-" + stamp + ".zip");

        File reportDir = LaunchReport.dir(context);
        // Closing the stream writes the zip's central directory. If any entry throws, the partial
        // zip stays in the cache until the next build clears it.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            add(zos, "report.txt", PerfReport.build(context));
            String[] logs = {
                "sot.log", "sot.1.log", "sot.2.log",
                "launcher.log",
                "perf.log",
                "launch_state",
                "benchmark.log",
            };
            // Logs that don't exist are skipped by add(File), so the zip holds only the files that
            // are present.
            for (String name : logs) add(zos, name, new File(reportDir, name));
            addNewest(zos, reportDir, ".txt", MAX_CRASH_TXT);
            addNewest(zos, reportDir, ".tombstone", MAX_TOMBSTONES);
            // The game config.
            add(zos, "sot.toml", GameImporter.configFile(context));
        }
        return zip;
    }

    /** One-line description of the export: app version, device, Android
     *  release and GPU. */
    static String summary(Context context) {
        String version = "?";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {}
        return "SoT Recomp " + version + " logs - " + Build.MANUFACTURER + " " + Build.MODEL
            + ", Android " + Build.VERSION.RELEASE + ", GPU " + GpuInfo.renderer(context);
    }

    /** The first {@code n} crash-* files with the given suffix in descending
     *  name order. */
    private static void addNewest(ZipOutputStream zos, File dir, String suffix, int n)
            throws IOException {
        File[] files = dir.listFiles((d, name) -> name.startsWith("crash-") && name.endsWith(suffix));
        if (files == null || files.length == 0) return;
        // Descending name order. The first entries are the newest only as long as crash file names
        // sort by time.
        Arrays.sort(files, (a, b) -> b.getName().compareTo(a.getName()));
        // Math.min caps the count when fewer than n files match.
        for (File f : new ArrayList<>(Arrays.asList(files).subList(0, Math.min(n, files.length))))
            add(zos, f.getName(), f);
    }

    private static void add(ZipOutputStream zos, String name, String content) throws IOException {
        zos.putNextEntry(new ZipEntry(name));
        zos.write(content.getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
    }

    private static void add(ZipOutputStream zos, String name, File file) throws IOException {
        // A null or missing file adds no entry at all, rather than an empty one.
        if (file == null || !file.isFile()) return;
        zos.putNextEntry(new ZipEntry(name));
        byte[] buf = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(file)) {
            // read returns -1 at end of file; a non-empty buffer never yields 0, so the loop ends
            // only at EOF.
            for (int n; (n = in.read(buf)) > 0; ) zos.write(buf, 0, n);
        }
        zos.closeEntry();
    }
}
