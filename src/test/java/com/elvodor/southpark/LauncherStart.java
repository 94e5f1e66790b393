/*
 * Renders the launcher on the host to show how it looks: it builds LauncherActivity under a
 * landscape 1280x720dp xhdpi configuration with native graphics, gives background work about two
 * seconds to post results, then lays the decor view out at 2560x1440 pixels. It prints the visible
 * texts with their disabled or dimmed state and draws the same view into a PNG file.
 */
package com.elvodor.southpark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The launcher's start on the host: Robolectric stands in for the phone. It starts
 * LauncherActivity, lets it settle, prints the texts on the screen and writes a screenshot to
 * target/launcher.png. Not part of the test run; README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-xhdpi")
public class LauncherStart {
    @Test
    public void start() throws Exception {
        ActivityController<LauncherActivity> controller =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        // Twenty 100 ms sleeps, each followed by idling the main looper, so results posted from
        // worker threads are run.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        View root = controller.get().getWindow().getDecorView();
        // At xhdpi (2x) the 1280x720dp screen is 2560x1440 pixels; measure and layout are called
        // by hand so the drawn view has that size.
        root.measure(View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1440, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 2560, 1440);
        printTexts(root);
        Bitmap shot = Bitmap.createBitmap(2560, 1440, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // Resolved against the working directory; FileOutputStream throws if the target folder
        // does not exist.
        File out = new File("target/launcher.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Returning here also skips the children, so nothing under a hidden or gone view is
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                // Texts with alpha below 1 are marked dimmed, and disabled ones are marked too, so
                // the print shows state as well as text.
                System.out.println((view.isEnabled() ? "" : "(disabled) ")
                        + (view.getAlpha() < 1f ? "(dimmed) " : "") + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
