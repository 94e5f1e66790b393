package com.elvodor.southpark;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Drives the app's screens the way a user does: by the texts on them. Shared by the tests. */
abstract class LauncherUi {

    static LauncherActivity start() {
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /** The view of the given type whose text is the string res, wherever it sits in the tree. */
    static <T extends TextView> T find(Activity a, Class<T> type, int res) {
        return find(a.getWindow().getDecorView(), type, a.getString(res));
    }

    static <T extends TextView> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && text.contentEquals(((TextView) v).getText())) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T hit = find(((ViewGroup) v).getChildAt(i), type, text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    static void click(Activity a, int res) {
        TextView v = find(a, TextView.class, res);
        assertNotNull(a.getString(res), v);
        assertTrue(v.performClick());
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Waits for work on the launcher's worker or a plain thread, at most about 30 s. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) { Thread.sleep(20); idle(); }
        assertTrue(done.getAsBoolean());
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    static void press(int button) { dialog().getButton(button).performClick(); idle(); }

    static String message() { return String.valueOf(shadowOf(dialog()).getMessage()); }

    static String config(android.content.Context a) throws Exception { return GameImporter.readConfig(a); }

    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
