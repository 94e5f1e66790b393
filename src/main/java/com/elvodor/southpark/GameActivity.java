package com.elvodor.southpark;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The game session, alone in the {@code :game} process. It hands the engine its arguments and each
 * surface of its SurfaceView, puts the touch overlay and the in-game menu on top, and applies the
 * launcher's power settings for as long as the session runs. Ending the process is how a session
 * ends: the engine has no entry to stop it.
 */
public class GameActivity extends Activity implements GameMenu.Host {

    /**
     * Below this much RAM the device counts as low on memory. Phones sold with 4 GB report about
     * 3.6 GiB and those with 6 GB about 5.5 GiB, so only the 4 GB class and smaller fall under it.
     */
    private static final long LOW_RAM_BYTES = 5L << 30;
    /** Texture-cache limits {soft, hard} in MB for a low-RAM device. */
    private static final int[] LOW_RAM_TEXTURE_CACHE_MB = {384, 512};
    /** How often the boot hint looks for the first presented frame. */
    private static final long FIRST_FRAME_POLL_MS = 100;
    private static final String BACKGROUND_MARKER = "game_in_background";

    private final Handler main = new Handler(Looper.getMainLooper());
    private PowerSettings power;
    private FrameLayout root;
    private TextView bootHint;
    private GameMenu menu;
    /**
     * The engine runs once per process, until the process ends, so a recreated activity finds it
     * running. Tests, whose sessions share one process, set it back for each new session.
     */
    static boolean engineStarted;
    /** This activity's first-frame watch, CPU boost and diagnostics have started. */
    private boolean sessionStarted;
    private PerfBoost boost;
    private CpuMonitor monitor;
    private PowerManager powerManager;
    /** The last sticky battery intent; null until the system has sent one. */
    private Intent battery;
    /** Frame count and vsync time when the engine last presented, for PerfBoost's frame time. */
    private long lastFrames, lastFrameAt;

    /** True when the device's total RAM is under the low-RAM threshold. */
    static boolean isLowMemoryDevice(Context c) {
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // An unknown total (0) does not count as low.
        return info.totalMem > 0 && info.totalMem < LOW_RAM_BYTES;
    }

    /** The texture-cache limits {soft, hard} in MB for a low-RAM device, or null otherwise. */
    static int[] textureCacheLimitsMb(Context c) {
        return isLowMemoryDevice(c) ? LOW_RAM_TEXTURE_CACHE_MB.clone() : null;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(L10n.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashLog.install(this);
        // A recreated activity continues the launch that the first one recorded.
        if (!engineStarted) LaunchReport.recordStart(this);
        power = PowerSettings.load(this);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideSystemBars(window);
        // Sustained mode trades peak clocks for clocks the device can hold without throttling.
        window.setSustainedPerformanceMode(power.sustained);
        if (power.cap60Hz) {
            // The display runs its 60 Hz mode while the game is in front, which saves power on
            // high-refresh panels.
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.preferredRefreshRate = 60f;
            window.setAttributes(lp);
        }

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        SurfaceView surface = new SurfaceView(this);
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) { startEngine(holder); }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {}
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                if (engineStarted) NativeBridge.setSurface(null);
            }
        });
        root.addView(surface, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(new TouchOverlay(this, ControlsConfig.load(this), false),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        bootHint = UiKit.body(this, getString(R.string.boot_hint));
        bootHint.setTextColor(0xCCFFFFFF);
        bootHint.setGravity(Gravity.CENTER);
        root.addView(bootHint, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        menu = new GameMenu(this, root, this);

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        // Battery changes are sticky, so registering hands back the current state at once.
        battery = registerReceiver(deviceStatus, filter);
        powerManager.addThermalStatusListener(thermal);
        sendDeviceStatus();
    }

    /** Immersive full screen: the navigation bar too stays hidden until the user swipes it in. */
    @SuppressWarnings("deprecation")
    static void hideSystemBars(Window window) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * Starts the engine the first time a surface exists in this process, and hands it each later
     * surface (after the background, or in a recreated activity) instead.
     */
    private void startEngine(SurfaceHolder holder) {
        if (engineStarted) {
            NativeBridge.setSurface(holder.getSurface());
        } else {
            engineStarted = true;
            List<String> args = engineArguments();
            NativeBridge.startEngine(args.toArray(new String[0]), holder.getSurface());
        }
        if (sessionStarted) return;
        sessionStarted = true;
        boost = PerfBoost.start(this, power.boost, ConfigToml.getInt(this, "sot_fps", 30));
        if (power.cpuDiagnostics) {
            monitor = new CpuMonitor(this);
            monitor.start();
        }
        main.post(waitForFirstFrame);
    }

    /** The engine's --key=value arguments for this session. */
    private List<String> engineArguments() {
        List<String> args = new ArrayList<>();
        // The paths that GameImporter keeps out of the user config.
        args.add("--game_data_root=" + GameImporter.gameDir(this).getAbsolutePath());
        args.add("--user_data_root=" + GameImporter.userDir(this).getAbsolutePath());
        args.add("--log_file=" + LaunchReport.gameLog(this).getAbsolutePath());
        DriverManager.Driver driver = DriverManager.selected(this);
        if (driver != null) {
            args.add("--gpu_driver_dir=" + driver.dir.getAbsolutePath());
            args.add("--gpu_driver_lib=" + driver.libraryName);
        }
        int[] mode = power.videoMode();
        addUnlessConfigured(args, "video_mode_width", String.valueOf(mode[0]));
        addUnlessConfigured(args, "video_mode_height", String.valueOf(mode[1]));
        args.add("--sot_overlay=" + power.overlay);
        // GPU safety comes before a benchmark pass, whose flags replace earlier values of the
        // same keys.
        GpuSafety.addArguments(this, args);
        String pass = getIntent().getStringExtra(Benchmark.EXTRA_PASS);
        if (pass != null) {
            Benchmark.addArguments(this, pass, args);
        } else if (power.cpuDiagnostics && !GpuInfo.isMaliBifrost(this)
                && GpuSafety.level(this) == 0) {
            // The per-pass GPU timing that the performance report shows next to the CPU threads,
            // asked for as a benchmark pass asks for it (which already has it).
            args.add("--gpu_pass_timing=60");
            args.add("--gpu_pass_timing_every=2");
        }
        int[] cache = textureCacheLimitsMb(this);
        if (cache != null) {
            addUnlessConfigured(args, "gpu_texture_half_resolution", "true");
            addUnlessConfigured(args, "texture_cache_memory_limit_soft", String.valueOf(cache[0]));
            addUnlessConfigured(args, "texture_cache_memory_limit_hard", String.valueOf(cache[1]));
        }
        return args;
    }

    /** A value the user set in sot.toml wins, so the argument is only added when it is absent. */
    private void addUnlessConfigured(List<String> args, String key, String value) {
        if (ConfigToml.get(this, key) == null) args.add("--" + key + "=" + value);
    }

    /** Keeps the boot hint up until the engine has presented its first frame. */
    private final Runnable waitForFirstFrame = new Runnable() {
        @Override public void run() {
            if (NativeBridge.guestFramesPresented() == 0) {
                main.postDelayed(this, FIRST_FRAME_POLL_MS);
                return;
            }
            bootHint.setVisibility(View.GONE);
            LaunchReport.recordFirstFrame(GameActivity.this);
        }
    };

    /** Runs on each display vsync while the game is visible. */
    private final Choreographer.FrameCallback vsync = new Choreographer.FrameCallback() {
        @Override public void doFrame(long frameTimeNanos) {
            if (power.syncDisplay) NativeBridge.onDisplayVsync();
            long frames = NativeBridge.guestFramesPresented();
            if (frames > lastFrames) {
                // Frames the engine presented since the last look share the time between.
                if (boost != null && lastFrameAt != 0) {
                    boost.onFrame((frameTimeNanos - lastFrameAt) / (frames - lastFrames));
                }
                lastFrames = frames;
                lastFrameAt = frameTimeNanos;
            }
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    private final BroadcastReceiver deviceStatus = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) battery = intent;
            sendDeviceStatus();
        }
    };

    private final PowerManager.OnThermalStatusChangedListener thermal = status -> sendDeviceStatus();

    /** Battery status, power-save mode, battery level in percent and thermal status. */
    private void sendDeviceStatus() {
        int status = BatteryManager.BATTERY_STATUS_UNKNOWN, percent = -1;
        if (battery != null) {
            status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, status);
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (level >= 0 && scale > 0) percent = level * 100 / scale;
        }
        NativeBridge.setDeviceStatus(status, powerManager.isPowerSaveMode(), percent,
                powerManager.getCurrentThermalStatus());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Back in front: the launcher no longer has a paused game to return to.
        new File(getFilesDir(), BACKGROUND_MARKER).delete();
        NativeBridge.setAppVisible(true);
        Choreographer.getInstance().postFrameCallback(vsync);
    }

    @Override
    protected void onStop() {
        Choreographer.getInstance().removeFrameCallback(vsync);
        lastFrameAt = 0;
        NativeBridge.setAppVisible(false);
        if (!isFinishing()) {
            // The marker tells the launcher that Play should bring this session back.
            try {
                new File(getFilesDir(), BACKGROUND_MARKER).createNewFile();
            } catch (IOException e) {
                CrashLog.write(this, "background-marker", e);
            }
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        endSession();
        super.onDestroy();
    }

    private void endSession() {
        main.removeCallbacks(waitForFirstFrame);
        if (boost != null) boost.close();
        boost = null;
        if (monitor != null) monitor.interrupt();
        monitor = null;
        if (powerManager != null) {
            powerManager.removeThermalStatusListener(thermal);
            unregisterReceiver(deviceStatus);
            powerManager = null;
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        if (menu.isShowing()) menu.back();
        else menu.show();
    }

    @Override
    public int overlayMode() {
        return power.overlay;
    }

    @Override
    public int cycleOverlay() {
        power.overlay = (power.overlay + 1) % 3;
        power.save(this);
        NativeBridge.pressOverlayKey(NativeBridge.OVERLAY_DEBUG);
        return power.overlay;
    }

    @Override
    public void openRuntimeSettings() {
        NativeBridge.pressOverlayKey(NativeBridge.OVERLAY_SETTINGS);
    }

    @Override
    public void quitGame() {
        LaunchReport.recordQuit(this);
        new File(getFilesDir(), BACKGROUND_MARKER).delete();
        endSession();
        finish();
        // The engine runs on its own threads until the process goes.
        Process.killProcess(Process.myPid());
    }
}
