/*
 * Checks how GpuInfo takes the GPU name and family from the engine's game log. Helpers append
 * lines to that log in the engine's timestamped format, and the tests read back the renderer name,
 * Adreno and Mali flags, Mali Bifrost and the Adreno model number. A second test renames and
 * deletes the log to show that the last seen name is kept once the log no longer has it, until a
 * new device line replaces it.
 */
package com.elvodor.southpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class GpuInfoTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Appends a line to the game log, as the engine does. */
    static void log(Context c, String line) throws IOException {
        File log = LaunchReport.gameLog(c);
        // The log's folder may not exist yet, so it is created before the file is opened to
        // append.
        log.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(log, true)) {
            // Every line gets the same timestamp, level and gpu tag prefix, followed by the
            // message.
            w.write("[2025-01-01 12:00:00.000] [info] [gpu] " + line + "\n");
        }
    }

    static void device(Context c, String name) throws IOException {
        // Writes the device line shape, the name in single quotes then the Vulkan version, from
        // which the renderer name is taken.
        log(c, "Vulkan device '" + name + "' (Vulkan 1.3)");
    }

    @Test
    public void modelsAndFamilies() throws IOException {
        // With no device line yet the renderer is the gpu_unknown string and neither family is
        // reported.
        assertEquals(app.getString(R.string.gpu_unknown), GpuInfo.renderer(app));
        assertFalse(GpuInfo.isAdreno(app) || GpuInfo.isMali(app));

        device(app, "Adreno (TM) 740");
        assertEquals("Adreno (TM) 740", GpuInfo.renderer(app));
        assertTrue(GpuInfo.isAdreno(app));
        assertFalse(GpuInfo.isMali(app) || GpuInfo.isMaliBifrost(app));
        assertEquals(740, GpuInfo.adrenoModel(app));
        // A prefix before Adreno still gives the model number, 618 here.
        device(app, "Turnip Adreno (TM) 618");
        assertEquals(618, GpuInfo.adrenoModel(app));

        // These six Mali models must each report both Mali and Bifrost, and an Adreno model of 0.
        for (String g : new String[] { "G31", "G51", "G52", "G71", "G72", "G76" }) {
            device(app, "Mali-" + g + " MC2");
            assertTrue(g, GpuInfo.isMali(app) && GpuInfo.isMaliBifrost(app));
            assertFalse(GpuInfo.isAdreno(app));
            assertEquals(0, GpuInfo.adrenoModel(app));
        }
        // These Mali models, including one with a suffix after a hyphen, report Mali but not
        // Bifrost.
        for (String g : new String[] { "G57", "G77", "G710", "G715-Immortalis" }) {
            device(app, "Mali-" + g + " MC10");
            assertTrue(GpuInfo.isMali(app));
            assertFalse(g, GpuInfo.isMaliBifrost(app));
        }
        // A GPU of neither family sets no flag and an Adreno model of 0.
        device(app, "PowerVR Rogue GE8320");
        assertFalse(GpuInfo.isAdreno(app) || GpuInfo.isMali(app) || GpuInfo.isMaliBifrost(app));
        assertEquals(0, GpuInfo.adrenoModel(app));
    }

    @Test
    public void nameOutlivesLogRotation() throws IOException {
        device(app, "Mali-G52 MC2");
        log(app, "[fps] 30");
        assertEquals("Mali-G52 MC2", GpuInfo.renderer(app));

        // The next session rotates the log and has not reached its device line yet.
        File current = LaunchReport.gameLog(app);
        File rotated = new File(current.getParentFile(), "sot.1.log");
        // Moves the log aside as sot.1.log, so the new current log has no device line yet.
        assertTrue(current.renameTo(rotated));
        log(app, "Vulkan instance API version 1.3.0");
        assertEquals("Mali-G52 MC2", GpuInfo.renderer(app));
        assertTrue(GpuInfo.isMaliBifrost(app));
        // With both logs gone the name must still be known, so it is kept somewhere other than the
        // logs.
        assertTrue(rotated.delete() && current.delete());
        assertEquals("Mali-G52 MC2", GpuInfo.renderer(app));

        // A session on another GPU replaces the name.
        device(app, "Adreno (TM) 650");
        assertEquals(650, GpuInfo.adrenoModel(app));
    }
}
