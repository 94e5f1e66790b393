/*
 * Zips everything under the user directory from GameImporter.userDir into a content Uri, and
 * unpacks such an archive back into that directory. export opens the destination stream and hands
 * the tree to add, which recurses and names each entry by its slash-separated path relative to the
 * user directory. restore reads entries in archive order, checks that each resolves inside the
 * user directory, creates the folders it needs and overwrites existing files. The top-level cache
 * folder is skipped on export.
 */
package com.elvodor.southpark;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

final class SaveBackup {

    private static final String CACHE = "cache";

    private SaveBackup() {}

    static void export(Context ctx, Uri dest) throws IOException {
        File user = GameImporter.userDir(ctx);
        OutputStream os = ctx.getContentResolver().openOutputStream(dest);
        if (os == null) throw new IOException("Cannot open " + dest);
        try (ZipOutputStream zip = new ZipOutputStream(os)) {
            add(zip, user, "");
        }
    }

    /**
     * path is the entry-name prefix: empty at the top level, otherwise ending in "/", so file b
     * inside folder a becomes "a/b". A null listFiles result adds nothing, and an empty folder
     * produces no entry at all.
     */
    private static void add(ZipOutputStream zip, File dir, String path)
            throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;
        byte[] buf = new byte[64 * 1024];
        for (File f : files) {
            String entry = path + f.getName();
            // The top-level cache directory is not part of the backup
            if (path.isEmpty() && f.getName().equals(CACHE)) continue;
            if (f.isDirectory()) {
                add(zip, f, entry + "/");
                continue;
            }
            zip.putNextEntry(new ZipEntry(entry));
            try (InputStream in = new FileInputStream(f)) {
                int n;
                while ((n = in.read(buf)) > 0) zip.write(buf, 0, n);
            }
            zip.closeEntry();
        }
    }

    static void restore(Context ctx, Uri src) throws IOException {
        File user = GameImporter.userDir(ctx);
        // The trailing separator keeps a sibling folder whose name merely begins with the user
        // directory's name from passing the startsWith check below.
        String root = user.getCanonicalPath() + File.separator;
        InputStream is = ctx.getContentResolver().openInputStream(src);
        if (is == null) throw new IOException("Cannot open " + src);
        int count = 0;
        try (ZipInputStream zip = new ZipInputStream(is)) {
            byte[] buf = new byte[64 * 1024];
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                File out = new File(user, e.getName());
                // Reject entries that would escape the user directory
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Invalid backup entry: " + e.getName());
                }
                if (e.isDirectory()) {
                    if (!out.isDirectory() && !out.mkdirs())
                        throw new IOException("Cannot create " + out);
                    continue;
                }
                File parent = out.getParentFile();
                // export never writes folder entries, so a file's parent folders are created here
                // on demand.
                if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                    throw new IOException("Cannot create " + parent);
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = zip.read(buf)) > 0) os.write(buf, 0, n);
                }
                count++;
            }
        }
        // Only file entries count, so an archive with no entries or only folders is rejected,
        // though any folders already created are left in place.
        if (count == 0) throw new IOException("Empty backup");
    }
}
