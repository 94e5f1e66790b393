/*
 * Runs GameActivity under Robolectric in a landscape window and checks what the engine receives
 * through EngineStandIn: launch arguments, surfaces, vsyncs, device status and overlay keys.
 * Helpers mimic the system: startGame clears the static engineStarted flag as a fresh game process
 * would, builds the activity, lets a vsync lay it out and then hands its SurfaceView a surface;
 * surface delivers creation or loss to every holder callback. Tests go through the launcher's play
 * button, the in-game menu opened by back, leaving to the background and returning, and an
 * activity recreated in the same process. Because the Choreographer is paused, the clock moves
 * only through idleFor, and several waits poll with real sleeps in between with a bounded number
 * of rounds.
 */
package com.elvodor.southpark;

import static org.junit.Assert.*;
import static android.view.WindowManager.LayoutParams.PRIVATE_FLAG_SUSTAINED_PERFORMANCE_MODE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class GameSessionTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // Clears what EngineStandIn recorded in the previous test so that args, surface and keys
        // reflect only this one.
        EngineStandIn.reset();
        // Vsyncs come as the clock advances; otherwise the session's per-vsync callback would
        // keep idle() busy for ever.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Depth-first search returning the first view of type whose text equals text; a null text
     * matches any view of that type. A non-null text casts the view to TextView, so it may only be
     * given for TextView types.
     */
    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Looks up a view by the string resource shown on it; null once that view has left the tree,
     * which the menu test uses to see the menu closed.
     */
    static View button(Activity a, int text) {
        return find(a.getWindow().getDecorView(), TextView.class, a.getString(text));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the session the way the system does: a new :game process, the activity, then its
        surface. */
    static GameActivity startGame(Intent intent) {
        // The flag lives across activities in one process; clearing it makes the next GameActivity
        // behave as the first in a new process and start the engine.
        GameActivity.engineStarted = false;
        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        // A vsync lays the window out and attaches its views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        surface(game, true);
        return game;
    }

    /** The SurfaceView's surface comes (a new one each time) or goes, as the system tells it. */
    static Surface surface(Activity game, boolean created) {
        // A new Surface on each call, so tests can tell a second surface from the first with
        // assertSame.
        Surface s = created ? new Surface(new SurfaceTexture(0)) : null;
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public Surface getSurface() { return s; }
        };
        // Calls every callback registered on the SurfaceView's fake holder, giving created or
        // destroyed with the holder whose getSurface returns s.
        for (SurfaceHolder.Callback cb : shadowOf(find(game.getWindow().getDecorView(),
                SurfaceView.class, null)).getFakeSurfaceHolder().getCallbacks()) {
            if (created) cb.surfaceCreated(holder);
            else cb.surfaceDestroyed(holder);
        }
        return s;
    }

    /**
     * Lays out a game folder with data/movies, default.xex and common.oaf, then opens the
     * launcher, taps Play and returns the intent it started, which must target GameActivity.
     */
    private Intent playIntent() throws Exception {
        File game = GameImporter.gameDir(ctx);
        assertTrue(new File(game, "data/movies").mkdirs());
        assertTrue(new File(game, "default.xex").createNewFile());
        assertTrue(new File(game, "common.oaf").createNewFile());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        idle();
        assertTrue(button(launcher, R.string.play).performClick());
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void playStartsEngineWithArgumentsAndBootHint() throws Exception {
        // GPU safety level 1 is expected to drop the pass timing argument asserted below.
        ctx.getSharedPreferences("gpu_safety", 0).edit().putInt("level", 1).commit();
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        // 3L << 30 bytes, that is 3 GiB of total memory.
        mem.totalMem = 3L << 30;
        shadowOf(ctx.getSystemService(ActivityManager.class)).setMemoryInfo(mem);
        GameImporter.writeConfig(ctx, "gpu_texture_half_resolution = false\n");
        PowerSettings power = PowerSettings.load(ctx);
        power.cap60Hz = true;
        power.save(ctx);
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50));

        GameActivity game = startGame(playIntent());
        List<String> args = EngineStandIn.args;
        assertTrue(args.contains("--game_data_root=" + GameImporter.gameDir(ctx).getAbsolutePath()));
        assertTrue(args.contains("--user_data_root=" + GameImporter.userDir(ctx).getAbsolutePath()));
        assertTrue(args.contains("--log_file=" + LaunchReport.gameLog(ctx).getAbsolutePath()));
        assertTrue(args.contains("--video_mode_width=1280"));
        assertTrue(args.contains("--video_mode_height=720"));
        assertTrue(args.contains("--gpu_sticky_render_targets=false"));
        // Index 1 of textureCacheLimitsMb is the value passed as the hard limit.
        assertTrue(args.contains("--texture_cache_memory_limit_hard="
                + GameActivity.textureCacheLimitsMb(ctx)[1]));
        // sot.toml's own choice of half-resolution textures wins; GPU safety drops pass timing.
        assertFalse(args.toString().contains("gpu_texture_half_resolution"));
        assertFalse(args.toString().contains("gpu_pass_timing"));

        View hint = button(game, R.string.boot_hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // Waits for the boot hint to hide in at most 50 rounds of 20 ms real sleep and 100 ms of
        // looper clock.
        for (int i = 0; i < 50 && hint.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(View.GONE, hint.getVisibility());
        assertTrue(EngineStandIn.vsyncs > 0);
        WindowManager.LayoutParams lp = game.getWindow().getAttributes();
        // cap60Hz saved above asks the window for 60 Hz.
        assertEquals(60f, lp.preferredRefreshRate, 0f);
        assertTrue((lp.privateFlags & PRIVATE_FLAG_SUSTAINED_PERFORMANCE_MODE) != 0);
        // Index 0 is the charging status and index 2 the percentage, 40 of 50 giving 80.
        assertArrayEquals(new int[] {BatteryManager.BATTERY_STATUS_CHARGING, 0, 80, 0},
                EngineStandIn.deviceStatus);
        // Raising the thermal status after start must reach index 3 of the engine's device status
        // without any restart.
        shadowOf(ctx.getSystemService(PowerManager.class)).setCurrentThermalStatus(3);
        assertEquals(3, EngineStandIn.deviceStatus[3]);

        // A benchmark pass with GPU safety off: the pass flags, its timing asked for once.
        ctx.getSharedPreferences("gpu_safety", 0).edit().putInt("level", 0).commit();
        startGame(new Intent(ctx, GameActivity.class).putExtra(Benchmark.EXTRA_PASS, "B"));
        args = EngineStandIn.args;
        assertTrue(args.contains("--sot_benchmark=30"));
        assertTrue(args.contains(Benchmark.PREVIOUS_GPU_PATH[0]));
        // With safety off, the benchmark pass runs 30 and asks for timing at 60, with that flag
        // appearing exactly once in the list.
        assertEquals(1, Collections.frequency(args, "--gpu_pass_timing=60"));
    }

    /** Back as the system delivers it to an app that has not opted in to predictive back. */
    private static void back(Activity a) {
        // Calls onBackPressed directly and then runs the main looper so the menu is shown before
        // the next lookup.
        a.onBackPressed();
        idle();
    }

    @Test
    public void backOpensMenuWhoseItemsWork() {
        GameActivity game = startGame(new Intent(ctx, GameActivity.class));
        back(game);
        button(game, R.string.menu_resume).performClick();
        assertNull(button(game, R.string.menu_title));

        back(game);
        button(game, R.string.menu_runtime_settings).performClick();
        assertNull(button(game, R.string.menu_title));
        // Runtime settings closes the menu and sends the settings overlay key exactly once.
        assertEquals(List.of(NativeBridge.OVERLAY_SETTINGS), EngineStandIn.overlayKeys);

        back(game);
        // The overlay item's label shows the current overlay, off here; clicking it saves FPS and
        // sends the debug key as the second key.
        String off = game.getString(R.string.menu_overlay, game.getString(R.string.overlay_off));
        find(game.getWindow().getDecorView(), TextView.class, off).performClick();
        assertEquals(PowerSettings.OVERLAY_FPS, PowerSettings.load(ctx).overlay);
        assertEquals(NativeBridge.OVERLAY_DEBUG, (int) EngineStandIn.overlayKeys.get(1));

        button(game, R.string.menu_quit).performClick();
        assertTrue(game.isFinishing());
        // Quit must finish the activity, kill the game process, leave no background marker and
        // record no launch failure.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(new File(ctx.getFilesDir(), "game_in_background").exists());
        assertNull(LaunchReport.takeFailure(ctx));
    }

    @Test
    public void gameLeftInBackgroundComesBackFromLauncher() throws Exception {
        ActivityController<GameActivity> game =
                Robolectric.buildActivity(GameActivity.class, playIntent()).setup();
        // Stopping the game writes the game_in_background marker and tells the engine it is not
        // visible.
        game.pause().stop();
        File marker = new File(ctx.getFilesDir(), "game_in_background");
        assertTrue(marker.exists());
        assertFalse(EngineStandIn.visible);

        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo();
        proc.processName = ctx.getPackageName() + ":game";
        // A running process named package:game, as the launcher expects to find when the game was
        // left running.
        shadowOf(ctx.getSystemService(ActivityManager.class)).setProcesses(List.of(proc));
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent back = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), back.getComponent().getClassName());
        // The launcher brings the running game back with REORDER_TO_FRONT instead of starting
        // another.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        game.restart().resume();
        assertFalse(marker.exists());
        assertTrue(EngineStandIn.visible);
    }

    @Test
    public void backFromTheBackgroundTheEngineGetsTheNewSurface() {
        GameActivity.engineStarted = false;
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        // The engine receives the surface handed to the SurfaceView in creation.
        assertSame(surface(game.get(), true), EngineStandIn.surface);
        List<String> args = EngineStandIn.args;
        game.pause().stop();
        surface(game.get(), false);
        // Losing the surface in the background must clear the engine's surface.
        assertNull(EngineStandIn.surface);

        game.restart().resume();
        Surface second = surface(game.get(), true);
        assertNotNull(second);
        assertSame(second, EngineStandIn.surface);
        // The same args list means the engine was not started a second time on return.
        assertSame(args, EngineStandIn.args);
    }

    @Test
    public void recreatedSessionNeitherRestartsTheEngineNorRecordsANewLaunch() throws Exception {
        GameActivity.engineStarted = false;
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        surface(game.get(), true);
        List<String> args = EngineStandIn.args;
        File state = new File(LaunchReport.dir(ctx), "launch_state");
        String recorded = "";
        // Polls launch_state until it records first_frame=, at most 50 rounds of 20 ms sleep and
        // 100 ms of clock.
        for (int i = 0; i < 50 && !recorded.contains("first_frame="); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            recorded = new String(Files.readAllBytes(state.toPath()));
        }
        assertTrue(recorded, recorded.contains("first_frame="));

        // A font size change is taken in place; a change the manifest leaves out recreates the
        // activity in the same process.
        Configuration bigger = new Configuration(game.get().getResources().getConfiguration());
        bigger.fontScale = 1.3f;
        // A font scale change keeps the same activity instance.
        assertSame(game.get(), game.configurationChange(bigger).get());
        game.pause().stop().destroy();
        // engineStarted is left set, so the new activity sees the engine as already running in
        // this process.
        GameActivity again = Robolectric.buildActivity(GameActivity.class).setup().get();
        Surface surface = surface(again, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertSame(args, EngineStandIn.args);
        assertSame(surface, EngineStandIn.surface);
        // launch_state must be byte for byte what it was, and the boot hint hidden, since no new
        // launch happened.
        assertEquals(recorded, new String(Files.readAllBytes(state.toPath())));
        assertEquals(View.GONE, button(again, R.string.boot_hint).getVisibility());
    }
}
