/*
 * Checks three rules through the public calls of the classes under test: edits to the config file
 * in the game's user data, refusals when restoring a save backup zip, and the limits of the
 * content provider that shares the exported log zip. Each test builds its input on disk first (a
 * config text, a one-entry zip, a built log zip) and then asserts on returned values, exception
 * messages or the files left behind.
 */
package com.elvodor.southpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules and refusals that the Advanced tab and the start rest on. */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest extends LauncherUi {
    /**
     * Robolectric's application context; every config, cache and files path below is resolved from
     * it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void configSetAndRemoveKeepCommentsAndCollapseDuplicates() throws Exception {
        // A commented line for a, then a twice with different values; reading a must give 1, so
        // the first uncommented line wins and the trailing comment is not part of the value.
        GameImporter.writeConfig(app, "# a = 0\na = 1 # first\nb = 2\na = 3\n");
        assertEquals("1", ConfigToml.get(app, "a"));
        ConfigToml.set(app, "a", "4");
        ConfigToml.set(app, "c", "5");
        // Setting a rewrites its first line in place without its comment and drops the later a =
        // 3, while the commented line stays; c, not present before, comes after b.
        assertTrue(config(app).startsWith("# a = 0\na = 4\nb = 2\n"));
        assertEquals("5", ConfigToml.get(app, "c"));
        ConfigToml.remove(app, "a");
        // Removing a deletes only the live line: the comment line that mentions it is kept.
        assertTrue(config(app).startsWith("# a = 0\nb = 2\n"));
        assertNull(ConfigToml.get(app, "a"));
    }

    /**
     * Writes a zip holding one empty entry named entry, then expects restore to throw an
     * IOException whose message is exactly why.
     */
    private void refused(String entry, String why) throws Exception {
        File zip = new File(app.getCacheDir(), "b.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entry));
        }
        try {
            SaveBackup.restore(app, Uri.fromFile(zip));
            fail(entry);
        } catch (IOException e) {
            assertEquals(why, e.getMessage());
        }
    }

    @Test
    public void restoreRefusesEntriesOutsideTheUserDirAndEmptyBackups() throws Exception {
        // The entry climbs out of the backup's folder; besides the refusal, nothing may appear in
        // a sibling user2 folder.
        refused("../user2/evil.sav", "Invalid backup entry: ../user2/evil.sav");
        assertFalse(new File(app.getFilesDir(), "user2/evil.sav").exists());
        // A backup holding only a directory entry has no file to restore.
        refused("saves/", "Empty backup");
    }

    @Test
    public void logProviderServesOnlyFilesInItsDirAndNeverWrites() throws Exception {
        File zip = LogExport.build(app);
        Uri uri = LogShareProvider.uriFor(app, zip);
        ContentResolver resolver = app.getContentResolver();
        // Column 0 holds the display name and column 1 the size in bytes, both matching the zip
        // file.
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(zip.getName(), c.getString(0));
            assertEquals(zip.length(), c.getLong(1));
        }
        String base = "content://" + app.getPackageName() + ".logs/";
        // An encoded ../ path out of the log folder, a hidden name and a file that does not exist
        // must each give a null cursor.
        for (String bad : new String[] {"..%2Fshared%2F" + zip.getName(), ".hidden", "none.zip"}) {
            assertNull(bad, resolver.query(Uri.parse(base + bad), null, null, null, null));
        }
        try {
            resolver.openOutputStream(uri);
            fail();
        } catch (FileNotFoundException expected) {
        }
    }
}
