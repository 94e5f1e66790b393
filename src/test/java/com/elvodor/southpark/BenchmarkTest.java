package com.elvodor.southpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

/** Job 10: the A B B A benchmark, read back from the game log, ends in a summary with Copy. */
@RunWith(RobolectricTestRunner.class)
public class BenchmarkTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void sequenceRunsAbbaAndCopiesTheSummary() throws Exception {
        File game = GameImporter.gameDir(app);
        assertTrue(new File(game, "data/movies").mkdirs());
        assertTrue(new File(game, "default.xex").createNewFile());
        assertTrue(new File(game, "core.oaf").createNewFile());
        ActivityController<LauncherActivity> c =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity a = c.get();
        click(a.getWindow().getDecorView(), a.getString(R.string.tab_video));
        click(a.getWindow().getDecorView(), a.getString(R.string.btn_benchmark));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();

        String[] passes = {"A", "B", "B", "A"};
        for (String pass : passes) {
            Intent run = null;
            for (int i = 0; i < 100 && run == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                run = shadowOf(a).getNextStartedActivity();
                if (run == null) Thread.sleep(20);
            }
            assertEquals(GameActivity.class.getName(), run.getComponent().getClassName());
            assertEquals(pass, run.getStringExtra(Benchmark.EXTRA_PASS));
            String stamp = "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT)
                    .format(new Date()) + "] [info] ";
            try (Writer w = new FileWriter(LaunchReport.gameLog(app), true)) {
                w.write(stamp + "Vulkan instance API version 1.3.0\n" + stamp
                        + "[game] [bench] result 30 s, " + ("A".equals(pass) ? 50 : 60)
                        + ".0 fps average, 1% low 40 fps, worst frame 31 ms\n");
            }
            c.pause().resume();
        }

        AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();
        String text = shadowOf(summary).getMessage().toString();
        assertTrue(text, text.contains("Runs (frame ms): A1 20.0 | B1 16.7 | B2 16.7 | A2 20.0"));
        summary.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        assertEquals(text, cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    private static boolean click(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (click(g.getChildAt(i), label)) return true;
        }
        return false;
    }
}
