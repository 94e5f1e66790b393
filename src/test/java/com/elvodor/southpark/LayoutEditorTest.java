/*
 * Checks the touch layout editor end to end: the launcher's Controls tab starts
 * LayoutEditorActivity by intent, a one-finger drag on its TouchOverlay moves button "a", Done
 * saves to ControlsConfig and finishes, and Restore default puts every element back. Positions are
 * fractions of the overlay on a 640x360dp landscape screen. The same intent reopens the editor
 * each round, so each round starts from what the previous one saved.
 */
package com.elvodor.southpark;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class LayoutEditorTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static LayoutEditorActivity open(Intent intent) {
        LayoutEditorActivity editor =
                Robolectric.buildActivity(LayoutEditorActivity.class, intent).setup().get();
        // Runs main-looper tasks due within the next 20 ms of Robolectric's clock, so the editor
        // is laid out and its overlay has a size before the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return editor;
    }

    /** Drags with one finger from a point to another, both as fractions of the overlay. */
    private static void drag(LayoutEditorActivity editor, float x0, float y0, float x1, float y1) {
        TouchOverlay overlay =
                GameSessionTest.find(editor.getWindow().getDecorView(), TouchOverlay.class, null);
        int w = overlay.getWidth(), h = overlay.getHeight();
        // The drag points are fractions times these sizes, so a zero size would send every touch
        // to the corner.
        assertTrue(w > h && h > 0);
        // Down, one move and up, all on pointer 0; the single move carries the button straight to
        // the drop point.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0 * w, y0 * h, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_MOVE, x1 * w, y1 * h, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, x1 * w, y1 * h, 0));
    }

    private static void click(LayoutEditorActivity editor, int text) {
        assertTrue(GameSessionTest.button(editor, text).performClick());
    }

    /**
     * Loads afresh from storage, so only what Done saved is seen; an unknown id fails with the id
     * as the message.
     */
    private ControlsConfig.Element saved(String id) {
        for (ControlsConfig.Element e : ControlsConfig.load(ctx).elements) {
            if (e.id.equals(id)) return e;
        }
        throw new AssertionError(id);
    }

    @Test
    public void draggedControlStaysWhereDroppedAndDefaultComesBack() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(GameSessionTest.button(launcher, R.string.tab_controls).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GameSessionTest.button(launcher, R.string.edit_layout).performClick());
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LayoutEditorActivity.class.getName(), intent.getComponent().getClassName());

        // Button A sits at (0.87, 0.85) by default.
        LayoutEditorActivity editor = open(intent);
        drag(editor, 0.87f, 0.85f, 0.30f, 0.50f);
        click(editor, R.string.done);
        // Done both saves and finishes the editor.
        assertTrue(editor.isFinishing());
        assertEquals(0.30f, saved("a").x, 1e-3f);
        assertEquals(0.50f, saved("a").y, 1e-3f);

        // Reopened, A is where it was dropped; flung past a corner it stops at the screen's edge.
        editor = open(intent);
        drag(editor, 0.30f, 0.50f, 1.5f, -0.5f);
        click(editor, R.string.done);
        ControlsConfig.Element a = saved("a");
        // y is a fraction of the height and the radius is in the same unit, so on the x axis the
        // radius is radius/aspect. With aspect 640/360 = 1.78 and a radius of 0.1, a fling past
        // the top-right corner stops at x = 1 - 0.056 = 0.944, y = 0.1.
        float aspect = 640f / 360f;
        assertEquals(1f - a.radius / aspect, a.x, 1e-3f);
        assertEquals(a.radius, a.y, 1e-3f);

        editor = open(intent);
        click(editor, R.string.restore_default);
        click(editor, R.string.done);
        for (ControlsConfig.Element e : ControlsConfig.load(ctx).elements) {
            // A delta of 0 demands the exact default back, not a near one.
            assertEquals(e.id, e.defaultX, e.x, 0f);
            assertEquals(e.id, e.defaultY, e.y, 0f);
        }
    }
}
