/*
 * Drives LauncherActivity through LauncherUi's text-based helpers to cover three jobs: finding a
 * sideloaded game after "Check again" and removing it, opening the community link, and the
 * start-up work on the config file and the crash log. The tests write game files and config text
 * straight to the paths GameImporter gives, then read the results back through the same helpers.
 * The last test swaps the process-wide uncaught-exception handler and restores it in finally, so
 * later tests do not inherit the launcher's handler.
 */
package com.elvodor.southpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Launcher jobs 3, 4 and 20, driven through LauncherActivity. */
@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest extends LauncherUi {

    @Test
    public void checkAgainFindsGameAndArtThenRemoveGameClearsThem() throws Exception {
        LauncherActivity a = start();
        // With no game in place, Play starts out disabled.
        assertFalse(find(a, TextView.class, R.string.play).isEnabled());
        File game = GameImporter.gameDir(a);
        write(new File(game, "default.xex"), "xex");
        new File(game, "data/movies").mkdirs();
        write(new File(game, "common.OAF"), "oaf");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 8,
                java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", new File(game, "banner.png"));

        click(a, R.string.btn_check_again);
        assertNotNull(find(a, TextView.class, R.string.chip_sideloaded));
        assertTrue(find(a, TextView.class, R.string.play).isEnabled());
        TextView title = find(a, TextView.class, R.string.game_title);
        // The title text hides off the main thread, so until polls and idles the looper instead of
        // checking once.
        until(() -> title.getVisibility() == View.GONE);

        click(a, R.string.tab_advanced);
        click(a, R.string.remove_game);
        // Remove game asks first; only the positive button deletes the folder.
        assertEquals(a.getString(R.string.remove_game_title), shadowOf(dialog()).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(game.exists());
        assertNotNull(find(a, TextView.class, R.string.chip_not_imported));
        assertFalse(find(a, TextView.class, R.string.play).isEnabled());
        assertEquals(View.VISIBLE, title.getVisibility());
        // With no game left, Remove game is disabled again, like Play.
        assertFalse(find(a, TextView.class, R.string.remove_game).isEnabled());
    }

    @Test
    public void communityOpensTheLinkOrShowsItWhenNothingCanOpenIt() {
        LauncherActivity a = start();
        click(a, R.string.community_button);
        // With a handler for it, the community button starts an ACTION_VIEW intent for a web link.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("https://"));

        // checkActivities(true) makes Robolectric resolve started intents, so with nothing to open
        // the link the start fails and the launcher shows the link as a dialog message instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(a, R.string.community_button);
        assertEquals(view.getDataString(), message());
    }

    @Test
    public void startLogsCrashesRepairsConfigAndAppliesEditionDefaultsOnce() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Cleared so the handler seen during the test is the one the launcher installs.
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            File cfg = GameImporter.configFile(RuntimeEnvironment.getApplication());
            // A user value and a damaged line (U+FFFD, as bad UTF-8 reads) before the first start.
            write(cfg, "sot_fps = 60\n[gpu]\nbad\uFFFD = 1\nvulkan_compute_presentation = true # mine\n");
            LauncherActivity a = start();
            String text = config(a);
            // The user's lines are kept first and in order, including a trailing comment on a
            // value.
            assertTrue(text, text.startsWith("sot_fps = 60\nvulkan_compute_presentation = true # mine\n"));
            assertFalse(text.contains("[gpu]") || text.contains("\uFFFD"));
            // A default the launcher adds when it first repairs the config: this key is set to
            // "true".
            assertEquals("true", ConfigToml.get(a, "gpu_spirv_implicit_lod_bias"));

            // The user dropped every default; a NUL-damaged config is repaired on the next start
            // and the defaults are not written again.
            write(cfg, "sot_fps = 30\n\0\0\n");
            // The second start's activity is not kept; config(a) reads the same file through the
            // first activity's context.
            start();
            assertEquals("sot_fps = 30\n", config(a));

            // The launcher was created twice, and one crash is one entry.
            Thread crash = new Thread(() -> { throw new IllegalStateException("boom-42"); }, "t-crash");
            crash.start();
            // join waits until the thread has died, so its uncaught exception has gone through the
            // launcher's handler before the log is read.
            crash.join();
            String log = new String(Files.readAllBytes(
                    new File(a.getExternalFilesDir(null), "launcher.log").toPath()), StandardCharsets.UTF_8);
            assertTrue(log, log.contains("uncaught on t-crash") && log.contains("boom-42"));
            // split with limit -1 keeps trailing empty pieces, so pieces minus one is the exact
            // number of "====" separators; two starts must not log one crash twice.
            assertEquals(log, 1, log.split("====", -1).length - 1);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
