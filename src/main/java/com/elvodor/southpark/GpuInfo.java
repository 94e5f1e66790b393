package com.elvodor.southpark;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The GPU the game runs on, as the game's own log names it in its {@code Vulkan device '<name>'}
 * line. The launcher has no Vulkan instance of its own, so it learns the GPU only after a session
 * has logged it; the name is then kept in preferences, so it outlives log rotation.
 */
final class GpuInfo {
    private static final String PREFS = "gpu_info";
    private static final String DEVICE_LINE = "Vulkan device '";
    /** "Adreno (TM) 740" and "Turnip Adreno (TM) 740" both give 740. */
    private static final Pattern ADRENO = Pattern.compile("adreno\\D*(\\d+)");
    /** The number is read whole, so "Mali-G710" gives 710 and is not taken for a G71. */
    private static final Pattern MALI_G = Pattern.compile("mali[- ]?g(\\d+)");
    private static final int[] BIFROST = { 31, 51, 52, 71, 72, 76 };

    private GpuInfo() {}

    /** The logged GPU name, or the "unknown" text until a session has logged one. */
    static String renderer(Context c) {
        String name = name(c);
        return name != null ? name : c.getString(R.string.gpu_unknown);
    }

    static boolean isAdreno(Context c) {
        return lower(c).contains("adreno");
    }

    static boolean isMali(Context c) {
        return lower(c).contains("mali");
    }

    /** The Adreno model number, or 0 for any other GPU and while the GPU is unknown. */
    static int adrenoModel(Context c) {
        Matcher m = ADRENO.matcher(lower(c));
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** True for the Bifrost Malis: G31, G51, G52, G71, G72 and G76. */
    static boolean isMaliBifrost(Context c) {
        Matcher m = MALI_G.matcher(lower(c));
        if (!m.find()) return false;
        int model = Integer.parseInt(m.group(1));
        for (int bifrost : BIFROST) if (model == bifrost) return true;
        return false;
    }

    /**
     * The name in lower case, or "" while unknown. The "unknown" text itself is never matched, so
     * a translation of it cannot pass for a GPU name.
     */
    private static String lower(Context c) {
        String name = name(c);
        return name != null ? name.toLowerCase(Locale.ROOT) : "";
    }

    /**
     * The remembered name, after reading the game log again if it changed. renderer() is called
     * on the UI thread while tabs are built, so the log's length and modification time are kept
     * with the name and the log is only read when they differ. The newest device line wins, so a
     * session on another GPU (a custom driver, a restored backup) replaces the old name; a log
     * without one, such as a fresh log after rotation, keeps it.
     */
    private static synchronized String name(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        File log = LaunchReport.gameLog(c);
        long length = log.length();
        long modified = log.lastModified();
        String name = prefs.getString("name", null);
        if (length == prefs.getLong("log_length", 0) && modified == prefs.getLong("log_modified", 0))
            return name;
        String logged = lastDevice(log);
        if (logged != null) name = logged;
        prefs.edit().putString("name", name).putLong("log_length", length)
                .putLong("log_modified", modified).apply();
        return name;
    }

    /** The name in the log's last device line, or null when it has none or cannot be read. */
    private static String lastDevice(File log) {
        String found = null;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(log), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                int start = line.indexOf(DEVICE_LINE);
                if (start < 0) continue;
                start += DEVICE_LINE.length();
                int end = line.indexOf('\'', start);
                // A line cut off before the closing quote names nothing.
                if (end > start) found = line.substring(start, end);
            }
        } catch (IOException ignored) {
            // A missing or unreadable log leaves the remembered name as it is.
        }
        return found;
    }
}
