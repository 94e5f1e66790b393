package com.elvodor.southpark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.input.InputManager;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

/**
 * The on-screen gamepad drawn from a {@link ControlsConfig}. In the game it turns fingers into the
 * virtual pad's state; in the layout editor (editing) a finger drags the control it lands on
 * instead, and nothing reaches the engine.
 *
 * <p>Sizes follow the shorter side of the view, so a control keeps its shape in any aspect ratio.
 * Positions are the normalized centres kept in each element.
 */
final class TouchOverlay extends View implements InputManager.InputDeviceListener {
    /** A touch counts a quarter beyond the drawn edge, as fingers land imprecisely. */
    private static final float SLACK = 1.25f;
    /** The d-pad ignores a finger this close to its centre (a fraction of its radius). */
    private static final float DPAD_DEAD_ZONE = 0.25f;
    /** sin(22.5 degrees): each direction covers 135 degrees, so diagonals press two arms. */
    private static final float DPAD_SECTOR = 0.383f;

    private final ControlsConfig cfg;
    private final boolean editing;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /** What each finger holds, by pointer id. */
    private final SparseArray<Touch> touches = new SparseArray<>();
    private InputManager inputManager;

    /** One finger: the element it pressed (null for a look drag) and where it is now. */
    private static final class Touch {
        ControlsConfig.Element element;
        float x, y;
        /** Editing: the finger's offset from the element's centre, kept while dragging. */
        float grabX, grabY;
    }

    TouchOverlay(Context context, ControlsConfig cfg, boolean editing) {
        super(context);
        this.cfg = cfg;
        this.editing = editing;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (editing) return;
        // The overlay follows gamepads as they come and go; the listener runs on the main thread.
        inputManager = getContext().getSystemService(InputManager.class);
        inputManager.registerInputDeviceListener(this, null);
        updateShown();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (inputManager != null) inputManager.unregisterInputDeviceListener(this);
        inputManager = null;
        super.onDetachedFromWindow();
    }

    @Override public void onInputDeviceAdded(int deviceId) { updateShown(); }
    @Override public void onInputDeviceRemoved(int deviceId) { updateShown(); }
    @Override public void onInputDeviceChanged(int deviceId) { updateShown(); }

    /** Shows the overlay per cfg.mode; the engine's virtual pad is attached while it shows. */
    private void updateShown() {
        boolean show = cfg.mode == ControlsConfig.MODE_ALWAYS
                || cfg.mode == ControlsConfig.MODE_AUTO && !Gamepads.anyConnected();
        if (!show && touches.size() > 0) {
            // Fingers still down must not leave buttons held on a pad that goes away.
            touches.clear();
            sendPad();
        }
        setVisibility(show ? VISIBLE : GONE);
        NativeBridge.setVirtualPadConnected(show);
    }

    /** The right stick takes part only when the user turned it on. */
    private boolean used(ControlsConfig.Element e) {
        return cfg.rightStick || !cfg.isRightStick(e);
    }

    private float halfHeight(ControlsConfig.Element e) {
        return e.radius * cfg.scale * Math.min(getWidth(), getHeight());
    }

    private float halfWidth(ControlsConfig.Element e) {
        return halfHeight(e) * Math.max(1f, e.aspect);
    }

    private float centreX(ControlsConfig.Element e) { return e.x * getWidth(); }
    private float centreY(ControlsConfig.Element e) { return e.y * getHeight(); }

    /** The topmost control under (x, y), counting the slack around its capsule, or null. */
    private ControlsConfig.Element hit(float x, float y) {
        for (int i = cfg.elements.size() - 1; i >= 0; i--) {
            ControlsConfig.Element e = cfg.elements.get(i);
            if (!used(e)) continue;
            float r = halfHeight(e);
            // Distance to the capsule's spine: a pill is a circle stretched along x.
            float dx = Math.max(0f, Math.abs(x - centreX(e)) - (halfWidth(e) - r));
            float dy = y - centreY(e);
            if (dx * dx + dy * dy <= r * r * SLACK * SLACK) return e;
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = event.getActionIndex();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                press(event.getPointerId(index), event.getX(index), event.getY(index));
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++) {
                    move(event.getPointerId(i), event.getX(i), event.getY(i));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                touches.remove(event.getPointerId(index));
                break;
            case MotionEvent.ACTION_CANCEL:
                touches.clear();
                break;
            default:
                return true;
        }
        if (!editing) sendPad();
        invalidate();
        return true;
    }

    private void press(int id, float x, float y) {
        ControlsConfig.Element e = hit(x, y);
        // Without the right stick, a finger on free space looks around; with it, it does nothing.
        if (e == null && (editing || cfg.rightStick)) return;
        Touch t = new Touch();
        t.element = e;
        t.x = x;
        t.y = y;
        touches.put(id, t);
        if (e == null) return;
        if (editing) {
            t.grabX = x - centreX(e);
            t.grabY = y - centreY(e);
            return;
        }
        if (e.kind == ControlsConfig.Kind.OVERLAY) NativeBridge.pressOverlayKey(e.bit);
        if (cfg.haptics && e.kind != ControlsConfig.Kind.STICK) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    private void move(int id, float x, float y) {
        Touch t = touches.get(id);
        if (t == null) return;
        ControlsConfig.Element e = t.element;
        if (editing) {
            // The centre follows the finger, held far enough from the edges that the whole
            // control stays on screen.
            float hw = halfWidth(e), hh = halfHeight(e);
            e.x = clamp(x - t.grabX, hw, getWidth() - hw) / getWidth();
            e.y = clamp(y - t.grabY, hh, getHeight() - hh) / getHeight();
        } else if (e == null) {
            NativeBridge.addLookDelta(x - t.x, y - t.y);
        }
        t.x = x;
        t.y = y;
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    /** A stick's deflection {x, y} from its centre, each -1..1 (y grows downwards, as on screen). */
    private float[] deflection(ControlsConfig.Element e, Touch t) {
        float r = halfHeight(e);
        float dx = (t.x - centreX(e)) / r, dy = (t.y - centreY(e)) / r;
        float length = (float) Math.hypot(dx, dy);
        return length > 1f ? new float[] {dx / length, dy / length} : new float[] {dx, dy};
    }

    private int dpadBits(ControlsConfig.Element e, Touch t) {
        float[] d = deflection(e, t);
        float length = (float) Math.hypot(d[0], d[1]);
        if (length < DPAD_DEAD_ZONE) return 0;
        float edge = DPAD_SECTOR * length;
        int bits = 0;
        if (d[0] > edge) bits |= NativeBridge.DPAD_RIGHT;
        if (d[0] < -edge) bits |= NativeBridge.DPAD_LEFT;
        if (d[1] > edge) bits |= NativeBridge.DPAD_DOWN;
        if (d[1] < -edge) bits |= NativeBridge.DPAD_UP;
        return bits;
    }

    /** Gathers every finger into one pad state for the engine. */
    private void sendPad() {
        int bits = 0;
        float[] sticks = new float[4];
        float[] triggers = new float[2];
        for (int i = 0; i < touches.size(); i++) {
            Touch t = touches.valueAt(i);
            ControlsConfig.Element e = t.element;
            if (e == null) continue;
            switch (e.kind) {
                case BUTTON: bits |= e.bit; break;
                case DPAD: bits |= dpadBits(e, t); break;
                case TRIGGER: triggers[e.bit] = 1f; break;
                case STICK:
                    float[] d = deflection(e, t);
                    int at = cfg.isRightStick(e) ? 2 : 0;
                    sticks[at] = d[0];
                    sticks[at + 1] = d[1];
                    break;
                default: break;
            }
        }
        NativeBridge.setVirtualPadState(bits, sticks[0], sticks[1], sticks[2], sticks[3],
                triggers[0], triggers[1]);
    }

    /** The finger holding e, or null. */
    private Touch holder(ControlsConfig.Element e) {
        for (int i = 0; i < touches.size(); i++) {
            if (touches.valueAt(i).element == e) return touches.valueAt(i);
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int alpha = Math.round(cfg.opacity * 255);
        for (ControlsConfig.Element e : cfg.elements) {
            if (!used(e)) continue;
            Touch t = holder(e);
            // A held control lights up so the player sees the press under the finger.
            int a = t != null ? Math.min(255, alpha + 90) : alpha;
            float x = centreX(e), y = centreY(e), r = halfHeight(e), w = halfWidth(e);
            switch (e.kind) {
                case STICK: drawStick(canvas, e, t, a, x, y, r); break;
                case DPAD: drawDpad(canvas, e, t, a, x, y, r); break;
                case OVERLAY: drawOverlayKey(canvas, e, a, x, y, r); break;
                default:
                    rect.set(x - w, y - r, x + w, y + r);
                    paint.setStyle(Paint.Style.FILL);
                    fill(e.color, a / 2);
                    canvas.drawRoundRect(rect, r, r, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(r * 0.08f);
                    fill(e.color, a);
                    canvas.drawRoundRect(rect, r, r, paint);
                    paint.setStyle(Paint.Style.FILL);
                    fill(Color.WHITE, a);
                    paint.setTextSize(r * (e.isPill() ? 0.75f : 0.9f));
                    canvas.drawText(e.label, x, y - (paint.ascent() + paint.descent()) / 2, paint);
                    break;
            }
            if (editing) {
                // An outline around each control, so every one of them reads as draggable.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2f);
                fill(Color.WHITE, 160);
                rect.set(x - w, y - r, x + w, y + r);
                canvas.drawRoundRect(rect, r, r, paint);
            }
        }
    }

    private void fill(int color, int alpha) {
        paint.setColor(color);
        paint.setAlpha(alpha);
    }

    private void drawStick(Canvas c, ControlsConfig.Element e, Touch t, int a,
                           float x, float y, float r) {
        paint.setStyle(Paint.Style.FILL);
        fill(e.color, a / 3);
        c.drawCircle(x, y, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r * 0.05f);
        fill(e.color, a);
        c.drawCircle(x, y, r, paint);
        // The knob sits where the finger pushes the stick, inside the base.
        float[] d = t != null && !editing ? deflection(e, t) : new float[2];
        paint.setStyle(Paint.Style.FILL);
        fill(Color.WHITE, a);
        c.drawCircle(x + d[0] * r * 0.55f, y + d[1] * r * 0.55f, r * 0.45f, paint);
    }

    private void drawDpad(Canvas c, ControlsConfig.Element e, Touch t, int a,
                          float x, float y, float r) {
        int bits = t != null && !editing ? dpadBits(e, t) : 0;
        float arm = r * 0.36f;
        paint.setStyle(Paint.Style.FILL);
        fill(e.color, a / 3);
        c.drawCircle(x, y, r, paint);
        int[] dirs = {NativeBridge.DPAD_UP, NativeBridge.DPAD_DOWN,
                NativeBridge.DPAD_LEFT, NativeBridge.DPAD_RIGHT};
        float[][] arms = {{-arm, -r, arm, 0}, {-arm, 0, arm, r}, {-r, -arm, 0, arm}, {0, -arm, r, arm}};
        for (int i = 0; i < 4; i++) {
            // A pressed arm turns white.
            fill((bits & dirs[i]) != 0 ? Color.WHITE : e.color, a);
            rect.set(x + arms[i][0], y + arms[i][1], x + arms[i][2], y + arms[i][3]);
            c.drawRoundRect(rect, arm * 0.3f, arm * 0.3f, paint);
        }
    }

    /** The overlay key: a round button with three bars, the usual sign for a menu. */
    private void drawOverlayKey(Canvas c, ControlsConfig.Element e, int a,
                                float x, float y, float r) {
        paint.setStyle(Paint.Style.FILL);
        fill(e.color, a / 2);
        c.drawCircle(x, y, r, paint);
        fill(Color.WHITE, a);
        float half = r * 0.5f, bar = r * 0.09f;
        for (int i = -1; i <= 1; i++) {
            rect.set(x - half, y + i * r * 0.32f - bar, x + half, y + i * r * 0.32f + bar);
            c.drawRect(rect, paint);
        }
    }
}
