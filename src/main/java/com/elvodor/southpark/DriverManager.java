package com.elvodor.southpark;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Installed custom Vulkan drivers. Each installed driver lives in
 * {@code filesDir/gpu_drivers/<id>/} with a {@code meta.json} and the driver
 * library named by it; the selected driver's id is persisted in prefs.
 */
final class DriverManager {
    private static final String PREFS = "gpu_driver";
    /**
     * 200 MiB cap per extracted library.
     */
    private static final long MAX_LIB_BYTES = 200L * 1024 * 1024;

    static final class Driver {
        String id;          // directory name
        String name;
        String description;
        String version;
        String libraryName; // e.g. libvulkan_freedreno.so
        File dir;
    }

    private DriverManager() {}

    static File root(Context ctx) {
        return new File(ctx.getFilesDir(), "gpu_drivers");
    }

    /** Installed drivers whose meta is readable and whose library file exists. */
    static List<Driver> installed(Context ctx) {
        List<Driver> out = new ArrayList<>();
        // listFiles returns null when gpu_drivers does not exist yet.
        File[] dirs = root(ctx).listFiles(File::isDirectory);
        if (dirs == null) return out;
        for (File d : dirs) {
            try {
                Driver drv = fromMeta(new JSONObject(readText(new File(d, "meta.json"))));
                drv.id = d.getName();
                drv.dir = d;
                // A driver with an empty libraryName resolves to the directory itself, which is
                // not a file, so it is skipped.
                if (new File(d, drv.libraryName).isFile()) out.add(drv);
            } catch (Throwable ignored) {
                // unreadable meta: skip the entry
            }
        }
        return out;
    }

    /** Selected driver id, or null = system Vulkan driver. */
    static String selectedId(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("selected", null);
    }

    /** Persists the selection; null = system Vulkan driver. GPU safety state
     *  resets when the selection actually changes. */
    static void select(Context ctx, String id) {
        String old = selectedId(ctx);
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("selected", id).apply();
        // A null-safe comparison. Re-selecting the same driver leaves GPU safety state alone.
        if (!(old == null ? id == null : old.equals(id))) GpuSafety.reset(ctx);
    }

    /** The selected driver, or null when system Vulkan is selected. */
    static Driver selected(Context ctx) {
        String id = selectedId(ctx);
        if (id == null) return null;
        // installed() rescans the disk on every call.
        for (Driver d : installed(ctx)) if (d.id.equals(id)) return d;
        return null; // selection pointed at a removed driver
    }

    /**
     * Installs a driver from a zip containing a {@code meta.json} and the driver
     * library it names. Throws IOException with a user-facing message on
     * invalid or oversized content.
     */
    static Driver install(Context ctx, Uri zip) throws IOException {
        Map<String, byte[]> small = new HashMap<>();
        File root = ctx.getFilesDir();
        File tmp = new File(root, "gpu_driver.installing");
        // Clears staging left behind by an earlier failed or interrupted install.
        GameImporter.deleteRecursive(tmp);
        if (!tmp.mkdirs()) throw new IOException("Cannot create " + tmp);
        List<String> libs = new ArrayList<>();
        try (InputStream raw = ctx.getContentResolver().openInputStream(zip)) {
            if (raw == null) throw new IOException(
                    ctx.getString(R.string.err_open_file));
            String big = ctx.getString(R.string.err_file_too_big);
            ZipInputStream zis = new ZipInputStream(raw);
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                // Only the base name is kept, so libraries in zip subfolders land flat in staging.
                // A later entry with the same name overwrites an earlier one.
                String name = new File(e.getName()).getName();
                if (name.equals("meta.json")) {
                    // meta.json is held in memory and capped at 1 MiB.
                    small.put(name, readAll(zis, 1 << 20, big));
                } else if (name.endsWith(".so")) {
                    copyLimited(zis, new File(tmp, name), MAX_LIB_BYTES, big);
                    libs.add(name);
                }
            }
        }

        byte[] meta = small.get("meta.json");
        if (meta == null) throw new IOException(
                ctx.getString(R.string.err_driver_no_meta));
        Driver d;
        try {
            d = fromMeta(new JSONObject(new String(meta, "UTF-8")));
        } catch (Exception e) {
            throw new IOException(ctx.getString(
                    R.string.err_driver_bad_meta, e.getMessage()));
        }
        // libraryName must be a plain file name with no path, and one of the extracted libraries.
        if (!d.libraryName.matches("[A-Za-z0-9._-]+\\.so")
                || !libs.contains(d.libraryName)) {
            throw new IOException(ctx.getString(
                    R.string.err_driver_no_lib, d.libraryName));
        }
        // Written into staging so installed() can read it once the directory is moved into place.
        try (OutputStream os = new FileOutputStream(new File(tmp, "meta.json"))) {
            os.write(meta);
        }

        // Final directory name from name_version, sanitized.
        String id = (d.name + "_" + d.version)
                .replaceAll("[^A-Za-z0-9._-]", "_");
        File fin = new File(root(ctx), id);
        // Removed first because renameTo onto an existing directory fails.
        GameImporter.deleteRecursive(fin); // reinstall over existing
        if (!root(ctx).isDirectory() && !root(ctx).mkdirs())
            throw new IOException("Cannot create " + root(ctx));
        // If this fails, staging stays on disk until the next install clears it.
        if (!tmp.renameTo(fin)) throw new IOException("Cannot move driver into place");

        d.id = id;
        d.dir = fin;
        return d;
    }

    /** Removes a driver; deselects it if it was selected. */
    static void remove(Context ctx, Driver d) {
        // Deselecting first resets GPU safety state before the files disappear.
        if (d.id.equals(selectedId(ctx))) select(ctx, null);
        GameImporter.deleteRecursive(d.dir);
    }

    private static Driver fromMeta(JSONObject m) {
        Driver d = new Driver();
        d.name = m.optString("name", "Driver");
        d.description = m.optString("description", "");
        // Uses driverVersion, then packageVersion, then "?".
        d.version = m.optString("driverVersion", m.optString("packageVersion", "?"));
        d.libraryName = m.optString("libraryName", "");
        return d;
    }

    private static String readText(File f) throws IOException {
        try (InputStream is = new FileInputStream(f)) {
            return new String(readAll(is, 1 << 20, "meta.json too large"), "UTF-8");
        }
    }

    private static byte[] readAll(InputStream is, int cap, String big)
            throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // The cap is checked after each write, so up to one buffer beyond the cap is read before
        // this throws.
        while ((n = is.read(buf)) > 0) {
            os.write(buf, 0, n);
            if (os.size() > cap) throw new IOException(big);
        }
        return os.toByteArray();
    }

    private static void copyLimited(InputStream is, File f, long cap, String big)
            throws IOException {
        try (OutputStream os = new FileOutputStream(f)) {
            byte[] buf = new byte[65536];
            int n;
            long total = 0;
            while ((n = is.read(buf)) > 0) {
                total += n;
                // The cap is checked before writing, so the file never exceeds it. A partial file
                // is left in staging on failure.
                if (total > cap) throw new IOException(big);
                os.write(buf, 0, n);
            }
        }
    }
}
