/*
 * Checks LaunchReport's bookkeeping of game launches against Robolectric's shadow ActivityManager,
 * which the tests fill with fake running processes and exit records. In these tests a failure is
 * reported only when a start was recorded and no process named with the ":game" suffix is listed,
 * and each take method hands out its finding once and then returns null or false. Crash reports
 * are files in LaunchReport.dir, and the exit history is filtered to the game process.
 */
package com.elvodor.southpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

/** LaunchReport's rules: what counts as a failed launch, and what is given only once. */
@RunWith(RobolectricTestRunner.class)
public class LaunchReportTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager decides what counts as running: its process list stands for the
     * live game, and its exit records feed gameExits.
     */
    private final ActivityManager am = app.getSystemService(ActivityManager.class);

    private void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes());
    }

    @Test
    public void failureIsGivenOnceAndOnlyWhenTheGameIsGone() throws Exception {
        LaunchReport.recordStart(app);
        write(LaunchReport.gameLog(app), "[info] loading\n[error] swapchain lost\n");
        // A process named package plus ":game" (pid 2 here) stands for a game still running, so
        // takeFailure has to hold back even though the log holds an error.
        shadowOf(am).setProcesses(Collections.singletonList(new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":game", 2, null)));
        assertNull(LaunchReport.takeFailure(app));

        shadowOf(am).setProcesses(new ArrayList<>());
        // With the process list emptied the game counts as gone; the report has a "started=" mark
        // and ends with the log's last line, without the trailing newline the file has.
        String report = LaunchReport.takeFailure(app);
        assertTrue(report, report.contains("started=") && report.endsWith("[error] swapchain lost"));
        assertNull(LaunchReport.takeFailure(app));
        // No first frame was recorded for this launch, so it is not counted as a session that ran.
        assertFalse(LaunchReport.takeRanSession(app));

        LaunchReport.recordFirstFrame(app);
        assertTrue(LaunchReport.takeRanSession(app));
        assertFalse(LaunchReport.takeRanSession(app));
    }

    @Test
    public void launchQuitBeforeItsFirstFrameIsNoFailure() {
        LaunchReport.recordStart(app);
        // A quit recorded before any first frame means the launch is not counted as a failure.
        LaunchReport.recordQuit(app);
        assertNull(LaunchReport.takeFailure(app));
    }

    @Test
    public void newestCrashFileIsGivenOnceForEachFile() throws Exception {
        File dir = LaunchReport.dir(app);
        assertNull(LaunchReport.takeNativeCrash(app));
        write(new File(dir, "crash-20250102-080000.txt"), "signal 11\n");
        write(new File(dir, "crash-20250101-080000.txt"), "signal 6\n");
        write(new File(dir, "crash-20250103.tombstone"), "tombstone\n");
        // Only the .txt files are picked from; the one whose name sorts last is expected even
        // though another was written after it. The report is the file name, a colon, a newline and
        // the text without its trailing newline.
        assertEquals("crash-20250102-080000.txt:\nsignal 11", LaunchReport.takeNativeCrash(app));
        assertNull(LaunchReport.takeNativeCrash(app));
        // A new file is handed out again, so "once" holds for each file, not for the folder.
        write(new File(dir, "crash-20250104-080000.txt"), "OnHostGpuLoss\n");
        assertTrue(LaunchReport.takeNativeCrash(app).endsWith("OnHostGpuLoss"));
    }

    @Test
    public void gameExitsListsOnlyTheGameProcess() {
        assertEquals("(none)", LaunchReport.gameExits(app));
        // The main process (pid 41) and the game process (pid 42) each get an exit record; only
        // pid 42 may appear, with its reason worded as "native crash" and its status.
        shadowOf(am).addApplicationExitInfo(app.getPackageName(), 41,
                ApplicationExitInfo.REASON_USER_REQUESTED, 0);
        shadowOf(am).addApplicationExitInfo(app.getPackageName() + ":game", 42,
                ApplicationExitInfo.REASON_CRASH_NATIVE, 11);
        String exits = LaunchReport.gameExits(app);
        assertTrue(exits, exits.contains("pid 42: native crash, status 11"));
        assertFalse(exits, exits.contains("pid 41"));
    }
}
