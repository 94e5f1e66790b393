/*
 * Checks SettingsEditorActivity against the config file written through GameImporter: it opens
 * with the file's text in its EditText, refuses to save text with a bad line and names that line
 * in a dialog, otherwise saves the text and finishes, and closes behind an error dialog when the
 * file cannot be read.
 */
package com.elvodor.southpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Job 13: the settings text editor. */
@RunWith(RobolectricTestRunner.class)
public class SettingsEditorTest extends LauncherUi {

    @Test
    public void editorLoadsConfigRefusesFirstBadLineAndSavesOtherwise() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        GameImporter.writeConfig(app, "sot_fps = 60\n");
        SettingsEditorActivity e = Robolectric.buildActivity(SettingsEditorActivity.class).setup().get();
        // Finding the EditText by the file's exact text also shows that the editor loaded it.
        EditText editor = find(e.getWindow().getDecorView(), EditText.class, "sot_fps = 60\n");

        // Line 3 is the first bad one: a key needs a value, and "1x" and "[]" are no names either.
        for (String bad : new String[] {"# note\n[gpu]\n fps =\n1x = 2", "a.b=1\n\n1x = 2", "\n  [s] \n[]"}) {
            editor.setText(bad);
            click(e, R.string.save);
            assertEquals(e.getString(R.string.invalid_line_title, 3), shadowOf(dialog()).getTitle());
            String line = bad.split("\n")[2].trim();
            assertEquals(e.getString(R.string.invalid_line_msg, line), message());
        }
        // A refused save writes nothing and keeps the editor open.
        assertEquals("sot_fps = 60\n", config(app));
        assertFalse(e.isFinishing());

        editor.setText("[gpu]\nsot_fps=30\r\n\n# note\n");
        click(e, R.string.save);
        // The CRLF ending is saved as LF; the blank line, the comment and the final newline are
        // kept as typed.
        assertEquals("[gpu]\nsot_fps=30\n\n# note\n", config(app));
        assertEquals(e.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(e.isFinishing());

        // A config that can't be read (here an I/O error) closes the editor instead of opening it
        // empty, so saving can't replace the config.
        File config = GameImporter.configFile(app);
        assertTrue(config.delete());
        // The config path becomes a symbolic link whose read fails with an I/O error.
        Files.createSymbolicLink(config.toPath(), Paths.get("/proc/self/mem"));
        e = Robolectric.buildActivity(SettingsEditorActivity.class).setup().get();
        assertEquals(e.getString(R.string.error_title), shadowOf(dialog()).getTitle());
        // Dismissing the error is followed by finishing, so no empty editor remains open.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(e.isFinishing());
    }
}
