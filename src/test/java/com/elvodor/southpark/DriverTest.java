/*
 * Drives the Video tab of the launcher through installing a custom Vulkan driver from a zip, with
 * two refused zips first, then selecting it and removing it with a long click. The zip helper
 * writes an optional meta.json and one library under lib/; the pick helper clicks the install
 * button, answers the document picker that opens with the zip's uri and lets the main looper run.
 * Results are read back from the message shown and from DriverManager's installed and selected
 * state.
 */
package com.elvodor.southpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Job 9: a custom Vulkan driver is installed from a zip, selected, and removed again. */
@RunWith(RobolectricTestRunner.class)
public class DriverTest extends LauncherUi {

    /**
     * Overwrites the same driver.zip in dir on every call; a null meta leaves meta.json out.
     */
    private static Uri zip(File dir, String meta, String lib) throws Exception {
        File zip = new File(dir, "driver.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            if (meta != null) {
                out.putNextEntry(new ZipEntry("meta.json"));
                out.write(meta.getBytes(StandardCharsets.UTF_8));
            }
            out.putNextEntry(new ZipEntry("lib/" + lib));
            // Four bytes starting 0x7f E L F; the test only checks that the library file lands in
            // the driver's folder.
            out.write(new byte[] {0x7f, 'E', 'L', 'F'});
        }
        return Uri.fromFile(zip);
    }

    private static void pick(LauncherActivity a, Uri uri) {
        click(a, R.string.driver_install);
        // The install button must start an ACTION_OPEN_DOCUMENT request; the result is answered on
        // that same intent.
        Intent request = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    @Test
    public void installSelectAndRemove() throws Exception {
        LauncherActivity a = start();
        // Gives the game log an Adreno device line, the form from which GpuInfo reads the GPU
        // name.
        write(LaunchReport.gameLog(a), "[i] Vulkan device 'Adreno (TM) 740'\n");
        click(a, R.string.tab_video);

        pick(a, zip(a.getCacheDir(), null, "libvulkan_freedreno.so"));
        // No meta.json in the zip.
        assertEquals(a.getString(R.string.err_driver_no_meta), message());
        pick(a, zip(a.getCacheDir(), "{\"name\":\"Turnip\",\"driverVersion\":\"25.1\","
                + "\"libraryName\":\"libvulkan_other.so\"}", "libvulkan_freedreno.so"));
        // meta.json names a library the zip does not hold; the error quotes that name, and neither
        // refusal installs anything.
        assertEquals(a.getString(R.string.err_driver_no_lib, "libvulkan_other.so"), message());
        assertTrue(DriverManager.installed(a).isEmpty());

        pick(a, zip(a.getCacheDir(), "{\"name\":\"Turnip\",\"driverVersion\":\"25.1\","
                + "\"libraryName\":\"libvulkan_freedreno.so\"}", "libvulkan_freedreno.so"));
        // The success message joins name and driverVersion with a space, giving Turnip 25.1.
        assertEquals(a.getString(R.string.driver_installed, "Turnip 25.1"), message());
        DriverManager.Driver selected = DriverManager.selected(a);
        assertNotNull(selected);
        assertTrue(new File(selected.dir, "libvulkan_freedreno.so").isFile());

        // The filled circle and two spaces mark the selected row in the driver list.
        TextView row = find(a.getWindow().getDecorView(), TextView.class, "\u25cf  Turnip 25.1");
        assertNotNull(row);
        assertTrue(row.performLongClick());
        idle();
        // Confirming the dialog that the long click opened removes the driver; selection falls
        // back to the system driver, whose row now carries the mark.
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(DriverManager.selected(a));
        assertTrue(DriverManager.installed(a).isEmpty());
        assertNotNull(find(a.getWindow().getDecorView(), TextView.class,
                "\u25cf  " + a.getString(R.string.driver_system)));
    }
}
