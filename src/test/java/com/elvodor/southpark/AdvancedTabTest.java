package com.elvodor.southpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Job 11: the Advanced tab's buttons and switches, as the launcher wires them. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedTabTest extends LauncherUi {

    private static LauncherActivity advanced() {
        LauncherActivity a = start();
        click(a, R.string.tab_advanced);
        return a;
    }

    /** Clicks the button, checks the system picker it asks for and answers it with the URI. */
    private static void pick(LauncherActivity a, int button, String action, Uri answer) {
        click(a, button);
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(action, asked.intent.getAction());
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(answer));
        idle();
    }

    @Test
    public void importSettingsFileAndOpenTextEditor() throws Exception {
        LauncherActivity a = advanced();
        File good = new File(a.getCacheDir(), "mine.toml");
        write(good, "sot_fps = 60\ngame_data_root = \"/sdcard/x\"\n");
        pick(a, R.string.import_settings, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(good));
        assertEquals(a.getString(R.string.settings_imported), message());
        // Path keys never reach the user config.
        assertEquals("sot_fps = 60\n", config(a));

        File binary = new File(a.getCacheDir(), "save.bin");
        write(binary, "sot_fps = 30\n\0\1\2");
        pick(a, R.string.import_settings, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(binary));
        assertEquals(a.getString(R.string.error_title), shadowOf(dialog()).getTitle());
        assertEquals(a.getString(R.string.err_not_settings), message());
        assertEquals("sot_fps = 60\n", config(a));

        click(a, R.string.text_editor);
        assertEquals(SettingsEditorActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void compatibilityModeCancelKeepsConfigConfirmForcesKeysOffAndOffRestoresFastPath() throws Exception {
        LauncherActivity a = advanced();
        find(a, Switch.class, R.string.compat_dynamic_rendering).performClick();
        find(a, Switch.class, R.string.compat_mode).performClick();
        idle();
        assertEquals(a.getString(R.string.compat_confirm_title), shadowOf(dialog()).getTitle());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(find(a, Switch.class, R.string.compat_mode).isChecked());
        // Cancel changes nothing: the user's own choice stays.
        assertFalse(Edition.isCompatibilityMode(a));
        assertEquals("false", ConfigToml.get(a, "vulkan_dynamic_rendering"));

        find(a, Switch.class, R.string.compat_mode).performClick();
        idle();
        press(AlertDialog.BUTTON_POSITIVE);
        for (String key : LauncherActivity.COMPAT_KEYS) assertEquals(key, "false", ConfigToml.get(a, key));
        Switch compat = find(a, Switch.class, R.string.compat_mode);
        assertTrue(compat.isChecked());

        compat.performClick();
        idle();
        assertFalse(Edition.isCompatibilityMode(a));
        assertNull(ConfigToml.get(a, "vulkan_dynamic_rendering"));
        assertEquals("true", ConfigToml.get(a, "gpu_spirv_implicit_lod_bias"));
        assertEquals("false", ConfigToml.get(a, "vulkan_compute_presentation"));
    }

    @Test
    public void backUpAndRestoreSaves() throws Exception {
        LauncherActivity a = advanced();
        File user = GameImporter.userDir(a);
        File save = new File(user, "saves/slot1.sav");
        write(save, "progress 1");
        write(new File(user, "cache/shader.bin"), "cache");
        File zip = new File(a.getCacheDir(), "backup.zip");

        // The document the user creates in the picker; its provider writes it to the file.
        Uri created = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Abackup.zip");
        shadowOf(a.getContentResolver()).registerOutputStream(created, new FileOutputStream(zip));
        pick(a, R.string.saves_backup, Intent.ACTION_CREATE_DOCUMENT, created);
        until(() -> dialog() != null && message().equals(a.getString(R.string.saves_backup_done)));
        StringBuilder names = new StringBuilder();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.append(e.getName()).append(' ');
        }
        assertTrue(names.toString(), names.toString().contains("saves/slot1.sav ")
                && names.toString().contains("sot.toml ") && !names.toString().contains("cache/"));

        write(save, "progress 2");
        pick(a, R.string.saves_restore, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(zip));
        assertEquals(a.getString(R.string.saves_restore_confirm), message());
        press(AlertDialog.BUTTON_POSITIVE);
        until(() -> message().equals(a.getString(R.string.saves_restore_done)));
        assertEquals("progress 1", new String(Files.readAllBytes(save.toPath())));
    }

    @Test
    public void sharePerformanceReportAndExportLogsZip() throws Exception {
        LauncherActivity a = advanced();
        click(a, R.string.perf_report_share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(" performance report\nApp: "));

        click(a, R.string.export_logs);
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(a.getPackageName() + ".logs", uri.getAuthority());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(uri, share.getClipData().getItemAt(0).getUri());
        // Left open: closing a ParcelFileDescriptor under Robolectric needs java.io opened to it,
        // which this JVM's arguments don't do.
        ZipInputStream in = new ZipInputStream(a.getContentResolver().openInputStream(uri));
        assertEquals("report.txt", in.getNextEntry().getName());
    }
}
