/*
 * Holds the launcher's power and performance choices as plain fields, read from and written to the
 * "power" SharedPreferences. load() builds an instance and uses a default for each absent key, and
 * save() writes all seven fields back. Resolution is stored as a RES_ code, and videoMode() turns
 * it into a pixel size.
 */
package com.elvodor.southpark;

import android.content.Context;
import android.content.SharedPreferences;

/** Persistent power/performance settings, kept in the "power" shared preferences. */
final class PowerSettings {
    private static final String PREFS = "power";
    /** Render resolution choices. */
    static final int RES_720 = 0;
    static final int RES_540 = 1;
    static final int RES_480 = 2;
    static final int RES_486 = 3;
    /**
     * The field defaults match those in load(), except that load() gives Mali a default of
     * RES_540.
     */
    boolean cap60Hz = false;
    boolean sustained = true;
    boolean cpuDiagnostics = true;
    int overlay = OVERLAY_OFF;
    static final int OVERLAY_OFF = 0, OVERLAY_FPS = 1, OVERLAY_DETAILED = 2;
    int boost = PerfBoost.STEADY;
    boolean syncDisplay = true;
    int resolution = RES_720;

    static PowerSettings load(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        PowerSettings s = new PowerSettings();
        s.cap60Hz = p.getBoolean("cap60", false);
        s.sustained = p.getBoolean("sustained", true);
        s.cpuDiagnostics = p.getBoolean("cpu_diag", true);
        s.overlay = p.getInt("overlay", OVERLAY_OFF);
        s.boost = p.getInt("boost", PerfBoost.STEADY);
        s.syncDisplay = p.getBoolean("sync_display", true);
        // Mali defaults to 540p, every other GPU to 720p
        s.resolution = p.getInt("render_res",
                Edition.isMali(ctx) ? RES_540 : RES_720);
        // A stored RES_480 never survives load(), so a later save() writes RES_540 in its place.
        if (s.resolution == RES_480) s.resolution = RES_540;   // stored 480p reads as 540p
        return s;
    }

    /** True once a resolution has been saved. */
    static boolean hasResolution(Context ctx) {
        // This tells a chosen resolution apart from the edition-based default that load() supplies
        // when the key is absent.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains("render_res");
    }

    void save(Context ctx) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a load() right after this in the same process sees the new values.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("cap60", cap60Hz)
                .putBoolean("sustained", sustained)
                .putBoolean("cpu_diag", cpuDiagnostics)
                .putInt("overlay", overlay)
                .putInt("boost", boost)
                .putBoolean("sync_display", syncDisplay)
                .putInt("render_res", resolution)
                .apply();
    }

    /** Video mode width and height for the selected resolution. */
    int[] videoMode() {
        // Any unknown code, as well as RES_480 and RES_720, falls through to 1280x720.
        switch (resolution) {
            case RES_540: return new int[] { 960, 540 };
            case RES_486: return new int[] { 864, 486 };
            case RES_480:
            case RES_720:
            default: return new int[] { 1280, 720 };
        }
    }

}
