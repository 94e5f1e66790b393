/*
 * Exercises each launcher tab through its visible texts and checks what each control stores:
 * ControlsConfig, PowerSettings, Quality, DriverManager's choice and raw config keys read with
 * ConfigToml.get. GPU names are set with GpuInfoTest.device before the launcher starts, or before
 * the Video tab is rebuilt by leaving and reopening it, because the tab's choices follow the GPU
 * it sees. Each test builds one activity with start, then clicks by string resource or literal
 * label, idling the main looper after each click so posted work has run before the checks.
 */
package com.elvodor.southpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTabsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Kept so gpuWarningUnderPlay can pause and resume the same activity.
     */
    private ActivityController<LauncherActivity> controller;
    private LauncherActivity activity;

    private void start() {
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        activity = controller.get();
        // setup has already run the lifecycle; this idle also runs what the launcher posted while
        // starting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Breadth-first walk: the list is its own queue and grows while it is read by index, so each
     * child is appended after its parent and every view in the tree is listed once.
     */
    private List<View> views() {
        List<View> out = new ArrayList<>();
        out.add(activity.getWindow().getDecorView());
        for (int i = 0; i < out.size(); i++) {
            if (out.get(i) instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) out.get(i);
                for (int j = 0; j < g.getChildCount(); j++) out.add(g.getChildAt(j));
            }
        }
        return out;
    }

    /**
     * Exact, whole-string match on the first view in breadth-first order; labels with a bullet
     * prefix have to be given in full.
     */
    private TextView find(String text) {
        for (View v : views()) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        }
        return null;
    }

    private TextView find(int text) { return find(activity.getString(text)); }

    private void click(String text) {
        TextView view = find(text);
        assertNotNull(text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int text) { click(activity.getString(text)); }

    /**
     * Returns null when the key is absent, which several tests check on purpose.
     */
    private String config(String key) { return ConfigToml.get(app, key); }

    @Test
    public void everyTabRenders() {
        start();
        // Each pair is a tab label and a card title shown on that tab; Home comes last so the
        // About check at the end has a tab switched away from it.
        int[][] tabs = { { R.string.tab_controls, R.string.card_touch }, { R.string.tab_video, R.string.card_image },
                { R.string.tab_advanced, R.string.card_compat }, { R.string.tab_about, R.string.card_language },
                { R.string.tab_home, R.string.card_copy } };
        for (int[] tab : tabs) {
            click(tab[0]);
            // The chosen tab marks its own label selected.
            assertTrue(find(tab[0]).isSelected());
            assertNotNull(activity.getString(tab[1]), find(tab[1]));
        }
        assertFalse(find(R.string.tab_about).isSelected());
    }

    @Test
    public void controlsTabSaves() {
        start();
        click(R.string.tab_controls);
        click(R.string.mode_never);
        // The two modes act as a single choice: picking Never unselects Auto.
        assertTrue(find(R.string.mode_never).isSelected());
        assertFalse(find(R.string.mode_auto).isSelected());
        click(R.string.haptics);
        // The first slider is the opacity; a d-pad press moves it as the user would.
        SeekBar opacity = null;
        // The first SeekBar in breadth-first order, which the comment above takes as the opacity
        // slider.
        for (View v : views()) if (opacity == null && v instanceof SeekBar) opacity = (SeekBar) v;
        opacity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Only checks that the key press moved the slider off 55, not by how much.
        assertNotEquals(55, opacity.getProgress());
        ControlsConfig cfg = ControlsConfig.load(app);
        assertEquals(ControlsConfig.MODE_NEVER, cfg.mode);
        assertFalse(cfg.haptics);
        // Stored without any save step, as the slider's 0 to 100 progress divided by 100; e.g. 60
        // is stored as 0.6.
        assertEquals(opacity.getProgress() / 100f, cfg.opacity, 1e-4f);
    }

    @Test
    public void videoTabSaves() throws Exception {
        // A hand-set value that no preset has makes the quality custom.
        ConfigToml.set(app, "sot_msaa", "2");
        start();
        click(R.string.tab_video);
        click(R.string.output_486);
        click(R.string.cap60);
        click(R.string.mute);
        // Each click has been stored by the time the next line runs; nothing else saves.
        PowerSettings power = PowerSettings.load(app);
        assertEquals(PowerSettings.RES_486, power.resolution);
        assertTrue(power.cap60Hz);
        assertEquals("true", config("audio_mute"));

        int[] presets = { R.string.quality_low, R.string.quality_medium, R.string.quality_high };
        // The hand-set sot_msaa of 2 fits no preset, so no preset is selected and the custom hint
        // shows.
        for (int preset : presets) assertFalse(find(preset).isSelected());
        assertNotNull(find(R.string.quality_custom_hint));
        // Picking a preset replaces the custom state: Quality.current reads MEDIUM back and the
        // ordinary hint returns.
        click(R.string.quality_medium);
        assertEquals(Quality.MEDIUM, Quality.current(app));
        assertTrue(find(R.string.quality_medium).isSelected());
        assertNotNull(find(R.string.quality_hint));
    }

    @Test
    public void internalResolutionAndTextures() throws Exception {
        GpuInfoTest.device(app, "Adreno (TM) 740");
        start();
        click(R.string.tab_video);
        // 2x is stored as resolution_scale and clears draw_resolution_percent; 0.75x does the
        // reverse, storing 75; 1x clears both, so two absent keys mean 1x.
        click("2x");
        assertEquals("2", config("resolution_scale"));
        assertNull(config("draw_resolution_percent"));
        click("0.75x");
        assertNull(config("resolution_scale"));
        assertEquals("75", config("draw_resolution_percent"));
        click("1x");
        assertNull(config("draw_resolution_percent"));

        // Three texture choices over one key: light writes "true", full writes "false", and the
        // auto choice removes the key.
        click(R.string.textures_light);
        assertEquals("true", config("gpu_texture_half_resolution"));
        click(R.string.textures_full);
        assertEquals("false", config("gpu_texture_half_resolution"));
        click(R.string.textures_auto_full);
        assertNull(config("gpu_texture_half_resolution"));

        // Off Adreno there is no 2x, so a stored scale of 2 leaves the three choices unselected.
        ConfigToml.set(app, "resolution_scale", "2");
        GpuInfoTest.device(app, "Mali-G710 MC10");
        // Going to Home and back rebuilds the Video tab, so it reads the newly set GPU.
        click(R.string.tab_home);
        click(R.string.tab_video);
        assertNull(find("2x"));
        // A stored scale of 2 matches none of the three labels still shown, so none is selected.
        for (String choice : new String[] { "0.50x", "0.75x", "1x" }) assertFalse(find(choice).isSelected());
    }

    @Test
    public void advancedSwitchesWriteConfig() {
        start();
        click(R.string.tab_advanced);
        click(R.string.compat_dynamic_rendering);
        click(R.string.compat_async_shaders);
        assertEquals("false", config("vulkan_dynamic_rendering"));
        assertEquals("false", config("async_shader_compilation"));
        click(R.string.compat_async_shaders);
        assertEquals("true", config("async_shader_compilation"));
    }

    @Test
    public void driverCardFollowsTheGpu() throws Exception {
        GpuInfoTest.device(app, "Adreno (TM) 740");
        // A driver folder as the launcher lists it: the library file and a meta.json whose name
        // and driverVersion make the label "Turnip 24.1"; the folder name is the id DriverManager
        // stores.
        File dir = new File(app.getFilesDir(), "gpu_drivers/turnip_24");
        assertTrue(dir.mkdirs() && new File(dir, "libvulkan_freedreno.so").createNewFile());
        try (FileWriter w = new FileWriter(new File(dir, "meta.json"))) {
            w.write("{\"name\":\"Turnip\",\"driverVersion\":\"24.1\",\"libraryName\":\"libvulkan_freedreno.so\"}");
        }
        start();
        click(R.string.tab_video);
        // A filled circle marks the selected driver and an empty one the others; the system driver
        // is selected before any choice is made.
        assertNotNull(find("\u25cf  " + activity.getString(R.string.driver_system)));
        click("\u25cb  Turnip 24.1");
        assertEquals("turnip_24", DriverManager.selectedId(app));
        assertNotNull(find("\u25cf  Turnip 24.1"));
        assertNull(find(R.string.driver_non_adreno));

        GpuInfoTest.device(app, "PowerVR Rogue GE8320");
        click(R.string.tab_home);
        click(R.string.tab_video);
        // On this GPU the card shows a notice in place of the driver list, and the install button
        // is gone too.
        assertNotNull(find(R.string.driver_non_adreno));
        assertNull(find("\u25cf  Turnip 24.1"));
        assertNull(find(R.string.driver_install));
    }

    /**
     * The build's Mali flag is a resource with no qualified variant, so Robolectric cannot flip
     * it; this covers the Snapdragon build, where the Mali-on-Adreno warning cannot arise.
     */
    @Test
    public void gpuWarningUnderPlay() throws Exception {
        start();
        String hint = activity.getString(R.string.hint_import);
        assertNotNull(find(hint));
        String[][] cases = { { "PowerVR Rogue GE8320", activity.getString(R.string.warn_powervr) },
                { "Mali-G57 MC2", activity.getString(R.string.warn_edition_snapdragon_on_mali) },
                { "Adreno (TM) 740", null } };
        // Each case sets a GPU name and the warning expected for it, appended to the import hint
        // after a blank line; null means the hint alone.
        for (String[] c : cases) {
            GpuInfoTest.device(app, c[0]);
            // Pausing and resuming is what makes the launcher look at the GPU again; idle then
            // runs what it posted.
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(c[0], find(c[1] == null ? hint : hint + "\n\n" + c[1]));
        }
    }
}
