package com.elvodor.southpark;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.text.format.Formatter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Imports the user's game from a folder they picked with SAF. Every file is
 * copied into a staging directory in app storage and its SHA-256 is checked
 * against the bundled manifest; core files must match, other mismatches are
 * only counted. The staging directory then replaces the game directory.
 */
final class GameImporter {

    /** Progress callback — called on the worker thread. */
    interface Progress {
        /**
         * done counts finished items; the last call is (total, total, "").
         */
        void onProgress(int done, int total, String currentPath);
    }

    /**
     * imported means the hash matched the manifest; mismatched covers non-core files with a wrong
     * hash or no manifest entry; missing counts manifest entries absent from the picked folder.
     * message is set only on success.
     */
    static final class Result {
        int imported;
        int mismatched;
        int missing;
        String message;
    }

    /** Path-bearing config keys that are never written to the user config. */
    private static final Set<String> PATH_KEYS = new HashSet<>(Arrays.asList(
            "game_data_root", "user_data_root", "update_data_root", "cache_root",
            "metadata_root", "log_file", "gpu_plugin", "game_data_overlay_root",
            "gpu_driver_dir", "gpu_driver_lib", "gpu_hook_lib_dir"));

    /**
     * Matches one key = value line whose value is a quoted string, a numeric-looking token, true
     * or false. A trailing # comment and a CR are allowed. MULTILINE makes ^ and $ work per line.
     * "scale = 1.5 # x" matches; "path = /sdcard" and "[section]" do not.
     */
    private static final Pattern SETTING_LINE = Pattern.compile(
            "^[ \\t]*[A-Za-z_][A-Za-z0-9_]*[ \\t]*=[ \\t]*"
                    + "(\"[^\"\\n]*\"|'[^'\\n]*'|[-+0-9.eE]+|true|false)"
                    + "[ \\t]*(#[^\\n]*)?\\r?$",
            Pattern.MULTILINE);

    static final int TITLE_ID = 1431505093;

    /** Where the game lives: external app storage, or internal storage when that is unavailable. */
    static File gameDir(Context context) {
        return new File(storageRoot(context), "game");
    }

    private static File storageRoot(Context context) {
        File external = context.getExternalFilesDir(null);
        return external != null ? external : context.getFilesDir();
    }

    /** User-owned configuration directory. */
    static File userDir(Context context) {
        return new File(context.getFilesDir(), "user");
    }

    /** Structural check on a candidate path: default.xex, data/movies and at least one .oaf file. */
    static boolean looksLikeGame(File path) {
        if (new File(path, "default.xex").isFile()
                && new File(path, "data/movies").isDirectory()) {
            // Only top-level .oaf files count, ignoring case. listFiles returns null if path is
            // not a readable directory.
            File[] archives = path.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".oaf"));
            return archives != null && archives.length > 0;
        }
        return false;
    }

    static boolean isImported(Context context) {
        return looksLikeGame(gameDir(context));
    }

    /**
     * True when game data is present but has no import marker, i.e. it was
     * not placed there by this importer.
     */
    static boolean isSideloaded(Context context) {
        return isImported(context)
                && !new File(gameDir(context), ".import-ok").isFile();
    }

    /** Core files listed in the manifest that are absent from the game directory. */
    static List<String> missingCoreFiles(Context context) {
        List<String> missing = new ArrayList<>();
        try {
            // Entries added before an exception stay in the returned list.
            JSONArray core = loadManifest(context).getJSONArray("core_files");
            File dir = gameDir(context);
            for (int i = 0; i < core.length(); ++i) {
                String rel = core.getString(i);
                if (!new File(dir, rel).isFile()) missing.add(rel);
            }
        } catch (Exception e) {
            // An unreadable manifest reports nothing as missing
        }
        return missing;
    }

    /** Import from a SAF tree URI. Runs on the caller's worker thread. */
    static Result importFolder(Context context, Uri treeUri, Progress progress) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        String treeDocId = DocumentsContract.getTreeDocumentId(treeUri);

        // Find default.xex immediately under the root or one level down
        // (covers "picked the parent" and "picked the game folder" both).
        String root = findGameRoot(resolver, treeUri, treeDocId);
        if (root == null) {
            throw new IOException(context.getString(R.string.err_not_game_pkg));
        }

        List<Item> items = new ArrayList<>();
        walk(resolver, treeUri, root, "", items);

        return importItems(context, resolver, treeUri, items, progress);
    }

    private static Result importItems(Context context, ContentResolver resolver, Uri treeUri,
                                      List<Item> items, Progress progress) throws Exception {
        JSONObject manifest = loadManifest(context);
        JSONObject wanted = manifest.getJSONObject("files");
        JSONArray coreArray = manifest.getJSONArray("core_files");
        Set<String> core = new HashSet<>();
        for (int i = 0; i < coreArray.length(); ++i) core.add(coreArray.getString(i));

        // Never copy dot-files (.import-ok, .nomedia, .DS_Store, ...) into the game tree.
        items.removeIf(item -> item.path.startsWith("."));
        // default.xex first, so a wrong game fails before the bulk copy
        items.sort((a, b) -> {
            boolean xexA = a.path.equals("default.xex");
            boolean xexB = b.path.equals("default.xex");
            if (xexA != xexB) return xexA ? -1 : 1;
            // Everything after default.xex uses String.compareTo, which is case-sensitive UTF-16
            // order.
            return a.path.compareTo(b.path);
        });

        long totalBytes = 0;
        // Sizes come from the provider, and unknown sizes count as 0, so this can be lower than
        // the bytes actually copied.
        for (Item item : items) totalBytes += item.size;

        File gameRoot = storageRoot(context);
        File tmp = new File(gameRoot, "game.importing");
        // Clears staging left over from an interrupted earlier import.
        deleteRecursive(tmp);

        // Preflight: we copy into staging FIRST and only then swap into place,
        // so both the old game and the new one exist on disk at once. Need
        // room for the new one plus slack, else fail rather than half-copy.
        long available = new StatFs(gameRoot.getPath()).getAvailableBytes();
        // 64 MiB = 67,108,864 bytes. For example, a 3 GiB game needs 3 GiB + 64 MiB free.
        long slack = 64L * 1024 * 1024;
        // The current game gets replaced anyway, so removing it may make room. That waits until
        // default.xex, copied first, shows that the picked folder holds the right game.
        boolean makeRoom = totalBytes + slack > available;
        // tmp was just deleted, so false means it could not be created.
        if (!tmp.mkdirs()) throw new IOException("Cannot create " + tmp);

        Result result = new Result();
        Set<String> seen = new HashSet<>();
        // One 1 MiB buffer is reused for every file.
        byte[] buffer = new byte[1 << 20];

        int done = 0;
        int total = items.size();
        for (Item item : items) {
            // done is the number of items already finished; it is reported before each copy
            // starts.
            progress.onProgress(done, total, item.path);

            File dest = new File(tmp, item.path);
            File parent = dest.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }

            // Each file gets a fresh digest.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, item.documentId);
            try (InputStream in = resolver.openInputStream(docUri);
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(dest), 1 << 20)) {
                if (in == null) throw new IOException(context.getString(R.string.err_open_file) + " " + item.path);
                int read;
                while ((read = in.read(buffer)) > 0) {
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                }
            }
            // Lowercase hex, compared to the manifest ignoring case.
            String sha = hex(digest.digest());

            // The path is recorded even on a hash mismatch, so a damaged non-core file counts as
            // mismatched and never also as missing.
            seen.add(item.path);
            // A file with no manifest entry gets a null here and counts as mismatched.
            JSONObject expected = wanted.optJSONObject(item.path);
            if (expected != null && expected.getString("sha256").equalsIgnoreCase(sha)) {
                result.imported++;
            } else {
                // `default.xex` identifies the game; a mismatch there means it is
                // not the right game at all. Any other core file that is damaged
                // fails the import too. A mismatched non-core file is only counted.
                if (item.path.equals("default.xex")) {
                    // default.xex is sorted first, so this happens before any other file is
                    // copied, and before the old game is removed to make room.
                    deleteRecursive(tmp);
                    throw new IOException(context.getString(R.string.err_not_game,
                            "default.xex SHA-256 " + sha.substring(0, 16) + "…"));
                }
                if (core.contains(item.path)) {
                    // The size is read before deleting staging, because dest lives inside tmp.
                    long size = dest.length();
                    deleteRecursive(tmp);
                    // The size is -1 when the core file has no "files" entry or no "size" field;
                    // then no detail line is added.
                    long expectedSize = expected != null ? expected.optLong("size", -1) : -1;
                    String detail = "";
                    if (expectedSize >= 0) {
                        // Different size means the size message; same size but a different hash
                        // means the damaged message.
                        boolean truncated = size != expectedSize;
                        detail = "\n" + (truncated
                                ? context.getString(R.string.err_core_size,
                                Formatter.formatFileSize(context, size),
                                Formatter.formatFileSize(context, expectedSize))
                                : context.getString(R.string.err_core_damaged));
                    }
                    throw new IOException(context.getString(R.string.err_core_mismatch, item.path) + detail);
                }
                result.mismatched++;
            }
            if (makeRoom) {
                makeRoom = false;
                deleteRecursive(gameDir(context));
                available = new StatFs(gameRoot.getPath()).getAvailableBytes();
                // What is already copied to staging no longer needs room.
                if (totalBytes - dest.length() + slack > available) {
                    deleteRecursive(tmp);
                    throw new IOException(context.getString(R.string.err_no_space,
                            Formatter.formatFileSize(context, totalBytes),
                            Formatter.formatFileSize(context, available)));
                }
            }
            ++done;
        }
        // Final callback with done == total and an empty path.
        progress.onProgress(total, total, "");

        // Any core file that was never copied is missing from the picked folder.
        for (String coreFile : core) {
            if (!seen.contains(coreFile)) {
                deleteRecursive(tmp);
                throw new IOException(context.getString(R.string.err_core_missing, coreFile) + "\n"
                        + context.getString(R.string.err_core_missing_hint));
            }
        }

        // Manifest entries never seen are counted as missing. They can only be non-core, because a
        // missing core file has already thrown.
        Iterator<String> keys = wanted.keys();
        while (keys.hasNext()) {
            if (!seen.contains(keys.next())) ++result.missing;
        }

        // The marker goes into staging before the swap, so it only reaches the game directory with
        // a complete, verified import; isSideloaded looks for it. Its content is, for example,
        // "imported=1234\n".
        try (OutputStream marker = new FileOutputStream(new File(tmp, ".import-ok"))) {
            marker.write(("imported=" + result.imported + "\n").getBytes(StandardCharsets.UTF_8));
        }

        File gameDir = gameDir(context);
        // File.renameTo fails onto a non-empty existing directory, so the old game must be deleted
        // first. If the rename still fails, the staging copy stays and the old game is already
        // gone.
        deleteRecursive(gameDir);
        if (!tmp.renameTo(gameDir)) throw new IOException("Cannot move imported data into place");

        result.message = context.getString(R.string.import_result,
                result.imported, result.mismatched, result.missing);
        return result;
    }

    private static final class Item {
        final String path;
        final long size;
        final String documentId;

        Item(String path, long size, String documentId) {
            this.path = path;
            this.size = size;
            this.documentId = documentId;
        }
    }

    /**
     * Returns the picked folder when default.xex is a direct file child. Otherwise it returns the
     * first subdirectory, in provider order, that has an entry of that name. It returns null when
     * neither exists. Matching ignores case, and the second level does not check the MIME type.
     */
    private static String findGameRoot(ContentResolver resolver, Uri tree, String docId) {
        // Direct child?
        List<String[]> dirs = new ArrayList<>();
        try (Cursor cursor = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId),
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(1);
                String mime = cursor.getString(2);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    dirs.add(new String[]{cursor.getString(0), name});
                } else if ("default.xex".equalsIgnoreCase(name)) {
                    // Returns at once, even if directories were already collected.
                    return docId;
                }
            }
        }
        // One level down.
        for (String[] dir : dirs) {
            try (Cursor sub = resolver.query(
                    DocumentsContract.buildChildDocumentsUriUsingTree(tree, dir[0]),
                    new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                    null, null, null)) {
                while (sub != null && sub.moveToNext()) {
                    if ("default.xex".equalsIgnoreCase(sub.getString(0))) {
                        return dir[0];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Depth-first walk. Paths are relative to the game root and joined with "/".
     */
    private static void walk(ContentResolver resolver, Uri tree, String docId,
                             String prefix, List<Item> out) {
        try (Cursor cursor = resolver.query(
                DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId),
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE,
                        DocumentsContract.Document.COLUMN_SIZE},
                null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String childId = cursor.getString(0);
                String name = cursor.getString(1);
                String mime = cursor.getString(2);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    walk(resolver, tree, childId, prefix + name + "/", out);
                } else {
                    // A provider that does not report a size gives 0.
                    long size = cursor.isNull(3) ? 0 : cursor.getLong(3);
                    out.add(new Item(prefix + name, size, childId));
                }
            }
        }
    }

    /** Imports `sot.toml`-style settings chosen via SAF. */
    static void importSettings(Context context, Uri source) throws IOException {
        File dest = userDir(context);
        if (!dest.isDirectory() && !dest.mkdirs()) {
            throw new IOException("Cannot create " + dest);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.getContentResolver().openInputStream(source)) {
            if (in == null) throw new IOException(context.getString(R.string.err_open_file));
            byte[] buffer = new byte[8192];
            int total = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
                total += n;
                // 1 << 20 = 1,048,576 bytes. Exactly 1 MiB passes; one byte more is rejected.
                if (total > (1 << 20)) {
                    // A real config is small; anything over 1 MiB is rejected
                    throw new IOException(context.getString(R.string.err_config_too_big));
                }
            }
        }
        // Malformed UTF-8 decodes to U+FFFD here, which is why repairConfig looks for that
        // character.
        String text = bytes.toString("UTF-8");
        // A NUL means a binary file; not even one recognizable setting line
        // means this isn't settings at all
        if (text.indexOf('\0') >= 0 || !SETTING_LINE.matcher(text).find()) {
            throw new IOException(context.getString(R.string.err_not_settings));
        }
        writeConfig(context, text);
    }

    /**
     * When the config contains a NUL or U+FFFD, rewrites it keeping only the
     * lines that look like valid settings.
     */
    static void repairConfig(Context context) {
        try {
            String current = readConfig(context);
            if (current.indexOf('\0') < 0 && current.indexOf('\uFFFD') < 0) return;
            StringBuilder cleaned = new StringBuilder();
            Matcher m = SETTING_LINE.matcher(current);
            while (m.find()) {
                // Only matching lines survive. trim drops indentation and a trailing CR, and
                // comment lines and [section] headers are lost.
                cleaned.append(m.group().trim()).append('\n');
            }
            writeConfig(context, cleaned.toString());
        } catch (IOException e) {
            // On failure the config is left unchanged.
            CrashLog.write(context, "repair-config", e);
        }
    }

    static File configFile(Context context) {
        return new File(userDir(context), "sot.toml");
    }

    static String readConfig(Context context) throws IOException {
        File file = configFile(context);
        // A missing config reads as an empty string.
        if (!file.isFile()) return "";
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    static void writeConfig(Context context, String toml) throws IOException {
        File dest = userDir(context);
        if (!dest.isDirectory() && !dest.mkdirs()) {
            throw new IOException("Cannot create " + dest);
        }
        try (OutputStream out = new FileOutputStream(configFile(context))) {
            // Path keys are stripped on every write, including repairs and imports.
            out.write(stripPathKeys(toml).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Drops any path-bearing key from imported/typed settings so the
     * game/user/metadata/log/GPU paths stay at the built-in defaults.
     */
    static String stripPathKeys(String toml) {
        StringBuilder kept = new StringBuilder();
        // Limit -1 keeps trailing empty strings.
        for (String line : toml.split("\r?\n", -1)) {
            // The key is the text before the first '='. "cache_root = \"x\"" gives cache_root. A
            // line without '=' is dropped only if the whole line equals a key name.
            String key = line.trim().split("=", 2)[0].trim();
            if (PATH_KEYS.contains(key)) continue;
            kept.append(line).append('\n');
        }
        // Every kept line gets '\n' and the trailing run collapses to one. "a = 1\n" becomes "a =
        // 1\n\n", then "a = 1\n"; "" becomes "\n".
        return kept.toString().replaceAll("\n+$", "\n");
    }

    private static JSONObject loadManifest(Context context) throws Exception {
        try (InputStream in = context.getAssets().open("import-manifest.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // For a Byte, %x adds 256 to negatives, so -1 gives "ff". A SHA-256 digest yields 64
        // characters.
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    /** Recursively deletes `file` (no-op if missing). */
    static void deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) deleteRecursive(child);
        }
        // Delete failures are ignored.
        file.delete();
    }

    private GameImporter() {}
}
