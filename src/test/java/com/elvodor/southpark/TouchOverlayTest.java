package com.elvodor.southpark;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class TouchOverlayTest {
    /**
     * ControlsConfig load and save and the InputManager shadow all use this application context,
     * so settings saved here reach the next started activity.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private TouchOverlay overlay;

    @Before
    public void reset() {
        // EngineStandIn keeps static state; clearing it gives each test zero pad bits, axes and
        // look deltas.
        EngineStandIn.reset();
        // Holds back Choreographer frame callbacks, so they run only when a test advances time.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Each call starts a new activity; the result must be stored in overlay before at() is used.
     */
    private TouchOverlay start() {
        GameActivity game = GameSessionTest.startGame(new Intent(ctx, GameActivity.class));
        return GameSessionTest.find(game.getWindow().getDecorView(), TouchOverlay.class, null);
    }

    /** Where a default control's centre lies, plus an offset in pixels. */
    private float[] at(String id, float dx, float dy) {
        // Element x and y are fractions of the overlay size: x 0.9 on a 1000 px wide overlay with
        // dx -250 gives 650.
        for (ControlsConfig.Element e : ControlsConfig.defaultElements()) {
            if (e.id.equals(id)) {
                return new float[] {e.x * overlay.getWidth() + dx, e.y * overlay.getHeight() + dy};
            }
        }
        // An id missing from the default layout fails the test, with the id as the message.
        throw new AssertionError(id);
    }

    /** One touch event; fingers are pointer ids 0, 1, ... at the given points. */
    private void touch(int action, float[]... fingers) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
        for (int i = 0; i < fingers.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // A pointer's id is its argument position, so every event in a gesture must list the
            // fingers in the same order.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = fingers[i][0];
            coords[i].y = fingers[i][1];
        }
        // The event goes to the overlay directly, with down and event time 0, precision 1 and the
        // touchscreen source.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, fingers.length, props, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private static int second(int action) {
        // Sets pointer index 1 in the action: ACTION_POINTER_DOWN (5) becomes 5 | 1 << 8 = 0x105.
        return action | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }

    private static int third(int action) {
        // Pointer index 2, so ACTION_POINTER_UP (6) becomes 0x206.
        return action | 2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }

    @Test
    public void fingersDriveVirtualPadAndLookAround() {
        overlay = start();
        // A visible overlay reports the virtual pad as connected.
        assertTrue(EngineStandIn.padConnected);
        float[] a = at("a", 0, 0), stick = at("stick", 20, 0);
        touch(MotionEvent.ACTION_DOWN, a);
        assertEquals(NativeBridge.A, EngineStandIn.padBits);
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY,
                shadowOf(overlay).lastHapticFeedbackPerformed());
        touch(second(MotionEvent.ACTION_POINTER_DOWN), a, stick);
        float[] rt = at("rt", 0, 0);
        touch(third(MotionEvent.ACTION_POINTER_DOWN), a, stick, rt);
        // The stick finger moves from 20 px right of centre to 500 px straight up, so lx reads 0
        // and ly reads -1.
        touch(MotionEvent.ACTION_MOVE, a, stick = at("stick", 0, -500), rt);
        assertEquals(NativeBridge.A, EngineStandIn.padBits);
        // Axis order is lx, ly, rx, ry, lt, rt; rt is 1 from the third finger.
        assertArrayEquals(new float[] {0, -1, 0, 0, 0, 1}, EngineStandIn.padAxes, 1e-4f);
        // Each up event still lists the finger that is lifting, and fingers lift in reverse order.
        touch(third(MotionEvent.ACTION_POINTER_UP), a, stick, rt);
        touch(second(MotionEvent.ACTION_POINTER_UP), a, stick);
        touch(MotionEvent.ACTION_UP, a);
        assertEquals(0, EngineStandIn.padBits);
        assertArrayEquals(new float[6], EngineStandIn.padAxes, 0);

        // Without the right stick a drag on free space looks around; the d-pad takes diagonals.
        touch(MotionEvent.ACTION_DOWN, at("a", -250, 0));
        // A drag of +20, -10 px gives a look delta of exactly 20, -10.
        touch(MotionEvent.ACTION_MOVE, at("a", -230, -10));
        assertEquals(20, EngineStandIn.lookX, 1e-3);
        assertEquals(-10, EngineStandIn.lookY, 1e-3);
        touch(MotionEvent.ACTION_CANCEL, at("a", -230, -10));
        // A touch 20 px right and 20 px up of the d-pad centre sets both UP and RIGHT.
        touch(MotionEvent.ACTION_DOWN, at("dpad", 20, -20));
        assertEquals(NativeBridge.DPAD_UP | NativeBridge.DPAD_RIGHT, EngineStandIn.padBits);
        touch(MotionEvent.ACTION_UP, at("dpad", 20, -20));
        touch(MotionEvent.ACTION_DOWN, at("settings", 0, 0));
        assertEquals(NativeBridge.OVERLAY_SETTINGS, (int) EngineStandIn.overlayKeys.get(0));

        // With the right stick on, the same drag moves it and no longer looks around.
        ControlsConfig cfg = ControlsConfig.load(ctx);
        cfg.rightStick = true;
        cfg.save(ctx);
        // The new activity reads the saved config with the right stick on.
        overlay = start();
        touch(MotionEvent.ACTION_DOWN, at("rstick", 10, 0));
        touch(second(MotionEvent.ACTION_POINTER_DOWN), at("rstick", 10, 0), at("a", -250, 0));
        touch(MotionEvent.ACTION_MOVE, at("rstick", 10, 0), at("a", -200, 0));
        assertTrue(EngineStandIn.padAxes[2] > 0);
        // lookX still holds the 20 from the first drag, so the 50 px drag here added no look.
        assertEquals(20, EngineStandIn.lookX, 1e-3);
    }

    @Test
    public void autoModeHidesWhileGamepadConnected() {
        overlay = start();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // A device with gamepad and joystick sources and X and Y axes.
        InputDevice pad = InputDeviceBuilder.newBuilder().setId(7).setName("pad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                .build();
        // The system adds the device, then tells the registered listener.
        shadowOf(ctx.getSystemService(InputManager.class)).addInputDevice(pad);
        // The test calls the listener itself after adding the device.
        overlay.onInputDeviceAdded(7);
        assertEquals(View.GONE, overlay.getVisibility());
        // Hiding the overlay also disconnects the virtual pad.
        assertFalse(EngineStandIn.padConnected);
        shadowOf(ctx.getSystemService(InputManager.class)).removeInputDevice(7);
        overlay.onInputDeviceRemoved(7);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(EngineStandIn.padConnected);

        // Never mode keeps it hidden even without a pad.
        ControlsConfig cfg = ControlsConfig.load(ctx);
        cfg.mode = ControlsConfig.MODE_NEVER;
        cfg.save(ctx);
        overlay = start();
        // The never mode hides the overlay from the start, without any gamepad.
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(EngineStandIn.padConnected);
    }
}
