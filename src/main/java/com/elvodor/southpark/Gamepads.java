package com.elvodor.southpark;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Which attached devices the port should treat as gamepads.
 *
 * <p>A device counts when it is not virtual, reports a gamepad or joystick
 * source, and has either both stick axes or at least two face buttons.
 */
final class Gamepads {

    private Gamepads() {}

    private static boolean claimsPad(InputDevice device) {
        int sources = device.getSources();
        // Both constants include class bits, so a plain non-zero AND would also accept keyboards,
        // which share the button class; the full mask must match.
        return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /** Both X and Y joystick axes exist. */
    private static boolean hasSticks(InputDevice device) {
        // Axis ranges are looked up for the joystick source only.
        return device.getMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK) != null
                && device.getMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK) != null;
    }

    private static int faceButtons(InputDevice device) {
        // hasKeys returns one flag per key code, in this order.
        boolean[] keys = device.hasKeys(
                KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
                KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
        int count = 0;
        for (boolean present : keys) {
            if (present) count++;
        }
        return count;
    }

    /** True when the device plausibly is a gamepad the player holds. */
    static boolean isController(InputDevice device) {
        // getDevice returns null for a device removed since getDeviceIds.
        if (device == null || device.isVirtual() || !claimsPad(device)) return false;
        // Sticks, or at least two of the A/B/X/Y face buttons
        return hasSticks(device) || faceButtons(device) >= 2;
    }

    /** Names of the currently connected devices that qualify. */
    static List<String> connectedNames() {
        List<String> names = new ArrayList<>();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (isController(device)) names.add(device.getName());
        }
        return names;
    }

    /** True when any connected device qualifies. */
    static boolean anyConnected() {
        for (int id : InputDevice.getDeviceIds()) {
            if (isController(InputDevice.getDevice(id))) return true;
        }
        return false;
    }

    /**
     * One human-readable line per candidate device with why it was or wasn't
     * accepted.
     */
    static String describe() {
        StringBuilder report = new StringBuilder();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            // Rejected pads are listed too, but virtual devices and those not claiming a pad
            // source are skipped.
            if (device == null || device.isVirtual() || !claimsPad(device)) continue;
            int buttons = faceButtons(device);
            // Locale.ROOT keeps the hex and digit format stable; %n is the platform line
            // separator.
            report.append(String.format(Locale.ROOT,
                    "%s (vendor %04X, product %04X, sources 0x%08X, %s): "
                            + "sticks %s, face buttons %d -> %s%n",
                    device.getName(), device.getVendorId(), device.getProductId(),
                    device.getSources(),
                    device.isExternal() ? "external" : "built-in",
                    hasSticks(device) ? "yes" : "no",
                    buttons,
                    isController(device) ? "controller" : "ignored"));
        }
        // An empty report is replaced so the result is never blank.
        if (report.length() == 0) {
            report.append("no device claims to be a gamepad or joystick\n");
        }
        return report.toString();
    }
}
