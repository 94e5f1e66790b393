/*
 * Assembles one plain-text diagnostic report from the device, the app's saved settings and config,
 * and the game's log files. build() appends every section in a fixed order to a single
 * StringBuilder. Log sections come from matchingLines and gameTimeline, which read the rotated
 * logs oldest first so that later lines are newer, and from tail, which copies raw bytes from the
 * end of a file. matchingLines keeps only what follows the last "Vulkan instance API version"
 * line, so those sections show the latest game start. A missing or unreadable log never aborts the
 * report: it is skipped or shown as "(none)" or "(unreadable)".
 */
package com.elvodor.southpark;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

/**
 * Builds the plain-text performance report: device and GPU, the settings in
 * effect, which copy is installed, the input devices, how the game ended, and
 * sections pulled from the game logs, followed by the end of both sot.log and
 * perf.log.
 */
final class PerfReport {
    private PerfReport() {}   // nothing to instantiate

    /**
     * Every value is fetched again through its helper on each call, so the report reflects the
     * config, preferences and logs as they are at the moment it is built.
     */
    static String build(Context ctx) {
        StringBuilder s = new StringBuilder();
        s.append("SoT Recomp performance report\n");
        String version = "?";
        // Any Throwable from the package lookup leaves the version as "?", so a lookup failure
        // still produces a report.
        try {
            version = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Throwable ignored) {
            // keep "?"
        }
        s.append("App: ").append(version)
                .append(Edition.isMali(ctx) ? " (Mali edition)" : "")
                .append("\nDevice: ");
        // Build.SOC_MODEL exists only from API 31, so older releases report the Build.HARDWARE
        // board name instead.
        s.append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE)
                .append(", SoC ")
                .append(Build.VERSION.SDK_INT >= 31
                        ? Build.SOC_MODEL : Build.HARDWARE)
                .append("\nGPU: ");
        s.append(GpuInfo.renderer(ctx)).append('\n');
        ActivityManager am = (ActivityManager) ctx.getSystemService(
                Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Shifting right by 20 turns bytes into whole MiB, truncating: 8_000_000_000 bytes
            // gives 7629. Locale.ROOT keeps the digits ASCII whatever the device language is.
            s.append(String.format(java.util.Locale.ROOT,
                    "RAM: %d MB total, %d MB free%n",
                    mi.totalMem >> 20, mi.availMem >> 20));
        }
        // low-RAM texture cache caps (null = off: runtime defaults)
        int[] cache = GameActivity.textureCacheLimitsMb(ctx);
        // The two cache entries print in array order, so {512, 768} shows "512/768 MB". An
        // explicit half-resolution config value is printed as stored; when it is unset, the
        // automatic choice follows isLowMemoryDevice.
        s.append("Low-RAM texture cache: ")
                .append(cache != null
                        ? cache[0] + "/" + cache[1] + " MB" : "off (runtime defaults)")
                .append(", half-resolution textures: ")
                .append(ConfigToml.get(ctx, "gpu_texture_half_resolution") != null
                        ? ConfigToml.get(ctx, "gpu_texture_half_resolution")
                        : GameActivity.isLowMemoryDevice(ctx)
                                ? "auto (on)" : "auto (off)");
        s.append("\nSettings: boost=");
        PowerSettings p = PowerSettings.load(ctx);
        // Only the height from videoMode() is shown, so RES_540 prints res=540. The fps shows 30
        // when sot_fps is unset.
        s.append(p.boost).append(" sync=").append(p.syncDisplay)
                .append(" cap60=").append(p.cap60Hz)
                .append(" res=").append(p.videoMode()[1])
                .append(" fps=").append(ConfigToml.getInt(ctx, "sot_fps", 30))
                .append(" quality=").append(Quality.describe(ctx))
                .append("\nCopy: ");
        // Three states: no copy, a sideloaded copy, or a verified import.
        s.append(!GameImporter.isImported(ctx) ? "none"
                : GameImporter.isSideloaded(ctx)
                        ? "sideloaded (adb, not verified)" : "imported (verified)");
        // Core files are only checked for an imported copy; otherwise the empty list leaves
        // nothing to append.
        java.util.List<String> missing = GameImporter.isImported(ctx)
                ? GameImporter.missingCoreFiles(ctx)
                : new java.util.ArrayList<String>();
        if (!missing.isEmpty()) {
            s.append(", missing ").append(String.join(" ", missing));
        }
        // every listed config key that is set, then the safety flags
        s.append("\nConfig:");
        String[] cfgKeys = {
                "sot_fps", "sot_shadow_quality", "sot_postprocess",
                "sot_heat_haze", "sot_msaa", "sot_pause_in_background",
                "vulkan_dynamic_rendering", "vulkan_clip_render_area",
                "vulkan_hoist_shared_memory_uploads",
                "vulkan_pipeline_binary_cache", "async_shader_compilation",
                "resolution_scale", "draw_resolution_percent",
                "present_max_height", "video_mode_width", "video_mode_height",
                "gpu_discard_overwritten_depth_load",
                "gpu_force_msaa_off",
                "gpu_direct_resolve_to_texture",
                "gpu_direct_resolve_texture_only",
                "gpu_direct_resolve_depth_to_texture",
                "gpu_spirv_implicit_lod_bias",
                "gpu_spirv_specialize_texture_state",
                "vulkan_shared_memory_device_address",
                "gpu_spirv_ieee_multiply",
                "gpu_spirv_specialize_output_state",
                "gpu_spirv_specialize_vfetch_endian",
                "vulkan_compute_presentation",
                "gpu_spirv_specialize_vertex_index_endian",
                "gpu_texture_half_resolution",
                "gpu_texture_dxt1_16bpp",
                "vulkan_separate_present_queue",
                "texture_cache_memory_limit_soft",
                "texture_cache_memory_limit_hard",
                "gpu_turnip_debug",
                "clear_memory_page_state",
                "readback_memexport"};
        // Unset keys are left out, so a config with none of these keys prints a bare "Config:"
        // line.
        for (String k : cfgKeys) {
            String v = ConfigToml.get(ctx, k);
            if (v != null) {
                s.append(' ').append(k).append('=').append(v);
            }
        }
        s.append('\n');
        if (Edition.isCompatibilityMode(ctx)) {
            s.append("Compatibility mode: ON (much slower; only for a black screen "
                    + "or broken graphics)\n");
        }
        int safety = GpuSafety.level(ctx);
        // Level 0 means no safety step is active, and the line is omitted.
        if (safety > 0) {
            s.append("GPU safety level: ").append(safety).append(" of ").append(GpuSafety.MAX_LEVEL)
                    .append(" (after ").append(GpuSafety.deviceLosses(ctx))
                    .append(" GPU device losses)")
                    .append(GpuSafety.customDriver(ctx)
                            ? ", not used with the custom driver" : "")
                    .append('\n');
        }
        // A null selection means the stock driver is in use.
        DriverManager.Driver drv = DriverManager.selected(ctx);
        s.append("Custom driver: ").append(drv != null
                ? drv.libraryName : "none (stock)").append('\n');
        s.append("Input devices claiming gamepad/joystick:\n");
        s.append(Gamepads.describe());
        s.append("\n--- how the game ended (Android's record, newest first) ---\n");
        s.append(LaunchReport.gameExits(ctx));
        // the rotated logs (sot.2.log, sot.1.log) first, then the current one
        java.util.List<java.io.File> game = new java.util.ArrayList<>();
        java.io.File gameLog = LaunchReport.gameLog(ctx);
        // Adds sot.2.log and then sot.1.log before the current log, so file order equals time
        // order. The "newest last" ordering in the helpers depends on this order.
        for (int i = 2; i >= 1; i--) {
            game.add(new java.io.File(gameLog.getParentFile(), "sot." + i + ".log"));
        }
        game.add(gameLog);
        s.append("\n--- what happened in the game (newest last) ---\n");
        appendLines(s, gameTimeline(game, 45));
        String bench = Benchmark.lastSaved(ctx);
        if (bench != null) {
            s.append("\n--- benchmark (last result) ---\n").append(bench).append('\n');
        }
        s.append("\n--- GPU and driver ---\n");
        // With dedupe off, repeated lines all count toward the 50 and only the newest 50 remain.
        appendLines(s, matchingLines(game, 50, false,
                "Vulkan device '", "driverID", "driverName", "driverInfo",
                "Custom Vulkan driver", "Qualcomm proprietary",
                "TU_DEBUG", "torage images", "dynamicRendering",
                "pipelineFragmentShadingRate",
                "maxStorageBufferRange",
                "bufferDeviceAddress", "Shared memory:", "swapchain",
                "pipeline binary cache", "VK_KHR_", "VK_EXT_",
                "audio endpoint",
                "Texture-only resolve",
                "Direct depth resolve",
                "vkCreateGraphicsPipelines failed"));
        s.append("\n--- quality settings (engine.ini / config.ini) ---\n");
        appendLines(s, matchingLines(game, 6, false,
                "[ini]", "SoT default:"));
        // errors deduplicated once their bracketed prefixes are stripped
        s.append("\n--- errors (unique, newest last) ---\n");
        // Deduplication runs before the cap of 30, so this shows the newest 30 distinct messages.
        // Each message sits at the place of its latest occurrence.
        appendLines(s, matchingLines(game, 30, true,
                "[error]", "[critical]", "FAILED", "Failed",
                "device lost", "has been lost", "async placeholder",
                "WAIT_REG_MEM stuck", "GPU hang?", "memexport"));
        s.append("\n--- frame rate and GPU work ---\n");
        appendLines(s, matchingLines(game, 12, false,
                "[fps]", "GPU frame stats", "CPU: pinned"));
        s.append("\n--- memory (every 15 s) ---\n");
        appendLines(s, matchingLines(game, 10, false, "[mem]"));
        s.append("\n--- GPU time per pass (diagnostics) ---\n");
        appendLines(s, matchingLines(game, 22, false, "[gpu-time]"));
        s.append("\n--- hang watchdog and periodic thread dumps (last) ---\n");
        appendLines(s, matchingLines(game, 60, false, "[watchdog]"));
        s.append("\n--- sot.log (end) ---\n");
        // The byte counts can cut into a line or a multi-byte UTF-8 character; the decoder
        // replaces a split character instead of failing.
        s.append(tail(gameLog, 5_000));
        s.append("\n--- perf.log (end) ---\n");
        s.append(tail(new java.io.File(LaunchReport.dir(ctx), "perf.log"), 3_500));
        if (!p.cpuDiagnostics) {
            s.append("\n(CPU diagnostics is off: turn it on in the launcher's"
                    + " Video tab, play 3 minutes, then share this report again"
                    + " - it adds the CPU threads and the GPU time of every"
                    + " render pass.)\n");
        }
        return s.toString();
    }

    /** Writes a section's lines, or "(none)" when nothing in the logs matched. */
    private static void appendLines(StringBuilder s, java.util.List<String> lines) {
        // An empty list prints "(none)" and the loop below then adds nothing.
        if (lines.isEmpty()) {
            s.append("(none)\n");
        }
        for (String l : lines) {
            s.append(l).append('\n');
        }
    }

    /** Strips leading "[...] " prefixes so repeated occurrences of the same
     *  message deduplicate by substance. */
    private static String message(String l) {
        String m = l;
        // For example, "[x] [error] GPU hang?" loses both prefixes and becomes "GPU hang?". A
        // leading "[" with no following "] " stops the loop and leaves the rest unchanged.
        while (m.startsWith("[")) {
            int close = m.indexOf("] ");
            if (close < 0) {
                break;
            }
            m = m.substring(close + 2);
        }
        return m;
    }

    /** Reads the files and returns their matching lines: newest {@code max}
     *  in file-to-line order when {@code dedupe} is off, or the
     *  newest {@code max} of the substance-unique set (with message()) when
     *  on. Starting a session clears everything collected so far, so a
     *  multi-attempt session reports its LAST attempt. */
    private static java.util.List<String> matchingLines(java.util.List<java.io.File> files,
            int max, boolean dedupe, String... needles) {
        // LinkedHashMap keeps insertion order, so removing and re-putting a message moves it to
        // the end. The map's key order is the newest-last order.
        java.util.LinkedHashMap<String, String> unique = new java.util.LinkedHashMap<>();
        java.util.List<String> out = new java.util.ArrayList<>();
        for (java.io.File f : files) {
            if (!f.isFile()) continue;
            try (java.io.BufferedReader br = new java.io.BufferedReader(
                    new java.io.InputStreamReader(new java.io.FileInputStream(f),
                            java.nio.charset.StandardCharsets.UTF_8))) {
                for (String line; (line = br.readLine()) != null; ) {
                    // The reset happens before the line itself is matched, so a session-start line
                    // that also contains a needle is still kept.
                    if (line.contains("Vulkan instance API version")) {
                        unique.clear();
                        out.clear();   // session start: the newest attempt wins
                    }
                    // The first needle that matches decides, and the break below stops one line
                    // from being added once per matching needle.
                    for (String n : needles) {
                        if (line.contains(n)) {
                            String shown = message(line);
                            // Lines are cut to 300 characters before deduplication, so two
                            // messages that share their first 300 characters merge into one.
                            if (shown.length() > 300) {
                                shown = shown.substring(0, 300) + "…";
                            }
                            if (dedupe) {
                                unique.remove(shown);   // re-insert = newest last
                                unique.put(shown, shown);
                            } else {
                                out.add(shown);
                                // This is a sliding window: the list never holds more than max
                                // entries, and the oldest entry is dropped first.
                                if (out.size() > max) out.remove(0);
                            }
                            break;
                        }
                    }
                }
            } catch (Throwable ignored) { }   // skip unreadable files
        }
        if (dedupe) {
            // The key set is already oldest to newest, so removing from the front keeps the newest
            // max entries.
            out.addAll(unique.keySet());
            while (out.size() > max) out.remove(0);
        }
        return out;
    }

    /** The newest {@code max} [game], [perf] and [bench] lines plus session
     *  starts, in file-to-line order, each as "time message" with the text
     *  after the closing bracket of the line's prefix. */
    private static java.util.List<String> gameTimeline(java.util.List<java.io.File> files,
            int max) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (java.io.File f : files) {
            if (!f.isFile()) continue;
            try (java.io.BufferedReader br = new java.io.BufferedReader(
                    new java.io.InputStreamReader(new java.io.FileInputStream(f),
                            java.nio.charset.StandardCharsets.UTF_8))) {
                for (String line; (line = br.readLine()) != null; ) {
                    // Each indexOf is -1 when its tag is absent, so the maximum is -1 only when
                    // none of the three tags occurs.
                    int g = Math.max(line.indexOf("] [game] "),
                            Math.max(line.indexOf("] [perf] "), line.indexOf("] [bench] ")));
                    // Skipping the "] " keeps the tag itself, so "... [game] loaded" yields
                    // "[game] loaded". A session start has no tag of its own and becomes "(game
                    // started)".
                    String msg = g >= 0 ? line.substring(g + 2)
                        : line.contains("Vulkan instance API version") ? "(game started)"
                                : null;
                    if (msg == null) continue;
                    // For a line longer than 20 characters that starts with "[", characters 12 to
                    // 19 (eight characters) are used as the time. Otherwise the time is empty and
                    // the entry starts with a space. Unlike matchingLines, nothing is cleared at a
                    // session start, so the timeline spans all three logs.
                    out.add((line.length() > 20 && line.charAt(0) == '['
                            ? line.substring(12, 20) : "") + " " + msg);
                    if (out.size() > max) out.remove(0);   // file-to-line == time order
                }
            } catch (Throwable ignored) { }   // skip unreadable files
        }
        return out;
    }

    /** Last {@code max} bytes of a file. */
    private static String tail(java.io.File f, int max) {
        // A missing file yields "(none)" just as an empty section does.
        if (!f.isFile()) return "(none)\n";
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "r")) {
            // A 12_000-byte file with max 5_000 is read from byte 7_000, giving 5_000 bytes; a
            // 3_000-byte file is read whole. The buffer size is at most max, so the int cast
            // cannot overflow.
            long start = Math.max(0, raf.length() - max);
            byte[] buf = new byte[(int) (raf.length() - start)];
            raf.seek(start);
            raf.readFully(buf);
            return new String(buf, java.nio.charset.StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return "(unreadable)\n";
        }
    }
}
