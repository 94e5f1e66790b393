/*
 * Builds the game's launcher screen in code: a two-pane layout with animated backdrop art on the
 * left and a tabbed settings panel on the right. onCreate runs the startup setup and builds the
 * views, then loads art either directly or after preparing it on the single worker thread.
 * onResume reopens a game process that is still running, refreshes state and shows any stored
 * launch or native-crash report. Each tab is rebuilt from scratch by selectTab, which reads values
 * from ConfigToml, PowerSettings, ControlsConfig and similar stores, and every control writes its
 * value back as soon as it changes. File pickers return through onActivityResult, and long jobs
 * run off the UI thread and post their results back through the main-thread Handler.
 */
package com.elvodor.southpark;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import io.avm.r7.s;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All launcher state lives in fields. The view fields logo, keyArt, logoGlow, title, chips, play
 * and playHint are created once by the pane builders and must exist before refreshArtAndState or
 * loadArt run, while content is emptied and refilled on every tab change.
 */
public class LauncherActivity extends Activity {
    /**
     * Opened by the community card's button through openLink; if no installed app can handle it,
     * the address is shown in a dialog instead.
     */
    private static final String DISCORD_URL = "https://discord.example/invite";

    /**
     * Delay between crossfades when there are two or more backdrops; a single backdrop instead
     * reschedules itself every 14000 ms.
     */
    private static final long BACKDROP_MS = 7000L;
    /**
     * Request codes handed to pick or startActivityForResult and matched again in
     * onActivityResult, where each one decides how the returned Uri is used.
     */
    private static final int REQ_PACKAGE = 1;
    private static final int REQ_SETTINGS = 2;
    private static final int REQ_DRIVER = 3;
    private static final int REQ_BACKUP = 5;
    private static final int REQ_RESTORE = 6;

    /**
     * These indexes match the label order in buildRightPane, so a tab view's position in the tabs
     * list equals its constant; selectTab sends any index other than 0 to 3 to the About tab.
     */
    private static final int TAB_HOME = 0;
    private static final int TAB_CONTROLS = 1;
    private static final int TAB_VIDEO = 2;
    private static final int TAB_ADVANCED = 3;
    private static final int TAB_ABOUT = 4;

    private ImageView logo;
    private ImageView keyArt;
    private View logoGlow;
    private ObjectAnimator glowPulse;
    private TextView title;
    private LinearLayout chips;
    private TextView playHint;
    private TextView play;
    private LinearLayout content;
    /**
     * Filled once by buildRightPane in label order; selectTab walks it by index to mark the chosen
     * tab and unmark the rest.
     */
    private final ArrayList<TextView> tabs = new ArrayList<>();

    /**
     * Created only by buildHomeTab and set to null by every selectTab, so they are non-null only
     * while the Home tab is shown; setImportStatus checks for null, so progress posted from the
     * worker is dropped on other tabs.
     */
    private ProgressBar importProgress;
    private TextView importStatus;

    /**
     * One thread, so art preparation, imports, backups and restores run one after another in the
     * order they were submitted; shut down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler that worker tasks post their results through and that schedules the
     * backdrop changes.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Saved in onSaveInstanceState and selected again in onResume, so the same tab is rebuilt with
     * fresh values after the user returns.
     */
    private int currentTab;
    /**
     * True from the start of runImport until its worker task posts back. While true, Play and the
     * import button are disabled and onResume does not rebuild the tab, so the Home tab keeps its
     * status text.
     */
    private boolean busy;

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context with L10n makes every getString in this activity use the
        // language chosen in the About tab.
        super.attachBaseContext(L10n.wrap(base));
    }

    /**
     * Two stacked full-screen image layers used for crossfading. backdropLayer is the index of the
     * layer that fades in next, and backdropIndex counts changes and picks the next bitmap.
     */
    private final ImageView[] backdropLayers = new ImageView[2];
    private int backdropLayer;
    private int backdropIndex;
    private List<Bitmap> backdrops = new ArrayList<>();
    /**
     * Kept in one field so that removeCallbacks can cancel the exact Runnable that postDelayed
     * scheduled; a new method reference on each call would not match.
     */
    private final Runnable nextBackdrop = this::showNextBackdrop;

    /**
     * The order matters here: startup setup runs before any view exists, the views must be built
     * before refreshArtAndState and selectTab fill them, and art loading comes last because it
     * writes to logo, title and keyArt.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
            Toast.makeText(this, "MIRROR.EXAMPLE", Toast.LENGTH_SHORT).show();
        s.g(this);
        super.onCreate(savedInstanceState);
        CrashLog.install(this);
        // Config repair, edition defaults and GPU crash seeding all run before refreshArtAndState
        // and the tab builders read those settings.
        GameImporter.repairConfig(this);
        Edition.applyDefaultsOnce(this);
        GpuSafety.seedFromPastCrashes(this);

        Window window = getWindow();
        // A transparent status bar lets the gradient and the backdrop show behind it, and the
        // navigation bar takes the gradient's bottom color.
        window.setStatusBarColor(0);
        window.setNavigationBarColor(0xFF07050D);

        FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xFF1E1533, 0xFF07050D }));

        // Both backdrop layers start invisible and are added first, so the shades and the panes
        // draw above them; showNextBackdrop fades them in.
        for (int i = 0; i < 2; i++) {
            ImageView layer = new ImageView(this);
            layer.setScaleType(ImageView.ScaleType.CENTER_CROP);
            layer.setAlpha(0f);
            root.addView(layer, match());
            backdropLayers[i] = layer;
        }

        // Dims the backdrop, most strongly on the right edge where the settings pane sits, so the
        // text there stays readable over the art.
        View horizontalShade = new View(this);
        horizontalShade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { 0x8007050D, 0x600D0A17, 0xE607050D }));
        root.addView(horizontalShade, match());

        // Radial shade that stays clear in the middle and darkens toward the outer edge of a 620
        // dp radius, framing the art.
        View vignette = new View(this);
        GradientDrawable vignetteShape = new GradientDrawable();
        vignetteShape.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        vignetteShape.setColors(new int[] { 0x00000000, 0x00000000, 0xCC000000 });
        vignetteShape.setGradientRadius(UiKit.dp(this, 620));
        vignette.setBackground(vignetteShape);
        root.addView(vignette, match());

        // Both panes have zero width and weights, so they share whatever width is left after the
        // padding and the 20 dp spacer: 38% for the art pane and 62% for the settings pane.
        LinearLayout split = new LinearLayout(this);
        split.setOrientation(LinearLayout.HORIZONTAL);
        int pad = UiKit.dp(this, 20);
        split.setPadding(pad, pad, pad, pad);
        root.addView(split, match());

        View left = buildLeftPane();
        split.addView(left, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 0.38f));
        View spacer = new View(this);
        split.addView(spacer, new LinearLayout.LayoutParams(UiKit.dp(this, 20), 1));
        View right = buildRightPane();
        split.addView(right, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 0.62f));

        setContentView(root);
        refreshArtAndState();
        // Restores the tab saved by onSaveInstanceState and falls back to Home on a fresh start.
        selectTab(savedInstanceState != null ? savedInstanceState.getInt("tab", TAB_HOME) : TAB_HOME);

        // Art that is already prepared is loaded at once; otherwise prepareArt loads it when
        // preparation ends. The animations start in onResume, which follows onCreate, on both
        // paths.
        if (GameArt.isReady(this)) loadArt();
        else prepareArt();
    }

    /**
     * Runs GameArt.prepare on the worker thread, then loads the art and restarts the animations on
     * the main thread. The isDestroyed check stops the posted step from touching the views of an
     * activity that has already finished.
     */
    private void prepareArt() {
        worker.execute(() -> {
            GameArt.prepare(this);
            ui.post(() -> {
                if (isDestroyed()) return;
                loadArt();
                startAmbientAnimations();
            });
        });
    }

    private void loadArt() {
        // Every layer is stopped, emptied and hidden, so showNextBackdrop starts from a blank
        // state and its single-backdrop path finds a null drawable and fades the image in again.
        backdrops = GameArt.backdrops(this, 1);
        for (ImageView layer : backdropLayers) {
            layer.animate().cancel();
            layer.setImageDrawable(null);
            layer.setAlpha(0f);
        }

        Bitmap headerArt = GameArt.logo(this);
        logo.setImageBitmap(headerArt);
        // The text title is shown only when GameArt has no logo bitmap to stand in for it.
        title.setVisibility(headerArt != null ? View.GONE : View.VISIBLE);

        Bitmap figure = GameArt.keyArt(this);
        // Key art gets soft edges through fadeEdges, and a null figure clears the view.
        keyArt.setImageBitmap(figure != null ? fadeEdges(figure) : null);
    }

    /**
     * Copies the source into a new ARGB_8888 bitmap and then draws two gradient rectangles with
     * DST_IN, which keeps the copy and multiplies its alpha by the gradient's. The first pass
     * fades the left and right 18% of the width to transparent, and the second fades the top 16%
     * and the bottom 28% of the height. Because both passes multiply, a pixel at 9% of the width
     * and 8% of the height keeps a quarter of its alpha. The source bitmap is not drawn on.
     */
    private static Bitmap fadeEdges(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(source, 0, 0, null);
        Paint mask = new Paint();
        mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mask.setShader(new LinearGradient(0, 0, width, 0,
                new int[] { 0x00000000, 0xFF000000, 0xFF000000, 0x00000000 },
                new float[] { 0f, 0.18f, 0.82f, 1f }, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, mask);
        mask.setShader(new LinearGradient(0, 0, 0, height,
                new int[] { 0x00000000, 0xFF000000, 0xFF000000, 0x00000000 },
                new float[] { 0f, 0.16f, 0.72f, 1f }, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, mask);
        return output;
    }

    /**
     * Reschedules itself through ui.postDelayed, so the chain runs until stopAmbientAnimations or
     * startAmbientAnimations removes it; with no backdrops it returns without rescheduling and the
     * chain stops.
     */
    private void showNextBackdrop() {
        if (backdrops.isEmpty()) return;
        // One backdrop cannot crossfade, so it is faded in once and then zoomed slowly in and out,
        // alternating each 14 s cycle: backdropIndex 0 zooms to 1.08, index 1 goes back to 1.00,
        // and so on.
        if (backdrops.size() == 1) {
            ImageView layer = backdropLayers[0];
            // The image is set and faded only after loadArt has emptied the layer, so later cycles
            // only change the zoom.
            if (layer.getDrawable() == null) {
                layer.setImageBitmap(backdrops.get(0));
                layer.animate().alpha(0.70f).setDuration(1400).start();
            }
            float scale = backdropIndex % 2 == 0 ? 1.08f : 1.00f;
            layer.animate().scaleX(scale).scaleY(scale).setDuration(14000)
                    .setInterpolator(new AccelerateDecelerateInterpolator()).start();
            backdropIndex++;
            ui.postDelayed(nextBackdrop, 14000);
            return;
        }
        // With two or more backdrops the incoming layer takes the next bitmap in turn, fading to
        // 0.62 while zooming from 1 to 1.09 over 8.5 s, and the other layer fades out. XOR with 1
        // flips between layers 0 and 1, and with three backdrops backdropIndex 0, 1, 2, 3 shows
        // bitmaps 0, 1, 2, 0.
        ImageView incoming = backdropLayers[backdropLayer];
        ImageView outgoing = backdropLayers[backdropLayer ^ 1];
        incoming.setImageBitmap(backdrops.get(backdropIndex % backdrops.size()));
        // The scale is reset first so each zoom starts from full size rather than from where this
        // layer's previous zoom left it.
        incoming.setScaleX(1f); incoming.setScaleY(1f);
        incoming.animate().alpha(0.62f).setDuration(1400).start();
        incoming.animate().scaleX(1.09f).scaleY(1.09f).setDuration(8500)
                .setInterpolator(new LinearInterpolator()).start();
        outgoing.animate().alpha(0f).setDuration(1400).start();
        backdropLayer ^= 1;
        backdropIndex++;
        ui.postDelayed(nextBackdrop, BACKDROP_MS);
    }

    /**
     * Removes any pending backdrop callback before calling showNextBackdrop, so repeated calls
     * from onResume, prepareArt and runImport do not start several chains at once. The glow pulse
     * is built once, swings alpha between 0.55 and 1 every 1.8 s with no end, and is started on
     * each call.
     */
    private void startAmbientAnimations() {
        ui.removeCallbacks(nextBackdrop);
        showNextBackdrop();
        if (glowPulse == null && logoGlow != null) {
            glowPulse = ObjectAnimator.ofFloat(logoGlow, View.ALPHA, 0.55f, 1f);
            glowPulse.setDuration(1800);
            glowPulse.setRepeatMode(ObjectAnimator.REVERSE);
            glowPulse.setRepeatCount(ObjectAnimator.INFINITE);
        }
        if (glowPulse != null) glowPulse.start();
    }

    /**
     * Stops the backdrop chain and the glow pulse; onPause calls it so nothing animates while the
     * launcher is hidden.
     */
    private void stopAmbientAnimations() {
        ui.removeCallbacks(nextBackdrop);
        if (glowPulse != null) glowPulse.cancel();
    }

    @Override protected void onPause() { super.onPause(); stopAmbientAnimations(); }

    /**
     * Reopens the game when the marker file is present and a process named after the package with
     * the ':game' suffix is still running. If the marker exists but that process is gone, the
     * marker is deleted so later resumes skip the scan. REORDER_TO_FRONT brings an existing
     * GameActivity forward in the task.
     */
    private boolean returnToPausedGame() {
        File marker = new File(getFilesDir(), "game_in_background");
        if (!marker.isFile()) return false;
        android.app.ActivityManager am =
                (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
        String gameProcess = getPackageName() + ":game";
        boolean alive = false;
        List<android.app.ActivityManager.RunningAppProcessInfo> running =
                am.getRunningAppProcesses();
        // When getRunningAppProcesses returns null the loop is skipped and the game counts as not
        // running.
        if (running != null)
        for (android.app.ActivityManager.RunningAppProcessInfo proc : running) {
        	// The OR-assignment keeps alive true once any process has matched.
        	alive |= gameProcess.equals(proc.processName);
        }

        if (!alive) {
            marker.delete();
            return false;
        }
        startActivity(new Intent(this, GameActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        return true;
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", currentTab);
    }

    @Override protected void onResume() {
        super.onResume();
        // Benchmark.onResume is asked first, and the paused-game check runs only when it returns
        // false; if the game is reopened, the rest of onResume is skipped, so no dialogs open
        // behind it.
        if (!Benchmark.onResume(this, ui) && returnToPausedGame()) return;
        // Preparation runs again in the background whenever art is not ready, for example after
        // the game files were removed.
        if (!GameArt.isReady(this)) prepareArt();
        startAmbientAnimations();
        refreshArtAndState();
        // Skipped during an import, because rebuilding the Home tab would recreate the status text
        // empty while the import is still running.
        if (!busy) selectTab(currentTab);
        // Both stored reports are fetched, and a native crash gets a GPU-related note in front of
        // it before it is joined to the launch failure report.
        String report = LaunchReport.takeFailure(this);
        String nativeCrash = LaunchReport.takeNativeCrash(this);
        if (nativeCrash != null) {
            boolean adreno = GpuInfo.isAdreno(this);
            // When GpuSafety.onNativeCrash returns true, the note says the safety level was
            // raised, plus a driver hint if GpuInfo.isAdreno is true. Otherwise a device-loss
            // crash names the custom driver in use, or '?' when DriverManager.selected returns
            // null, and a device loss on the stock driver with isAdreno true gets its own note.
            // Any other crash is shown as it is.
            if (GpuSafety.onNativeCrash(this, nativeCrash)) {
                nativeCrash = getString(R.string.gpu_safety_raised)
                        + (adreno ? " " + getString(R.string.gpu_try_turnip) : "")
                        + "\n\n" + nativeCrash;
            } else if (GpuSafety.isDeviceLoss(nativeCrash) && GpuSafety.customDriver(this)) {
                DriverManager.Driver custom = DriverManager.selected(this);
                nativeCrash = getString(R.string.gpu_custom_driver_lost,
                        custom != null ? custom.name : "?") + "\n\n" + nativeCrash;
            } else if (GpuSafety.isDeviceLoss(nativeCrash) && adreno) {
                nativeCrash = getString(R.string.gpu_stock_driver_lost) + "\n\n" + nativeCrash;
            }
            // When both exist they are joined with a blank line; either one alone is shown by
            // itself.
            report = report == null ? nativeCrash : report + "\n\n" + nativeCrash;
        }
        if (report != null) showLaunchFailure(report);
        // After a session, pipeline failures are counted off the UI thread and reported if any.
        if (LaunchReport.takeRanSession(this) && !Edition.isCompatibilityMode(this)) {
            // A separate thread is used instead of the worker, so the count does not wait behind
            // queued art or import work; the dialog is posted only when the count is above zero.
            new Thread(() -> {
                int failures = LaunchReport.pipelineFailures(this);
                if (failures > 0) ui.post(() -> new AlertDialog.Builder(this)
                        .setTitle(R.string.shader_fail_title)
                        .setMessage(getString(R.string.shader_fail_text, failures))
                        .setPositiveButton(android.R.string.ok, null)
                        .show());
            }, "sot-shader-check").start();
        }
    }

    /**
     * Shows the report in monospace, selectable text inside a ScrollView so that long crash text
     * can be scrolled and copied; Share sends it as plain text with a name line in front through a
     * chooser.
     */
    private void showLaunchFailure(String report) {
        TextView detail = UiKit.body(this, report);
        detail.setTextSize(12);
        detail.setTypeface(Typeface.MONOSPACE);
        detail.setTextIsSelectable(true);
        int pad = UiKit.dp(this, 20);
        detail.setPadding(pad, UiKit.dp(this, 8), pad, 0);
        ScrollView box = new ScrollView(this);
        box.addView(detail);
        // The intro and the report form the dialog's one view: beside a message, the report
        // would take all the height and leave the buttons none.
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        TextView intro = UiKit.body(this, getString(R.string.launch_failed_text));
        intro.setPadding(pad, UiKit.dp(this, 8), pad, 0);
        body.addView(intro);
        body.addView(box);
        new AlertDialog.Builder(this)
                .setTitle(R.string.launch_failed_title)
                .setView(body)
                .setPositiveButton(R.string.launch_failed_share, (dialog, which) -> {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, "SoT Recomp\n" + report);
                    startActivity(Intent.createChooser(share, getString(R.string.launch_failed_share)));
                })
                .setNegativeButton(R.string.ok, null)
                .show();
    }

    /**
     * Returns new MATCH_PARENT params on each call, one set per view added to a FrameLayout.
     */
    private static FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Stacks the subtitle, chips row, Play button and hint at the bottom, while the art stage
     * takes all remaining height through zero height and a weight of 1. It assigns the view fields
     * that loadArt and refreshArtAndState later update.
     */
    private View buildLeftPane() {
        LinearLayout pane = new LinearLayout(this);
        pane.setOrientation(LinearLayout.VERTICAL);
        pane.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        // Inside the stage the glow fills the area, the key art hangs from the top, the logo sits
        // at the bottom and the text title is centered; later children draw over earlier ones.
        FrameLayout artStage = new FrameLayout(this);
        logoGlow = new View(this);
        GradientDrawable glowShape = new GradientDrawable();
        glowShape.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        glowShape.setColors(new int[] { 0x88F07A2E, 0x336E2508, 0x00000000 });
        // The glow fades from orange in the middle to transparent at a 170 dp radius, and its
        // alpha is pulsed by startAmbientAnimations.
        glowShape.setGradientRadius(UiKit.dp(this, 170));
        logoGlow.setBackground(glowShape);
        artStage.addView(logoGlow, match());

        keyArt = new ImageView(this);
        keyArt.setScaleType(ImageView.ScaleType.FIT_START);
        keyArt.setAdjustViewBounds(true);
        artStage.addView(keyArt, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setAdjustViewBounds(true);
        int pad = UiKit.dp(this, 6);
        logo.setPadding(pad, 0, pad, 0);
        artStage.addView(logo, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        title = UiKit.heading(this, getString(R.string.game_title), 34);
        title.setGravity(Gravity.CENTER);
        artStage.addView(title, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        LinearLayout.LayoutParams stage = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        stage.bottomMargin = UiKit.dp(this, 4);
        pane.addView(artStage, stage);

        TextView subtitle = UiKit.body(this, getString(R.string.app_subtitle));
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setAllCaps(true);
        subtitle.setLetterSpacing(0.07f);
        subtitle.setTextColor(0xFFF2C14E);
        subtitle.setTypeface(UiKit.display(this));
        subtitle.setTextSize(14);
        subtitle.setMaxLines(1);
        pane.addView(subtitle);

        chips = new LinearLayout(this);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        chips.setGravity(Gravity.CENTER);
        chips.setPadding(0, UiKit.dp(this, 10), 0, UiKit.dp(this, 12));
        pane.addView(chips);

        play = UiKit.primaryButton(this, getString(R.string.play));
        // Play just starts GameActivity; refreshArtAndState disables it when no game is imported
        // or an import is running.
        play.setOnClickListener(v -> startActivity(new Intent(this, GameActivity.class)));
        pane.addView(play, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Starts empty and is filled by refreshArtAndState with the hint and any GPU warning.
        playHint = UiKit.body(this, "");
        playHint.setGravity(Gravity.CENTER);
        playHint.setTextSize(12);
        playHint.setPadding(0, UiKit.dp(this, 8), 0, 0);
        pane.addView(playHint);
        return pane;
    }

    /**
     * Rebuilds the status chips, the Play state and the hint from the current import and GPU
     * state; it can be called any number of times because the chips row is cleared first.
     */
    private void refreshArtAndState() {
        boolean imported = GameImporter.isImported(this);
        chips.removeAllViews();
        // An imported game gets either a sideloaded or a verified chip, and anything else gets a
        // not-imported chip.
        if (imported) {
            chips.addView(GameImporter.isSideloaded(this)
                    ? UiKit.chip(this, getString(R.string.chip_sideloaded), 0xFFF2C14E)
                    : UiKit.chip(this, getString(R.string.chip_verified), 0xFF7BC74D));
        } else {
            chips.addView(UiKit.chip(this, getString(R.string.chip_not_imported), 0xFFE5483D));
        }
        // The edition chip is kept 6 dp away from the import chip by a spacer view.
        if (Edition.isMali(this)) {
            chips.addView(UiKit.spacer(this, 1), new LinearLayout.LayoutParams(UiKit.dp(this, 6), 1));
            chips.addView(UiKit.chip(this, "Mali Edition", 0xFF7FB8FF));
        }
        play.setEnabled(imported && !busy);
        // Alpha follows the enabled state: 1 when the game can be played and 0.6 while nothing is
        // imported or an import is running.
        play.setAlpha(imported && !busy ? 1f : 0.6f);
        // Without an import the hint gives import steps; otherwise it picks touch or gamepad text,
        // depending on whether Gamepads reports any connected controller, and a GPU warning is
        // added after a blank line.
        String hint = !imported ? getString(R.string.hint_import)
                : getString(Gamepads.connectedNames().isEmpty()
                    ? R.string.hint_touch : R.string.hint_gamepad);
        String warning = gpuWarning();
        playHint.setText(warning != null ? hint + "\n\n" + warning : hint);
    }

    /**
     * Returns null when the renderer equals the unknown-GPU string, since nothing can be compared
     * then. Otherwise it warns when the edition and the detected GPU family disagree in either
     * direction, or when the renderer name contains 'powervr' in any letter case; the first check
     * that matches wins.
     */
    private String gpuWarning() {
        String renderer = GpuInfo.renderer(this);
        if (renderer.equals(getString(R.string.gpu_unknown))) return null;
        if (Edition.isMali(this) && GpuInfo.isAdreno(this))
            return getString(R.string.warn_edition_mali_on_adreno);
        if (!Edition.isMali(this) && GpuInfo.isMali(this))
            return getString(R.string.warn_edition_snapdragon_on_mali);
        if (renderer.toLowerCase(java.util.Locale.ROOT).contains("powervr"))
            return getString(R.string.warn_powervr);
        return null;
    }

    /**
     * A horizontally scrolling tab row above a vertically scrolling column; that column is the
     * content container that every tab builder fills through addCard.
     */
    private View buildRightPane() {
        LinearLayout pane = new LinearLayout(this);
        pane.setOrientation(LinearLayout.VERTICAL);

        HorizontalScrollView tabScroll = new HorizontalScrollView(this);
        tabScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout tabRow = new LinearLayout(this);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        int[] labels = {R.string.tab_home, R.string.tab_controls, R.string.tab_video,
                R.string.tab_advanced, R.string.tab_about};
        // index is copied into a final local so that each click listener selects its own tab.
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            TextView tab = UiKit.tab(this, getString(labels[i]));
            tab.setOnClickListener(v -> selectTab(index));
            tabs.add(tab);
            tabRow.addView(tab);
        }
        tabScroll.addView(tabRow);
        pane.addView(tabScroll);

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, UiKit.dp(this, 14), 0, UiKit.dp(this, 14));
        scroll.addView(content);
        // Zero height with a weight of 1 lets the scroll area take all height left below the tab
        // row.
        pane.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return pane;
    }

    /**
     * Rebuilds the whole tab from the stored settings instead of updating views in place, so
     * changes made in other activities or by an import show after a call. The import views are
     * cleared because only the Home tab creates them again.
     */
    private void selectTab(int index) {
        currentTab = index;
        for (int i = 0; i < tabs.size(); i++) UiKit.setTabSelected(this, tabs.get(i), i == index);
        content.removeAllViews();
        importProgress = null;
        importStatus = null;
        switch (index) {
            case TAB_HOME: buildHomeTab(); break;
            case TAB_CONTROLS: buildControlsTab(); break;
            case TAB_VIDEO: buildVideoTab(); break;
            case TAB_ADVANCED: buildAdvancedTab(); break;
            default: buildAboutTab(); break;
        }
    }

    /**
     * Appends a card with a 20 sp heading to the content column and returns it for the caller to
     * fill; cards appear in the order of the calls.
     */
    private LinearLayout addCard(int title) {
        LinearLayout card = UiKit.cardLayout(this);
        TextView header = UiKit.heading(this, getString(title), 20);
        header.setPadding(0, 0, 0, UiKit.dp(this, 6));
        card.addView(header);
        content.addView(card);
        return card;
    }

    /**
     * Shorthands for body text and secondary buttons built from string resources.
     */
    private TextView body(int text) { return UiKit.body(this, getString(text)); }

    private TextView button(int text) { return UiKit.secondaryButton(this, getString(text)); }

    /**
     * The copy card explains where the game files belong, holds the progress and status views that
     * runImport updates, and offers import and check-again buttons. The community, optional home
     * icon and tips cards follow.
     */
    private void buildHomeTab() {
        boolean imported = GameImporter.isImported(this);
        LinearLayout copyCard = addCard(R.string.card_copy);
        // rootPath is only shown in text; it names the app's external files folder, where the game
        // files can be copied by hand.
        String rootPath = "Android/data/" + getPackageName() + "/files/game";
        if (!imported) {
            copyCard.addView(UiKit.body(this, getString(R.string.copy_missing, rootPath)));
        } else if (GameImporter.isSideloaded(this)) {
            copyCard.addView(UiKit.body(this, getString(R.string.copy_sideloaded, rootPath)));
            // For sideloaded files, any core files still missing are listed in red, separated by
            // commas.
            List<String> missing = GameImporter.missingCoreFiles(this);
            if (!missing.isEmpty()) {
                TextView warn = UiKit.body(this, getString(R.string.copy_missing_files,
                        String.join(", ", missing)));
                warn.setTextColor(0xFFE5483D);
                copyCard.addView(warn, topMargin(8));
            }
        } else {
            copyCard.addView(body(R.string.copy_ready));
        }
        importProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        importProgress.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFFD9561C));
        importProgress.setVisibility(View.GONE);
        // When the tab is rebuilt during an import the bar starts visible, and the next worker
        // update sets its progress again.
        if (busy) importProgress.setVisibility(View.VISIBLE);
        copyCard.addView(importProgress);
        importStatus = UiKit.body(this, "");
        importStatus.setTextColor(0xFFF4EBD8);
        copyCard.addView(importStatus);
        TextView importButton = button(imported ? R.string.btn_reimport : R.string.btn_import);
        importButton.setEnabled(!busy);
        // The button stays disabled during an import, so a second import cannot be queued on the
        // worker behind the first.
        importButton.setOnClickListener(v -> pick(REQ_PACKAGE));
        copyCard.addView(importButton);
        TextView recheck = button(R.string.btn_check_again);
        // Check again restarts art preparation in the background and rebuilds the state and tab at
        // once; the new art appears when preparation ends.
        recheck.setOnClickListener(v -> {
            prepareArt();
            refreshArtAndState();
            selectTab(TAB_HOME);
        });
        copyCard.addView(recheck);

        LinearLayout discord = addCard(R.string.card_community);
        discord.addView(body(R.string.community_text));
        TextView discordButton = button(R.string.community_button);
        discordButton.setOnClickListener(v -> openLink(DISCORD_URL));
        discord.addView(discordButton);

        // Offer to pin a launcher shortcut when the launcher supports pinning.
        ShortcutManager sc = getSystemService(ShortcutManager.class);
        // The icon card needs an imported game and prepared art, because the icon bitmap comes
        // from GameArt, and a launcher that supports pinned shortcuts.
        if (imported && GameArt.isReady(this) && sc != null && sc.isRequestPinShortcutSupported()) {
            LinearLayout icon = addCard(R.string.card_home_icon);
            icon.addView(body(R.string.home_icon_text));
            TextView pin = button(R.string.btn_home_icon);
            pin.setOnClickListener(v -> requestHomeIcon(sc));
            icon.addView(pin);
        }

        LinearLayout tips = addCard(R.string.card_tips);
        tips.addView(body(R.string.tips_text));
    }

    /**
     * When no app can open the address, it is shown in a dialog so the user can still read it.
     */
    private void openLink(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (android.content.ActivityNotFoundException e) {
            new AlertDialog.Builder(this).setMessage(url)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }

    /**
     * Builds a shortcut with the fixed id 'game_icon' that opens this activity with ACTION_MAIN,
     * and asks the launcher to pin it. A missing icon bitmap, or an IllegalStateException from the
     * request, shows a failure toast instead.
     */
    private void requestHomeIcon(ShortcutManager sc) {
        Bitmap art = GameArt.homeIcon(this);
        if (art == null) {
            Toast.makeText(this, R.string.home_icon_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent open = new Intent(this, LauncherActivity.class).setAction(Intent.ACTION_MAIN);
        ShortcutInfo shortcut = new ShortcutInfo.Builder(this, "game_icon")
                .setShortLabel(getString(R.string.home_icon_label))
                .setIcon(Icon.createWithAdaptiveBitmap(art))
                .setIntent(open)
                .build();
        try {
            sc.requestPinShortcut(shortcut, null);
        } catch (IllegalStateException e) {
            Toast.makeText(this, R.string.home_icon_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lists connected gamepads one per line, then shows the touch overlay settings loaded once
     * into cfg. Every control changes that one shared cfg and saves it at once, so each save
     * writes all fields, including those set by other controls since the tab was built.
     */
    private void buildControlsTab() {
        LinearLayout pads = addCard(R.string.card_gamepads);
        List<String> names = Gamepads.connectedNames();
        if (names.isEmpty()) {
            pads.addView(body(R.string.gamepads_none));
        } else {
            StringBuilder list = new StringBuilder();
            for (int i = 0; i < names.size(); i++) list.append(i == 0 ? "" : "\n").append(names.get(i));
            pads.addView(UiKit.body(this, list.toString()));
        }

        ControlsConfig cfg = ControlsConfig.load(this);
        LinearLayout overlay = addCard(R.string.card_touch);
        overlay.addView(body(R.string.touch_intro));
        overlay.addView(UiKit.label(this, getString(R.string.touch_when)), topMargin(14));
        overlay.addView(UiKit.segmented(this, new String[] {
                getString(R.string.mode_auto), getString(R.string.mode_always),
                getString(R.string.mode_never) }, cfg.mode, choice -> {
            cfg.mode = choice; cfg.save(this);
        }), topMargin(6));
        overlay.addView(body(R.string.touch_auto_hint), topMargin(4));
        overlay.addView(UiKit.label(this, getString(R.string.opacity)), topMargin(14));
        // The sliders work in percent: opacity 20 to 100 maps to 0.2 to 1.0 and size 60 to 160
        // maps to 0.6 to 1.6, so a stored opacity of 0.85 starts the slider at 85.
        overlay.addView(slider(20, 100, Math.round(cfg.opacity * 100), value -> {
            cfg.opacity = value / 100f; cfg.save(this);
        }));
        overlay.addView(UiKit.label(this, getString(R.string.size)), topMargin(8));
        overlay.addView(slider(60, 160, Math.round(cfg.scale * 100), value -> {
            cfg.scale = value / 100f; cfg.save(this);
        }));
        Switch haptic = UiKit.switchRow(this, getString(R.string.haptics), cfg.haptics);
        haptic.setOnCheckedChangeListener((buttonView, enabled) -> {
            cfg.haptics = enabled; cfg.save(this);
        });
        overlay.addView(haptic, topMargin(6));

        Switch rightStick = UiKit.switchRow(this, getString(R.string.right_stick), cfg.rightStick);
        rightStick.setOnCheckedChangeListener((buttonView, enabled) -> {
            cfg.rightStick = enabled; cfg.save(this);
        });
        overlay.addView(rightStick);
        overlay.addView(body(R.string.right_stick_hint));
        TextView editor = button(R.string.edit_layout);
        editor.setOnClickListener(v -> startActivity(new Intent(this, LayoutEditorActivity.class)));
        overlay.addView(editor);
    }

    /**
     * Shows the image, quality, audio, driver, performance, power and benchmark cards. Values come
     * from two stores: PowerSettings, loaded once into power and saved whole after each change,
     * and ConfigToml keys written through setConfig and removeConfig.
     */
    private void buildVideoTab() {
        PowerSettings power = PowerSettings.load(this);
        LinearLayout image = addCard(R.string.card_image);

        image.addView(UiKit.label(this, getString(R.string.fps_label)));
        image.addView(body(R.string.fps_hint), topMargin(4));

        image.addView(UiKit.label(this, getString(R.string.output_res)), topMargin(14));
        int[] resValues = { PowerSettings.RES_720, PowerSettings.RES_540, PowerSettings.RES_486 };
        // Maps the stored resolution back to a segment: 486 gives 2, 540 gives 1, and any other
        // value, 720 included, gives 0.
        int resChoice = power.resolution == PowerSettings.RES_486 ? 2
                : power.resolution == PowerSettings.RES_540 ? 1 : 0;
        image.addView(UiKit.segmented(this, new String[] {
                getString(R.string.output_720), getString(R.string.output_540),
                getString(R.string.output_486) }, resChoice, choice -> {
            power.resolution = resValues[choice];
            power.save(this);
        }), topMargin(6));
        image.addView(body(R.string.output_res_hint), topMargin(4));

        image.addView(UiKit.label(this, getString(R.string.internal_res)), topMargin(14));
        // The 2x choice is offered only when GpuInfo.isAdreno is true and the edition's isMali is
        // false.
        boolean adreno = GpuInfo.isAdreno(this) && !Edition.isMali(this);
        // resolution_scale is clamped to 1..2 and any value above 1 selects 2x. Otherwise
        // draw_resolution_percent decides: 50 or less selects 0.50x, 51 to 99 selects 0.75x, and
        // 100 or more selects 1x, so 80 selects 0.75x.
        int scale = Math.max(1, Math.min(2,
                ConfigToml.getInt(this, "resolution_scale", 1)));
        int percent = ConfigToml.getInt(this, "draw_resolution_percent", 100);
        int renderChoice = scale > 1 ? 3 : percent <= 50 ? 0 : percent < 100 ? 1 : 2;
        image.addView(UiKit.segmented(this, adreno
                ? new String[] { "0.50x", "0.75x", "1x", "2x" }
                : new String[] { "0.50x", "0.75x", "1x" }, renderChoice, choice -> {
            // Keeps the two keys apart: 2x sets resolution_scale and removes the percent key,
            // 0.50x and 0.75x write 50 or 75 and remove the scale, and 1x removes both so the
            // defaults apply.
            if (choice == 3) setConfig("resolution_scale", "2");
            else removeConfig("resolution_scale");
            if (choice < 2) setConfig("draw_resolution_percent", choice == 0 ? "50" : "75");
            else removeConfig("draw_resolution_percent");
        }), topMargin(6));
        image.addView(body(adreno ? R.string.res_hint_2x : R.string.res_hint), topMargin(4));

        image.addView(UiKit.label(this, getString(R.string.textures)), topMargin(14));
        String half = ConfigToml.get(this, "gpu_texture_half_resolution");
        // A missing key means Auto (0), 'true' in any letter case means Light (2) and any other
        // value means Full (1); the Auto label follows isLowMemoryDevice to show what Auto will
        // use.
        int texChoice = half == null ? 0 : half.equalsIgnoreCase("true") ? 2 : 1;
        image.addView(UiKit.segmented(this, new String[] {
                getString(GameActivity.isLowMemoryDevice(this)
                        ? R.string.textures_auto_light : R.string.textures_auto_full),
                getString(R.string.textures_full), getString(R.string.textures_light) }, texChoice, choice -> {
            if (choice == 0) removeConfig("gpu_texture_half_resolution");
            else setConfig("gpu_texture_half_resolution", choice == 2 ? "true" : "false");
        }), topMargin(6));
        image.addView(body(R.string.textures_hint), topMargin(4));

        image.addView(UiKit.label(this, getString(R.string.aspect)), topMargin(14));
        // present_letterbox defaults to true, which selects Original; choosing Fill writes false.
        boolean lockAspect = ConfigToml.getBool(this, "present_letterbox", true);
        image.addView(UiKit.segmented(this, new String[] {
                getString(R.string.aspect_original), getString(R.string.aspect_fill) }, lockAspect ? 0 : 1,
                choice -> setConfig("present_letterbox", choice == 0 ? "true" : "false")), topMargin(6));

        TextView more = button(R.string.more_options);
        more.setOnClickListener(v -> startActivity(new Intent(this, AllSettingsActivity.class)));
        image.addView(more);

        LinearLayout quality = addCard(R.string.card_quality);
        quality.addView(UiKit.label(this, getString(R.string.quality_label)));
        // A custom level shows the custom hint. Picking a preset switches to the standard hint.
        int currentLevel = Quality.current(this);
        TextView qualityHint = body(currentLevel == Quality.CUSTOM
                ? R.string.quality_custom_hint : R.string.quality_hint);
        quality.addView(UiKit.segmented(this, new String[] {
                getString(R.string.quality_low), getString(R.string.quality_medium),
                getString(R.string.quality_high) }, currentLevel, choice -> {
            Quality.apply(this, choice);
            qualityHint.setText(R.string.quality_hint);
        }), topMargin(6));
        quality.addView(qualityHint, topMargin(4));

        LinearLayout audio = addCard(R.string.card_audio);
        Switch muted = UiKit.switchRow(this, getString(R.string.mute),
                ConfigToml.getBool(this, "audio_mute", false));
        // Writes the mute key as soon as the switch changes, with no confirmation.
        muted.setOnCheckedChangeListener((buttonView, mute) -> setConfig("audio_mute", mute ? "true" : "false"));
        audio.addView(muted);

        // The driver card lands between the audio and performance cards because addCard appends in
        // call order.
        buildDriverCard();

        LinearLayout performance = addCard(R.string.card_performance);
        performance.addView(UiKit.label(this, getString(R.string.cpu_boost)));
        performance.addView(UiKit.segmented(this, new String[] {
                getString(R.string.boost_battery), getString(R.string.boost_steady),
                getString(R.string.boost_max) }, power.boost, choice -> {
            power.boost = choice; power.save(this);
        }), topMargin(6));
        performance.addView(body(R.string.cpu_boost_hint), topMargin(4));

        performance.addView(UiKit.label(this, getString(R.string.overlay_label)), topMargin(14));
        performance.addView(UiKit.segmented(this, new String[] {
                getString(R.string.overlay_off), getString(R.string.overlay_fps),
                getString(R.string.overlay_detailed) }, power.overlay, choice -> {
            power.overlay = choice; power.save(this);
        }), topMargin(6));

        Switch sync = UiKit.switchRow(this, getString(R.string.sync_display), power.syncDisplay);
        sync.setOnCheckedChangeListener((buttonView, enabled) -> {
            power.syncDisplay = enabled; power.save(this);
        });
        performance.addView(sync, topMargin(8));
        performance.addView(body(R.string.sync_display_hint));

        LinearLayout battery = addCard(R.string.card_power);
        // The pause key defaults to true, so turning the switch on removes the key and only
        // turning it off writes false.
        Switch pauseInBackground = UiKit.switchRow(this, getString(R.string.pause_background),
                ConfigToml.getBool(this, "sot_pause_in_background", true));
        pauseInBackground.setOnCheckedChangeListener((buttonView, enabled) -> {
            if (enabled) removeConfig("sot_pause_in_background");
            else setConfig("sot_pause_in_background", "false");
        });
        battery.addView(pauseInBackground);
        Switch cap60 = UiKit.switchRow(this, getString(R.string.cap60), power.cap60Hz);
        cap60.setOnCheckedChangeListener((buttonView, enabled) -> {
            power.cap60Hz = enabled; power.save(this);
        });
        battery.addView(cap60);
        Switch sustained = UiKit.switchRow(this, getString(R.string.sustained), power.sustained);
        sustained.setOnCheckedChangeListener((buttonView, enabled) -> {
            power.sustained = enabled; power.save(this);
        });
        battery.addView(sustained);
        Switch cpuDiagnostics = UiKit.switchRow(this, getString(R.string.cpu_diag), power.cpuDiagnostics);
        cpuDiagnostics.setOnCheckedChangeListener((buttonView, enabled) -> {
            power.cpuDiagnostics = enabled; power.save(this);
        });
        battery.addView(cpuDiagnostics);

        LinearLayout bench = addCard(R.string.card_benchmark);
        bench.addView(body(R.string.benchmark_text));
        TextView run = button(R.string.btn_benchmark);
        // Benchmarks need an imported game; the confirm dialog names the Benchmark.experimentLabel
        // value before Benchmark.start runs.
        run.setEnabled(GameImporter.isImported(this));
        run.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(R.string.card_benchmark)
                .setMessage(getString(R.string.benchmark_confirm, Benchmark.experimentLabel(this)))
                .setPositiveButton(R.string.btn_benchmark, (d, w) -> Benchmark.start(this))
                .setNegativeButton(android.R.string.cancel, null)
                .show());
        bench.addView(run);
    }

    /** Config keys that Compatibility Mode forces off. */
    static final String[] COMPAT_KEYS = {
            "gpu_pixel_shader_contraction",
            "vulkan_dynamic_rendering",
            "vulkan_compute_presentation",
            "gpu_direct_resolve_to_texture",
            "gpu_direct_resolve_texture_only",
            "gpu_spirv_implicit_lod_bias",
            "gpu_spirv_specialize_texture_state",
            "vulkan_shared_memory_device_address",
            "gpu_spirv_ieee_multiply",
            "gpu_spirv_specialize_output_state",
            "gpu_direct_resolve_depth_to_texture",
            "gpu_spirv_specialize_vfetch_endian",
            "gpu_spirv_specialize_vertex_index_endian",
            "gpu_direct_resolve_from_gamma",
            "gpu_skip_overwritten_depth_transfers",
            "gpu_spirv_forward_jumps_without_loop",
            "gpu_skip_overwritten_color_transfers",
            "gpu_skip_unread_resolves",
            "gpu_skip_overwritten_resolves",
            "gpu_skip_overwritten_color_transfers_any_draw",
            "gpu_2_10_10_10_render_target_native",
            "gpu_redirect_msaa_depth_clears",
            "gpu_redirect_msaa_stencil_clears",
            "gpu_skip_invisible_draws",
            "gpu_sticky_render_targets",
            "gpu_color_clear_through_depth",
            "gpu_redirect_msaa_color_clears",
            "gpu_skip_redundant_resolve_clears",
    };

    /** Turns every Compatibility Mode key on or off together. */
    private void applyCompatibilityMode(boolean on) {
        // Turning the mode on writes false for every key, and turning it off removes each key, so
        // those settings go back to defaults before the fast-path defaults are applied again.
        for (String key : COMPAT_KEYS) {
            if (on) setConfig(key, "false");
            else removeConfig(key);
        }
        if (!on) {
            // Restore the fast-path defaults; Mali keeps dynamic rendering off.
            Edition.applyFastPathDefaults(this);
            if (Edition.isMali(this)) setConfig("vulkan_dynamic_rendering", "false");
        }
        // Posting the rebuild lets the switch listener or dialog callback that called this finish
        // before content.removeAllViews drops the views they belong to.
        ui.post(() -> selectTab(currentTab));
    }

    /**
     * A failed removal is only written to CrashLog under 'config-remove', with no dialog, unlike
     * setConfig, which also shows the error.
     */
    private void removeConfig(String key) {
        try {
            ConfigToml.remove(this, key);
        } catch (Exception e) {
            CrashLog.write(this, "config-remove", e);
        }
    }

    /**
     * Custom Vulkan driver picker; only offered on Adreno GPUs.
     */
    private void buildDriverCard() {
        // The card with the renderer name is always added; when GpuInfo.isAdreno is false it ends
        // after a short note and no driver rows are built.
        LinearLayout card = addCard(R.string.card_driver);
        card.addView(UiKit.body(this, getString(R.string.gpu_label, GpuInfo.renderer(this))));
        if (!GpuInfo.isAdreno(this)) {
            card.addView(body(R.string.driver_non_adreno), topMargin(6));
            return;
        }
        card.addView(body(R.string.driver_intro), topMargin(6));

        List<DriverManager.Driver> drivers = DriverManager.installed(this);
        String selected = DriverManager.selectedId(this);
        // labels has one more slot than drivers: slot 0 is the system driver and slot i+1 holds
        // drivers[i], so choice - 1 maps a row back to its driver.
        String[] labels = new String[drivers.size() + 1];
        labels[0] = getString(R.string.driver_system);
        // The system driver is marked active unless an installed driver matches the selection.
        int activeIndex = 0;
        for (int i = 0; i < drivers.size(); i++) {
            labels[i + 1] = drivers.get(i).name + " " + drivers.get(i).version;
            // If several installed drivers share the selected id, the last of them is marked
            // active.
            if (drivers.get(i).id.equals(selected)) activeIndex = i + 1;
        }
        for (int i = 0; i < labels.length; i++) {
            final int choice = i;
            boolean active = i == activeIndex;
            TextView row = UiKit.secondaryButton(this,
                    (active ? "\u25cf  " : "\u25cb  ") + labels[i]);
            row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            row.setTextColor(active ? 0xFFF2C14E : 0xFFF4EBD8);
            row.setOnClickListener(v -> {
                // Row 0 passes null to select the system driver; the tab is rebuilt afterwards so
                // the circles move to the new choice.
                DriverManager.select(this, choice == 0 ? null : drivers.get(choice - 1).id);
                selectTab(TAB_VIDEO);
            });
            // Long press offers to remove an installed driver.
            row.setOnLongClickListener(v -> {
                // Returning false for the system row leaves the long press unhandled, since that
                // row has nothing to remove.
                if (choice == 0) return false;
                DriverManager.Driver d = drivers.get(choice - 1);
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.driver_remove_title, d.name))
                        .setMessage(d.description)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.remove, (dialog, which) -> {
                            DriverManager.remove(this, d);
                            selectTab(TAB_VIDEO);
                        }).show();
                return true;
            });
            card.addView(row);
        }
        // The installed file comes back through onActivityResult as REQ_DRIVER, where it is
        // installed and selected.
        TextView install = button(R.string.driver_install);
        install.setOnClickListener(v -> pick(REQ_DRIVER));
        card.addView(install);
        card.addView(body(R.string.driver_hint), topMargin(6));
    }

    /**
     * Catches any Throwable, logs it under 'config-set' and shows its message, so a failed write
     * never escapes into the listener that called it.
     */
    private void setConfig(String key, String value) {
        try {
            ConfigToml.set(this, key, value);
        } catch (Throwable e) {
            CrashLog.write(this, "config-set", e);
            showError(e);
        }
    }

    /**
     * Cards for the full settings screen, the config file, Compatibility Mode, save backup and
     * restore, logs and removing the game data.
     */
    private void buildAdvancedTab() {
        LinearLayout settings = addCard(R.string.card_all_settings);
        settings.addView(body(R.string.all_settings_text));
        TextView more = button(R.string.open_all_settings);
        more.setOnClickListener(v -> startActivity(new Intent(this, AllSettingsActivity.class)));
        settings.addView(more);

        LinearLayout editor = addCard(R.string.card_config_file);
        editor.addView(body(R.string.config_file_text));
        TextView text = button(R.string.text_editor);
        text.setOnClickListener(v -> startActivity(new Intent(this, SettingsEditorActivity.class)));
        editor.addView(text);
        TextView importSettings = button(R.string.import_settings);
        importSettings.setOnClickListener(v -> pick(REQ_SETTINGS));
        editor.addView(importSettings);

        // Turning Compatibility Mode on asks for confirmation first; turning it off applies at once.
        LinearLayout compat = addCard(R.string.card_compat);
        Switch compatSwitch = UiKit.switchRow(this, getString(R.string.compat_mode),
                Edition.isCompatibilityMode(this));
        // Cancel and back both uncheck the switch, because on is only applied after the dialog is
        // confirmed. That uncheck finds the mode still off, so it leaves the config alone.
        compatSwitch.setOnCheckedChangeListener((button, on) -> {
            if (!on) {
                if (Edition.isCompatibilityMode(this)) applyCompatibilityMode(false);
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle(R.string.compat_confirm_title)
                    .setMessage(R.string.compat_confirm_text)
                    .setPositiveButton(R.string.compat_confirm_yes,
                            (dialog, which) -> applyCompatibilityMode(true))
                    .setNegativeButton(android.R.string.cancel,
                            (dialog, which) -> button.setChecked(false))
                    .setOnCancelListener(dialog -> button.setChecked(false))
                    .show();
        });
        compat.addView(compatSwitch);
        compat.addView(body(R.string.compat_mode_text));
        compat.addView(body(R.string.compat_text), topMargin(10));
        // vulkan_dynamic_rendering is also one of COMPAT_KEYS, so turning Compatibility Mode on
        // writes it false and the rebuilt tab shows this switch off.
        Switch dynamic = UiKit.switchRow(this, getString(R.string.compat_dynamic_rendering),
                ConfigToml.getBool(this, "vulkan_dynamic_rendering", true));
        dynamic.setOnCheckedChangeListener((buttonView, enabled) ->
                setConfig("vulkan_dynamic_rendering", enabled ? "true" : "false"));
        compat.addView(dynamic, topMargin(6));
        Switch asyncShaders = UiKit.switchRow(this, getString(R.string.compat_async_shaders),
                ConfigToml.getBool(this, "async_shader_compilation", true));
        asyncShaders.setOnCheckedChangeListener((buttonView, enabled) ->
                setConfig("async_shader_compilation", enabled ? "true" : "false"));
        compat.addView(asyncShaders);

        LinearLayout saves = addCard(R.string.card_saves);
        saves.addView(body(R.string.saves_text));
        TextView backup = button(R.string.saves_backup);
        backup.setOnClickListener(v -> {
            // ACTION_CREATE_DOCUMENT lets the user pick where the zip goes, and the suggested name
            // carries today's date as yyyy-MM-dd, formatted with the ROOT locale; the chosen Uri
            // returns as REQ_BACKUP.
            Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            create.addCategory(Intent.CATEGORY_OPENABLE);
            create.setType("application/zip");
            create.putExtra(Intent.EXTRA_TITLE, "sot_saves_"
                    + new java.text.SimpleDateFormat("yyyy-MM-dd",
                    java.util.Locale.ROOT).format(new java.util.Date()) + ".zip");
            startActivityForResult(create, REQ_BACKUP);
        });
        saves.addView(backup);
        TextView restore = button(R.string.saves_restore);
        restore.setOnClickListener(v -> pick(REQ_RESTORE));
        saves.addView(restore);

        LinearLayout debug = addCard(R.string.card_logs);
        debug.addView(UiKit.body(this, getString(R.string.logs_text_pkg, getPackageName())));
        debug.addView(body(R.string.perf_report_text), topMargin(8));
        TextView perf = button(R.string.perf_report_share);
        // Shares the text from PerfReport.build as plain text through a chooser.
        perf.setOnClickListener(v -> {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, PerfReport.build(this));
            startActivity(Intent.createChooser(share, getString(R.string.perf_report_share)));
        });
        debug.addView(perf);
        TextView export = button(R.string.export_logs);
        export.setOnClickListener(v -> {
            // The button is disabled while the zip is built on a separate thread, and re-enabled
            // on the main thread whether or not the build worked.
            export.setEnabled(false);
            new Thread(() -> {
                File zip;
                try {
                    zip = LogExport.build(this);
                } catch (Exception e) {
                    CrashLog.write(this, "log-export", e);
                    zip = null;
                }
                // Copied into a final local so the posted lambda can capture it; zip itself is
                // assigned in two places and cannot be captured.
                File file = zip;
                ui.post(() -> {
                    export.setEnabled(true);
                    if (file == null) {
                        Toast.makeText(this, R.string.export_logs_failed, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The zip is handed over as a content Uri from LogShareProvider instead of a
                    // file path, with the summary text sent beside it.
                    Uri uri = LogShareProvider.uriFor(this, file);
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("application/zip");
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    share.putExtra(Intent.EXTRA_TEXT, LogExport.summary(this));
                    // The clip data carries the read grant to the app the user picks.
                    share.setClipData(android.content.ClipData.newRawUri(file.getName(), uri));
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(share, getString(R.string.export_logs)));
                });
            }, "log-export").start();
        });
        debug.addView(export, topMargin(8));

        LinearLayout data = addCard(R.string.card_data);
        TextView remove = button(R.string.remove_game);
        remove.setEnabled(GameImporter.isImported(this));
        remove.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(R.string.remove_game_title)
                .setMessage(R.string.remove_game_msg)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.remove, (dialog, which) -> {
                    // Removal runs on the main thread: the game folder is deleted, art is prepared
                    // again without the game data, and then the art, state and tab are refreshed.
                    GameImporter.deleteRecursive(GameImporter.gameDir(this));
                    GameArt.prepare(this);
                    loadArt(); refreshArtAndState(); selectTab(TAB_ADVANCED);
                }).show());
        data.addView(remove);
    }

    /**
     * The language segment marks the code equal to L10n.get; a stored value that matches none of
     * the codes leaves System, index 0, selected.
     */
    private void buildAboutTab() {
        LinearLayout lang = addCard(R.string.card_language);
        String current = L10n.get(this);
        String[] codes = { L10n.SYSTEM, L10n.ENGLISH, L10n.PORTUGUESE, L10n.SPANISH };
        int choice = 0;
        for (int i = 0; i < codes.length; i++) if (codes[i].equals(current)) choice = i;
        lang.addView(UiKit.segmented(this, new String[] {
                getString(R.string.lang_system), getString(R.string.lang_en),
                getString(R.string.lang_pt), getString(R.string.lang_es) }, choice, c -> {
            // Only a different code is applied, and currentTab is set to About first so any later
            // rebuild or saved state comes back to this tab.
            if (!codes[c].equals(L10n.get(this))) {
                currentTab = TAB_ABOUT;
                L10n.set(this, codes[c]);
            }
        }));

        LinearLayout about = addCard(R.string.card_about_port);
        about.addView(body(R.string.about_text));
        LinearLayout credits = addCard(R.string.card_credits);
        credits.addView(body(R.string.credits_text));
        // The version shows '?' when the package lookup throws.
        String version = "?";
        try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Throwable ignored) {}
        // The version line goes into the about card, not the credits card added after it, so it
        // sits under the about text.
        about.addView(UiKit.body(this, getString(R.string.app_version, version)), topMargin(8));
    }

    /**
     * Returns full-width, content-height params with the given dp top margin, used to space rows
     * inside a card.
     */
    private LinearLayout.LayoutParams topMargin(int dp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = UiKit.dp(this, dp);
        return params;
    }

    /**
     * Callback that takes the integer value of a slider.
     */
    private interface IntSetter { void set(int value); }

    /**
     * Only changes made by the user reach the setter, so setting the progress in code writes
     * nothing.
     */
    private SeekBar slider(int min, int max, int initial, IntSetter setter) {
        SeekBar bar = UiKit.slider(this, min, max, initial);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                if (fromUser) setter.set(progress);
            }
            @Override public void onStartTrackingTouch(SeekBar seek) {}
            @Override public void onStopTrackingTouch(SeekBar seek) {}
        });
        return bar;
    }

    /**
     * Game import picks a whole folder with ACTION_OPEN_DOCUMENT_TREE; every other request opens a
     * single file of any type.
     */
    private void pick(int requestCode) {
        if (requestCode == REQ_PACKAGE) {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), requestCode);
            return;
        }
        Intent chooser = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        chooser.addCategory(Intent.CATEGORY_OPENABLE);
        chooser.setType("*/*");
        startActivityForResult(chooser, requestCode);
    }

    /**
     * Drops cancelled results and ones without a Uri, then dispatches on the request code.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (requestCode == REQ_PACKAGE) {
            // Home is shown before runImport so that its progress views exist when the first
            // status update arrives.
            selectTab(TAB_HOME);
            runImport(uri);
            return;
        }
        if (requestCode == REQ_DRIVER) {
            try {
                // Install and select run on the main thread; any failure is logged as
                // 'driver-install' and shown in an error dialog.
                DriverManager.Driver drv = DriverManager.install(this, uri);
                DriverManager.select(this, drv.id);
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.driver_installed, drv.name + " " + drv.version))
                        .setPositiveButton(R.string.ok, null).show();
                selectTab(TAB_VIDEO);
            } catch (Throwable error) {
                CrashLog.write(this, "driver-install", error);
                showError(error);
            }
            return;
        }
        if (requestCode == REQ_BACKUP || requestCode == REQ_RESTORE) {
            boolean backup = requestCode == REQ_BACKUP;
            // Backup and restore share one task run on the worker, which posts a done dialog or
            // the error back to the main thread.
            Runnable run = () -> worker.execute(() -> {
                try {
                    if (backup) SaveBackup.export(this, uri);
                    else SaveBackup.restore(this, uri);
                    ui.post(() -> new AlertDialog.Builder(this)
                            .setMessage(backup ? R.string.saves_backup_done : R.string.saves_restore_done)
                            .setPositiveButton(R.string.ok, null).show());
                } catch (Throwable error) {
                    CrashLog.write(this, backup ? "backup" : "restore", error);
                    ui.post(() -> showError(error));
                }
            });
            // A backup starts at once; a restore runs only after the user confirms the dialog.
            if (backup) { run.run(); return; }
            new AlertDialog.Builder(this)
                    .setTitle(R.string.saves_restore)
                    .setMessage(R.string.saves_restore_confirm)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.saves_restore, (d, w) -> run.run())
                    .show();
        } else if (requestCode == REQ_SETTINGS) {
            try {
                GameImporter.importSettings(this, uri);
                new AlertDialog.Builder(this).setMessage(R.string.settings_imported)
                        .setPositiveButton(R.string.ok, null).show();
                // The current tab is rebuilt so the imported values show.
                selectTab(currentTab);
            } catch (Throwable error) {
                CrashLog.write(this, "settings", error);
                showError(error);
            }
        }
    }

    /**
     * Sets busy and refreshes the UI on the main thread, then imports on the worker. Each progress
     * callback posts a status update, so 3 of 10 files shows the bar at 3/10 with the file name.
     * Success prepares and loads the art and shows the result message with the bar hidden; failure
     * logs and shows the error. Both paths clear busy before refreshing, so Play and the import
     * button work again.
     */
    private void runImport(Uri uri) {
        busy = true;
        refreshArtAndState();
        selectTab(TAB_HOME);
        setImportStatus(getString(R.string.reading_package), 0, 1, true);
        worker.execute(() -> {
            try {
                GameImporter.Result result = GameImporter.importFolder(this, uri,
                        (done, total, name) -> ui.post(() -> setImportStatus(
                                getString(R.string.extracting, done, total, name),
                                done, total, true)));
                GameArt.prepare(this);
                ui.post(() -> {
                    busy = false;
                    loadArt();
                    startAmbientAnimations();
                    refreshArtAndState();
                    selectTab(TAB_HOME);
                    setImportStatus(result.message, 1, 1, false);
                });
            } catch (Throwable error) {
                CrashLog.write(this, "import", error);
                ui.post(() -> {
                    busy = false;
                    refreshArtAndState();
                    selectTab(TAB_HOME);
                    showError(error);
                });
            }
        });
    }

    private void setImportStatus(String text, int progress, int max, boolean visible) {
        if (importStatus != null) importStatus.setText(text);
        if (importProgress != null) {
            importProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
            // Max is at least 1 so a total of zero still gives a valid bar: total 0 and progress 0
            // show an empty bar.
            importProgress.setMax(Math.max(max, 1));
            importProgress.setProgress(progress);
        }
    }

    /**
     * Shows the exception message, or its toString when the message is null.
     */
    private void showError(Throwable error) {
        new AlertDialog.Builder(this).setTitle(R.string.error_title)
                .setMessage(error.getMessage() != null ? error.getMessage() : error.toString())
                .setPositiveButton(R.string.ok, null).show();
    }

    @Override protected void onDestroy() {
        // shutdownNow interrupts the running worker task and drops queued ones; prepareArt's
        // posted step checks isDestroyed for work that already finished.
        worker.shutdownNow();
        super.onDestroy();
    }
}
