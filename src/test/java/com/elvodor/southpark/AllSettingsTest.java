package com.elvodor.southpark;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AllSettingsTest {

    private static TextView find(View v, String text) {
        if (v instanceof TextView && !(v instanceof EditText)
                && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static EditText field(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText hit = field(((ViewGroup) v).getChildAt(i));
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static TextView click(Activity a, int text) {
        TextView view = find(a.getWindow().getDecorView(), a.getString(text));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void opensFromVideoAndAdvancedTabs() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent started = null;
        for (int[] tabAndButton : new int[][] {
                { R.string.tab_video, R.string.more_options },
                { R.string.tab_advanced, R.string.open_all_settings } }) {
            click(launcher, tabAndButton[0]);
            click(launcher, tabAndButton[1]);
            started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(AllSettingsActivity.class.getName(), started.getComponent().getClassName());
        }
        Activity all = Robolectric.buildActivity(AllSettingsActivity.class, started).setup().get();
        assertNotNull(find(all.getWindow().getDecorView(), all.getString(R.string.all_settings_hint)));
    }

    @Test
    public void searchChangeAndRestore() throws Exception {
        Activity a = Robolectric.buildActivity(AllSettingsActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        EditText search = field(root);
        // With no search, every key that Compatibility Mode and the quality presets write is listed.
        List<String> keys = new ArrayList<>(Arrays.asList(LauncherActivity.COMPAT_KEYS));
        keys.addAll(Arrays.asList(Quality.KEYS));
        for (String key : keys) assertNotNull(key, find(root, key));

        search.setText("ASYNC_shader");
        assertNotNull(find(root, "async_shader_compilation"));
        assertNull(find(root, "audio_mute"));
        assertNotNull(find(root, a.getString(R.string.chip_default)));
        assertNotNull(find(root, a.getString(R.string.chip_restart)));
        click(a, R.string.off);
        assertTrue(config(a).contains("async_shader_compilation = false"));
        assertNull(find(root, a.getString(R.string.chip_default)));
        click(a, R.string.restore_default);
        assertFalse(config(a).contains("async_shader_compilation"));
        assertNotNull(find(root, a.getString(R.string.chip_default)));

        // A typed option shows its default until a value is saved; sot_fps needs no restart.
        search.setText("sot_fp");
        assertNull(find(root, a.getString(R.string.chip_restart)));
        find(root, "30").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        field(dialog.getWindow().getDecorView()).setText("60");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(config(a).contains("sot_fps = 60"));
        assertNotNull(find(root, "60"));

        search.setText("no_such_option");
        assertNotNull(find(root, a.getString(R.string.no_options)));
    }

    private static String config(Activity a) throws Exception {
        return new String(Files.readAllBytes(GameImporter.configFile(a).toPath()), "UTF-8");
    }
}
