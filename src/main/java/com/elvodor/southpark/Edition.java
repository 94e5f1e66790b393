package com.elvodor.southpark;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Per-edition baseline presets. Defaults are written to config keys directly
 * and only where the key is still absent, so later user edits are respected.
 * One-shot flags keep each block from running more than once.
 */
final class Edition {
    private static final String PREFS = "edition";
    private static final String APPLIED_V1 = "sot_defaults_v1";
    private static final String APPLIED_V2 = "sot_defaults_v2";

    private Edition() {}

    /** True when the build carries the Mali edition flag. */
    static boolean isMali(Context context) {
        return context.getResources().getBoolean(R.bool.mali_edition);
    }

    /**
     * Apply edition baselines exactly once: the fast-path defaults (unless in
     * compatibility mode) and, on the Mali edition, dynamic rendering off, a
     * reduced draw resolution and the default quality preset. A second,
     * separately flagged block seeds a resolution and quality preset for
     * non-Mali Adreno GPUs below model 730.
     */
    static void applyDefaultsOnce(Context context) {
        // The one-shot flags live in their own preferences file, so editing or deleting config
        // keys never resets them.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(APPLIED_V1, false)) {
            if (!isCompatibilityMode(context)) applyFastPathDefaults(context);
            if (isMali(context)) {
                setIfAbsent(context, "vulkan_dynamic_rendering", "false");
                // The draw resolution is only lowered while resolution_scale is absent (read as 1)
                // or at most 1.
                if (ConfigToml.getInt(context, "resolution_scale", 1) <= 1)
                    setIfAbsent(context, "draw_resolution_percent", "75");
                // A single quality key already present keeps the whole preset from being applied.
                if (!anyQualityKey(context)) Quality.apply(context, Quality.LOW);
            }
            // This flag is set even when individual writes failed, since setIfAbsent logs errors
            // instead of throwing, so the V1 block never retries.
            prefs.edit().putBoolean(APPLIED_V1, true).apply();
        }

        // Adreno baseline for models below 730. Skipped while the renderer is
        // still unknown, so it can run on a later launch once it is detected.
        // Existing resolution settings or quality keys count as the user's choice.
        int model = GpuInfo.adrenoModel(context);
        boolean unknownRenderer = GpuInfo.renderer(context).equals(
                context.getString(R.string.gpu_unknown));
        if (!prefs.getBoolean(APPLIED_V2, false) && !unknownRenderer) {
            if (!isMali(context) && model > 0 && model < 730
                    && !PowerSettings.hasResolution(context)
                    && !anyQualityKey(context)) {
                PowerSettings settings = PowerSettings.load(context);
                settings.resolution = PowerSettings.RES_540;
                settings.save(context);
                Quality.apply(context, Quality.MEDIUM);
            }
            // The flag is also set when the GPU does not qualify or the user already chose
            // settings, so the Adreno check is made once per known renderer.
            prefs.edit().putBoolean(APPLIED_V2, true).apply();
        }
    }

    private static boolean anyQualityKey(Context context) {
        for (String key : Quality.KEYS) {
            if (ConfigToml.get(context, key) != null) return true;
        }
        return false;
    }

    /** Compatibility mode is signalled by IEEE multiply being explicitly disabled. */
    static boolean isCompatibilityMode(Context context) {
        // An absent key is not compatibility mode; only an explicit "false", in any case, is.
        return "false".equalsIgnoreCase(ConfigToml.get(context, "gpu_spirv_ieee_multiply"));
    }

    /** The fast-path defaults, each written only if the key is absent. */
    static void applyFastPathDefaults(Context context) {
        setIfAbsent(context, "gpu_spirv_implicit_lod_bias", "true");
        setIfAbsent(context, "vulkan_compute_presentation", "false");
        setIfAbsent(context, "vulkan_shared_memory_device_address", "true");
        // Specialization constants for texture state, vfetch endian and vertex-index endian.
        setIfAbsent(context, "gpu_spirv_specialize_texture_state", "true");
        setIfAbsent(context, "gpu_spirv_specialize_vfetch_endian", "true");
        setIfAbsent(context, "gpu_spirv_specialize_vertex_index_endian", "true");
    }

    private static void setIfAbsent(Context context, String key, String value) {
        // Any existing value wins, whatever it is.
        if (ConfigToml.get(context, key) != null) return;
        try {
            ConfigToml.set(context, key, value);
        } catch (Exception error) {
            CrashLog.write(context, "edition-defaults", error);
        }
    }
}
