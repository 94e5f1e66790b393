/*
 * Reads and rewrites single key = value lines of the config text returned by
 * GameImporter.readConfig, matching keys by exact trimmed comparison and ignoring any [section]
 * headers. get returns the first match, and getBool and getInt turn its result into typed values
 * with defaults. set and remove rebuild the whole text line by line and write it back through
 * GameImporter.writeConfig. Every call rereads the config, and nothing is cached between calls.
 */
package com.elvodor.southpark;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Minimal line-based key = value access to the TOML config, without a TOML
 * library. Getters return null or the given default when the value is absent.
 */
final class ConfigToml {
    private ConfigToml() {}

    static String get(Context ctx, String key) {
        try {
            // A failed read falls through to null, the same result as an absent key.
            for (String line : GameImporter.readConfig(ctx).split("\r?\n")) {
                String[] parts = line.split("=", 2);
                if (parts.length == 2 && parts[0].trim().equals(key)) {
                    String value = parts[1].trim();
                    // Only " #" with a leading space ends the value, so "x = 5 # note" gives "5"
                    // while "a#b" stays whole. Surrounding quotes are not stripped.
                    int comment = value.indexOf(" #");
                    return comment >= 0 ? value.substring(0, comment).trim() : value;
                }
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    static boolean getBool(Context ctx, String key, boolean def) {
        String v = get(ctx, key);
        // A present value other than "true" in any case gives false, not def.
        return v == null ? def : v.equalsIgnoreCase("true");
    }

    static int getInt(Context ctx, String key, int def) {
        String v = get(ctx, key);
        if (v == null) return def;
        try {
            // Values such as "1_000" or "0x10" fail to parse and return def.
            return Integer.parseInt(v);
        } catch (NumberFormatException ignored) {
            return def;
        }
    }

    static void remove(Context ctx, String key) throws IOException {
        String text = GameImporter.readConfig(ctx);
        List<String> out = new ArrayList<>();
        // Empty text skips splitting, which would otherwise yield one blank line. The -1 limit
        // keeps trailing empty lines so they survive the rejoin, though CRLF line ends become LF.
        for (String line : text.isEmpty() ? new String[0] : text.split("\r?\n", -1)) {
            String[] parts = line.split("=", 2);
            // Lines starting with # are kept even if they name the key, and every live duplicate
            // is dropped.
            if (parts.length == 2 && parts[0].trim().equals(key) && !line.trim().startsWith("#")) {
                continue;                   // drop the assignment
            }
            out.add(line);
        }
        GameImporter.writeConfig(ctx, String.join("\n", out));
    }

    static void set(Context ctx, String key, String value) throws IOException {
        String text = GameImporter.readConfig(ctx);
        List<String> out = new ArrayList<>();
        boolean replaced = false;
        for (String line : text.isEmpty() ? new String[0] : text.split("\r?\n", -1)) {
            String[] parts = line.split("=", 2);
            if (parts.length == 2 && parts[0].trim().equals(key) && !line.trim().startsWith("#")) {
                // The first match is replaced in place, and later duplicates are removed.
                if (!replaced) {
                    out.add(key + " = " + value);
                    replaced = true;
                }
            } else {
                out.add(line);
            }
        }
        // An absent key is appended at the end, under whichever table comes last. The value is
        // written verbatim, so string values must already be quoted.
        if (!replaced) out.add(key + " = " + value);
        GameImporter.writeConfig(ctx, String.join("\n", out));
    }
}
