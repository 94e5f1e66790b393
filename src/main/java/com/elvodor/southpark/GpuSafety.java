package com.elvodor.southpark;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Persisted GPU-loss containment. Device-loss native crashes are counted. Once containment is engaged,
 * {@link #addArguments} adds command-line overrides that turn a set of GPU options off. Containment is skipped while a
 * custom driver is selected on Adreno.
 */
final class GpuSafety {

    /**
     * Highest containment level.
     */
    static final int MAX_LEVEL = 1;

    private static final String PREFS = "gpu_safety";

    private GpuSafety() {
    }

    static int level(Context context) {
        // A stored value above MAX_LEVEL reads as MAX_LEVEL; for example, a stored 3 returns 1.
        return Math.min(prefs(context).getInt("level", 0), MAX_LEVEL);
    }

    /**
     * Number of recorded GPU-loss crashes.
     */
    static int deviceLosses(Context context) {
        return prefs(context).getInt("losses", 0);
    }

    /**
     * True when the GPU is an Adreno and a user-selected driver is in use.
     */
    static boolean customDriver(Context context) {
        return GpuInfo.isAdreno(context) && DriverManager.selected(context) != null;
    }

    /**
     * True if the crash signature reports a host GPU loss ({@code OnHostGpuLoss}).
     */
    static boolean isDeviceLoss(String signature) {
        return signature != null && signature.contains("OnHostGpuLoss");
    }

    /**
     * Records an observed GPU loss and raises the containment level.
     *
     * @return true if the containment level was just raised, false if it was already at {@link #MAX_LEVEL} or the
     * crash does not apply.
     */
    static boolean onNativeCrash(Context context, String signature) {
        // Losses seen under a custom driver are neither counted nor raise the level.
        if (!isDeviceLoss(signature) || customDriver(context)) {
            return false;
        }
        SharedPreferences p = prefs(context);
        int before = p.getInt("level", 0);
        p.edit()
                .putInt("losses", p.getInt("losses", 0) + 1)
                .putInt("level", Math.min(before + 1, MAX_LEVEL))
                .apply();
        // This compares the value from before the increment, so a loss at MAX_LEVEL is still
        // counted in "losses" but returns false.
        return before < MAX_LEVEL;
    }

    /**
     * Once per install, counts past crash reports in {@link LaunchReport#dir} that mention a GPU loss and engages
     * containment if any are found and none is active yet.
     */
    static void seedFromPastCrashes(Context context) {
        SharedPreferences p = prefs(context);
        if (p.getBoolean("seeded", false)) {
            return;
        }
        int past = 0;
        // listFiles returns null when the directory is missing or not a directory.
        File[] crashes = LaunchReport.dir(context).listFiles();
        if (crashes != null) {
            for (File crash : crashes) {
                String name = crash.getName();
                if (name.startsWith("crash-") && name.endsWith(".txt") && readSmall(crash).contains("OnHostGpuLoss")) {
                    past++;
                }
            }
        }
        // The flag is set even when nothing is found, so the directory is scanned only once.
        SharedPreferences.Editor e = p.edit().putBoolean("seeded", true);
        // Seeding only fills in a level of 0, so counts already recorded by onNativeCrash are not
        // overwritten.
        if (past > 0 && p.getInt("level", 0) == 0) {
            e.putInt("level", 1).putInt("losses", past);
        }
        e.apply();
    }

    /**
     * Reads up to 64 KiB of the file as UTF-8, or returns an empty string on error.
     */
    private static String readSmall(File f) {
        try (FileInputStream in = new FileInputStream(f)) {
            // A zero-length file gives a zero-length buffer, so n is 0 and the result is empty.
            byte[] buf = new byte[(int) Math.min(f.length(), 64 * 1024)];
            int n = in.read(buf);
            return n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Clears all persisted counters and flags, disengaging containment.
     */
    static void reset(Context context) {
        // Clearing also drops the "seeded" flag, so the next seedFromPastCrashes call rescans the
        // old crash reports and may engage containment again.
        prefs(context).edit().clear().apply();
    }

    /**
     * Adds the GPU overrides to {@code add} when containment is active and no custom driver is selected. Every entry is
     * skipped if the user set that option in sot.toml, so a user setting always wins.
     */
    static void addArguments(Context context, List<String> add) {
        // With a custom driver on Adreno no overrides are added, but the stored level is kept, so
        // containment returns once that driver is deselected.
        int level = customDriver(context) ? 0 : level(context);
        if (level >= 1) {
            add(context, add, "gpu_spirv_forward_jumps_without_loop", "false");
            add(context, add, "gpu_redirect_msaa_depth_clears", "false");
            add(context, add, "gpu_redirect_msaa_color_clears", "false");
            add(context, add, "gpu_skip_redundant_resolve_clears", "false");
            add(context, add, "gpu_color_clear_through_depth", "false");
            add(context, add, "gpu_sticky_render_targets", "false");
            add(context, add, "gpu_skip_invisible_draws", "false");
            add(context, add, "gpu_skip_overwritten_depth_transfers", "false");
            add(context, add, "gpu_direct_resolve_texture_only", "false");
            add(context, add, "gpu_direct_resolve_depth_to_texture", "false");
        }
    }

    private static void add(Context ctx, List<String> add, String key, String value) {
        // Only keys with no value in sot.toml get an override.
        if (ConfigToml.get(ctx, key) == null) {
            add.add("--" + key + "=" + value);
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
