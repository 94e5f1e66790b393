package com.elvodor.southpark;

import android.content.Context;

import java.util.Arrays;

/**
 * Quality presets (low/medium/high) over the four per-feature config switches.
 */
final class Quality {
    /**
     * The order of KEYS matches the columns of VALUES and the names in describe().
     */
    static final String[] KEYS = {
            "sot_shadow_quality", "sot_postprocess",
            "sot_heat_haze", "sot_msaa" };

    /**
     * LOW, MEDIUM and HIGH are row indices into VALUES. CUSTOM is not a row.
     */
    static final int LOW = 0, MEDIUM = 1, HIGH = 2, CUSTOM = -1;

    /** Per-preset values for KEYS; -1 leaves the key unset (game default). */
    private static final int[][] VALUES = {
            { 0, 0, 0, -1 },   // Low
            { 1, 1, 0, -1 },   // Medium
            { -1, -1, -1, -1 } };   // High

    private Quality() { }

    /** Which preset the current config values match, or CUSTOM. */
    static int current(Context ctx) {
        // Unset keys read as -1, the same marker VALUES uses for "leave unset", so High matches a
        // config with none of the four keys set.
        int[] v = new int[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            v[i] = ConfigToml.getInt(ctx, KEYS[i], -1);
        }
        for (int p = 0; p < VALUES.length; p++) {
            // The first matching row wins, checked in the order low, medium, high.
            if (Arrays.equals(v, VALUES[p])) return p;
        }
        return CUSTOM;
    }

    /** Writes a preset's values, clamping the preset to the known range;
     *  a negative value removes the key. */
    static void apply(Context ctx, int preset) {
        // Out-of-range presets are clamped, so CUSTOM (-1) applies Low and 5 applies High.
        int[] v = VALUES[Math.min(VALUES.length - 1, Math.max(0, preset))];
        for (int i = 0; i < KEYS.length; i++) {
            try {
                if (v[i] < 0) ConfigToml.remove(ctx, KEYS[i]);
                else ConfigToml.set(ctx, KEYS[i], String.valueOf(v[i]));
            } catch (Exception e) {   // log and go on with the next key
                CrashLog.write(ctx, "quality", e);
            }
        }
    }

    /** One-line summary of the active quality overrides, e.g.
     *  "medium (shadow 1, postprocess 1, heat haze 0, msaa game)". */
    static String describe(Context ctx) {
        int p = current(ctx);
        StringBuilder s = new StringBuilder(p == LOW ? "low" : p == MEDIUM ? "medium"
                : p == HIGH ? "high" : "custom");
        // Display names in the same order as KEYS.
        String[] names = { "shadow", "postprocess", "heat haze", "msaa" };
        s.append(" (");
        for (int i = 0; i < KEYS.length; i++) {
            int v = ConfigToml.getInt(ctx, KEYS[i], -1);
            s.append(i > 0 ? ", " : "").append(names[i]).append(' ')
                    .append(v < 0 ? "game" : String.valueOf(v));
        }
        return s.append(')').toString();
    }
}
