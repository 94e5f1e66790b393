package com.elvodor.southpark;

import android.content.Context;

import java.io.File;

/** SKELETON: to be filled (issue 4). */
final class LaunchReport {
    private LaunchReport() {}

    static File dir(Context c) { File d = c.getExternalFilesDir(null); return d != null ? d : c.getFilesDir(); }
    static File gameLog(Context c) { return new File(dir(c), "sot.log"); }
    static String takeFailure(Context c) { return null; }
    static String takeNativeCrash(Context c) { return null; }
    static boolean takeRanSession(Context c) { return false; }
    static int pipelineFailures(Context c) { return 0; }
    static String gameExits(Context c) { return "(none)"; }
    /** GameActivity: a launch begins. */
    static void recordStart(Context c) {}
    /** GameActivity: the launch presented its first frame. */
    static void recordFirstFrame(Context c) {}
    /** GameActivity: the session quit cleanly. */
    static void recordQuit(Context c) {}
}
