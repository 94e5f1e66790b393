package com.elvodor.southpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 7: what the launcher reports on the resume after a game session. */
@RunWith(RobolectricTestRunner.class)
public class AfterSessionTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static ActivityController<LauncherActivity> resumed(ActivityController<LauncherActivity> c) {
        c.pause().resume();
        idle();
        return c;
    }

    @Test
    public void launchWithoutFrameIsReportedOnceWithShare() {
        LaunchReport.recordStart(app);
        LaunchReport.recordFirstFrame(app);
        LaunchReport.recordQuit(app);
        ActivityController<LauncherActivity> c =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        LaunchReport.recordStart(app);
        resumed(c);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.launch_failed_title), shadowOf(d).getTitle());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("started="));

        resumed(c);
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void failureDialogShowsReportAndButtonsOnALandscapePhone() throws Exception {
        StringBuilder log = new StringBuilder();
        for (int i = 1; i <= 40; i++) log.append("[error] line ").append(i).append('\n');
        Files.write(LaunchReport.gameLog(app).toPath(), log.toString().getBytes());
        LaunchReport.recordStart(app);
        ActivityController<LauncherActivity> c =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view holds the intro, then the report.
        String intro = app.getString(R.string.launch_failed_text);
        String report = text(shadowOf(d).getView()).substring(intro.length());
        assertTrue(report, report.startsWith("Launch state"));
        for (String shown : new String[] {app.getString(R.string.launch_failed_title), intro, report,
                app.getString(R.string.launch_failed_share), app.getString(R.string.ok)}) {
            assertTrue(shown, LauncherUi.find(d.getWindow().getDecorView(), TextView.class, shown)
                    .getGlobalVisibleRect(new Rect()));
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent share = shadowOf(c.get()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("started=") && text.contains("line 1\n")
                && text.endsWith("line 40"));
    }

    @Test
    public void gpuLossCrashRaisesSafetyLevelOnce() throws Exception {
        ActivityController<LauncherActivity> c =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        Files.write(new File(LaunchReport.dir(app), "crash-20250101-120000.txt").toPath(),
                "fatal: OnHostGpuLoss\n".getBytes());
        resumed(c);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String detail = text(shadowOf(d).getView());
        assertTrue(detail.startsWith(app.getString(R.string.launch_failed_text)
                + app.getString(R.string.gpu_safety_raised)));
        assertTrue(detail.contains("OnHostGpuLoss"));
        List<String> args = new ArrayList<>();
        GpuSafety.addArguments(app, args);
        assertTrue(args.contains("--gpu_sticky_render_targets=false"));

        resumed(c);
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void shaderFailuresOfTheLastSessionAreShown() throws Exception {
        String start = "[info] Vulkan instance API version 1.3.0\n";
        String fail = "[error] vkCreateGraphicsPipelines failed: -3\n";
        Files.write(LaunchReport.gameLog(app).toPath(),
                (start + fail + fail + start + fail + fail + fail).getBytes());
        LaunchReport.recordStart(app);
        LaunchReport.recordFirstFrame(app);
        LaunchReport.recordQuit(app);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        AlertDialog d = null;
        for (int i = 0; i < 100 && d == null; i++) {
            Thread.sleep(20);
            idle();
            d = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals(app.getString(R.string.shader_fail_text, 3), shadowOf(d).getMessage());
    }

    private static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) s.append(text(g.getChildAt(i)));
        }
        return s.toString();
    }
}
