package com.elvodor.southpark;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes uncaught exceptions to {@code launcher.log} in the app-specific external
 * files directory (or the internal files directory when unavailable), then hands
 * off to the previous default handler.
 */
final class CrashLog {
    /** The handler this class installed; it belongs to the process. */
    private static Thread.UncaughtExceptionHandler installed;

    /** Installs the handler once per process: an activity created again finds it in place. */
    static synchronized void install(Context ctx) {
        if (installed != null && Thread.getDefaultUncaughtExceptionHandler() == installed) return;
        // The application context is used so the handler, which lives for the whole process, never
        // holds an Activity.
        Context app = ctx.getApplicationContext();
        // Captured before replacement so the crash still reaches the earlier handler after it has
        // been logged.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        installed = (thread, throwable) -> {
            write(app, "uncaught on " + thread.getName(), throwable);
            // Logging comes first because the previous handler may end the process.
            if (previous != null) previous.uncaughtException(thread, throwable);
        };
        Thread.setDefaultUncaughtExceptionHandler(installed);
    }

    /** Appends an entry to the log; never throws (best-effort). */
    static void write(Context ctx, String header, Throwable t) {
        try {
            File dir = ctx.getExternalFilesDir(null);
            // Falls back to internal storage when external storage is unavailable.
            if (dir == null) dir = ctx.getFilesDir();
            File out = new File(dir, "launcher.log");
            try (PrintWriter w = new PrintWriter(new FileOutputStream(out, true))) {
                w.println("==== " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        .format(new Date()) + " " + header);
                String appVersion = "?";
                // If the lookup fails, the version stays "?" and the rest of the entry is still
                // written.
                try {
                    appVersion = ctx.getPackageManager()
                            .getPackageInfo(ctx.getPackageName(), 0).versionName;
                } catch (Throwable ignored) {
                }
                w.println("Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT
                        + "), " + Build.MANUFACTURER + " " + Build.MODEL + ", app " + appVersion);
                t.printStackTrace(w);
            }
        } catch (Throwable ignored) {
        }
    }

    private CrashLog() {}
}
