package com.elvodor.southpark;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Persisted touch-overlay configuration: the per-element layout (normalized center
 * positions), global opacity/scale, the show mode, and a couple of touch options.
 * Defaults define the initial layout; the user can drag elements and reset.
 */
final class ControlsConfig {
    /** Show the overlay automatically. */
    static final int MODE_AUTO = 0;
    /** Always show the overlay. */
    static final int MODE_ALWAYS = 1;
    /** Never show the overlay. */
    static final int MODE_NEVER = 2;

    enum Kind { STICK, DPAD, BUTTON, TRIGGER, OVERLAY }

    /**
     * One on-screen control. Position is the center as a fraction of the view
     * (0..1), sized by {@link #radius}. {@link #defaultX}/{@link #defaultY} are the
     * initial layout that "Reset" restores.
     */
    static final class Element {
        final String id;
        final Kind kind;
        final String label;       // button caption (ignored for sticks/dpad)
        final int bit;            // button bitmask, or stick/trigger index
        final int color;          // tint for buttons
        /**
         * aspect is width over height. 1 is round, and above 1.01 the control is drawn as a pill.
         */
        final float defaultX, defaultY, radius, aspect;
        float x, y;               // current normalized center

        Element(String id, Kind kind, String label, int bit, int color,
                float x, float y, float radius) {
            this(id, kind, label, bit, color, x, y, radius, 1f);
        }

        Element(String id, Kind kind, String label, int bit, int color,
                float x, float y, float radius, float aspect) {
            this.id = id; this.kind = kind; this.label = label; this.bit = bit; this.color = color;
            this.defaultX = x; this.defaultY = y; this.radius = radius; this.aspect = aspect;
            this.x = x; this.y = y;
        }

        /** True for controls drawn wider than tall (capsule shape). */
        boolean isPill() { return aspect > 1.01f; }
    }

    private static final String PREFS = "touch_controls";
    private static final int LAYOUT_VERSION = 1; // bump to discard saved positions

    int mode = MODE_AUTO;
    float opacity = 0.55f;
    float scale = 1.0f;
    boolean haptics = true;
    /** Whether the touch right stick is enabled. */
    boolean rightStick = false;
    /**
     * Element ids double as prefs keys. Renaming an id orphans its saved position.
     */
    final List<Element> elements = new ArrayList<>();

    /**
     * Gives keys like "pos_stick_x".
     */
    private static String posKey(String id, String axis) { return "pos_" + id + "_" + axis; }

    /** Build the default control set. */
    static List<Element> defaultElements() {
        List<Element> e = new ArrayList<>();
        // Analog sticks.
        e.add(new Element("stick",  Kind.STICK, "",        0, 0xFF8C8C96, 0.13f, 0.68f, 0.15f));
        // Index 1 is what {@link #isRightStick} matches on. Giving this element another bit stops
        // it being treated as the right stick.
        e.add(new Element("rstick", Kind.STICK, "",        1, 0xFF8C8C96, 0.62f, 0.76f, 0.11f));
        // Left-side controls.
        e.add(new Element("dpad",   Kind.DPAD,  "",        0, 0xFF8C8C96, 0.10f, 0.30f, 0.10f));
        // Right face buttons (action cluster).
        e.add(new Element("a", Kind.BUTTON, "A",      NativeBridge.A, 0xFF4CAF3E, 0.87f, 0.85f, 0.075f));
        e.add(new Element("b", Kind.BUTTON, "B",      NativeBridge.B, 0xFFD63A32, 0.95f, 0.69f, 0.075f));
        e.add(new Element("x", Kind.BUTTON, "X",      NativeBridge.X, 0xFF2F6FD6, 0.79f, 0.69f, 0.075f));
        e.add(new Element("y", Kind.BUTTON, "Y",      NativeBridge.Y, 0xFFE3AE1E, 0.87f, 0.53f, 0.075f));
        // Shoulders and triggers.
        e.add(new Element("rt", Kind.TRIGGER, "RT",     0x00000001, 0xFF8C8C96, 0.90f, 0.31f, 0.055f, 1.7f));
        e.add(new Element("lt", Kind.TRIGGER, "LT",     0x00000000, 0xFF8C8C96, 0.74f, 0.31f, 0.055f, 1.7f));
        // Bitmask values for the shoulder and center buttons. They must not overlap the
        // face-button bits 1, 2, 4 and 8.
        e.add(new Element("lb", Kind.BUTTON, "LB",    NativeBridge.LB, 0xFF8C8C96, 0.08f, 0.08f, 0.050f, 2.2f));
        e.add(new Element("rb", Kind.BUTTON, "RB",    NativeBridge.RB, 0xFF8C8C96, 0.92f, 0.08f, 0.050f, 2.2f));
        // Center buttons.
        e.add(new Element("back",  Kind.BUTTON, "BACK",  NativeBridge.BACK, 0xFF8C8C96, 0.40f, 0.07f, 0.038f, 1.8f));
        e.add(new Element("start", Kind.BUTTON, "START", NativeBridge.START, 0xFF8C8C96, 0.60f, 0.07f, 0.038f, 1.8f));
        e.add(new Element("settings", Kind.OVERLAY, "", NativeBridge.OVERLAY_SETTINGS, 0xFF8C8C96, 0.50f, 0.07f, 0.036f));
        return e;
    }

    /** Load from prefs, filling any missing element positions with defaults. */
    static ControlsConfig load(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        ControlsConfig c = new ControlsConfig();
        c.mode = p.getInt("mode", MODE_AUTO);
        c.opacity = p.getFloat("opacity", 0.55f);
        c.scale = p.getFloat("scale", 1.0f);
        c.haptics = p.getBoolean("haptics", true);
        c.rightStick = p.getBoolean("right_stick", false);
        // Defaults come first, so only known ids read saved positions, and an element added later
        // starts at its default.
        c.elements.addAll(defaultElements());
        // If the version is missing (0) or old, every saved position is ignored and the defaults
        // stand.
        if (p.getInt("layout_version", 0) == LAYOUT_VERSION) {
            for (Element e : c.elements) {
                e.x = p.getFloat(posKey(e.id, "x"), e.defaultX);
                e.y = p.getFloat(posKey(e.id, "y"), e.defaultY);
            }
        }
        return c;
    }

    /** Persist positions and settings. */
    void save(Context ctx) {
        SharedPreferences.Editor ed = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        ed.putInt("mode", mode);
        ed.putFloat("opacity", opacity);
        ed.putFloat("scale", scale);
        ed.putBoolean("haptics", haptics);
        ed.putBoolean("right_stick", rightStick);
        // Without this, the next load would discard the positions written below.
        ed.putInt("layout_version", LAYOUT_VERSION);
        for (Element e : elements) {
            ed.putFloat(posKey(e.id, "x"), e.x);
            ed.putFloat(posKey(e.id, "y"), e.y);
        }
        // apply() writes asynchronously. The values are readable from prefs at once, but are not
        // yet on disk.
        ed.apply();
    }

    /** True for the stick element bound to the right analog stick. */
    boolean isRightStick(Element e) {
        return e.kind == Kind.STICK && e.bit == 1;
    }

    /** Restore default positions (does not persist until {@link #save}). */
    void resetLayout() {
        // Only positions are reset. Opacity, scale, mode and the toggles stay as they are.
        for (Element e : elements) { e.x = e.defaultX; e.y = e.defaultY; }
    }
}
