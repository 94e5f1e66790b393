/*
 * Stand-in for the native game engine behind NativeBridge (the game, its renderer, the GPU and
 * the device), which can't be had here. Robolectric routes NativeBridge's native methods to this
 * shadow (robolectric.properties). It keeps what the app hands it, and once started it presents
 * frames, about 60 a second while the app is visible, so that a session can be seen to run.
 */
package com.elvodor.southpark;

import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

@Implements(className = "com.elvodor.southpark.NativeBridge", isInAndroidSdk = false)
public class EngineStandIn {
    static volatile List<String> args;
    static volatile Surface surface;
    static volatile boolean visible = true;
    static final AtomicLong frames = new AtomicLong();
    static volatile long vsyncs;
    static volatile boolean padConnected;
    static volatile int padBits;
    static volatile float[] padAxes = new float[6];
    static final List<Integer> overlayKeys = new ArrayList<>();
    static volatile float lookX, lookY;
    static volatile int[] deviceStatus;
    static final Set<Integer> pinned = new LinkedHashSet<>();
    private static volatile Thread presenter;

    @Implementation
    protected static void startEngine(String[] arguments, Surface target) {
        args = new ArrayList<>(Arrays.asList(arguments));
        surface = target;
        frames.set(0);
        if (presenter != null) return;
        Thread t = new Thread(() -> {
            while (presenter == Thread.currentThread()) {
                if (visible) frames.incrementAndGet();
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "engine-stand-in");
        t.setDaemon(true);
        presenter = t;
        t.start();
    }

    @Implementation
    protected static void setSurface(Surface target) {
        surface = target;
    }

    @Implementation
    protected static long guestFramesPresented() {
        return frames.get();
    }

    @Implementation
    protected static void setVirtualPadState(int bits, float lx, float ly, float rx, float ry,
                                             float lt, float rt) {
        padBits = bits;
        padAxes = new float[] {lx, ly, rx, ry, lt, rt};
    }

    @Implementation
    protected static void setVirtualPadConnected(boolean connected) {
        padConnected = connected;
    }

    @Implementation
    protected static void pressOverlayKey(int keyCode) {
        synchronized (overlayKeys) {
            overlayKeys.add(keyCode);
        }
    }

    @Implementation
    protected static void addLookDelta(float dx, float dy) {
        lookX += dx;
        lookY += dy;
    }

    @Implementation
    protected static void onDisplayVsync() {
        vsyncs++;
    }

    @Implementation
    protected static void setAppVisible(boolean shown) {
        visible = shown;
    }

    @Implementation
    protected static void setDeviceStatus(int status, boolean powerSave, int batteryPct,
                                          int thermalStatus) {
        deviceStatus = new int[] {status, powerSave ? 1 : 0, batteryPct, thermalStatus};
    }

    @Implementation
    protected static int pinThreadsToFastCores(int[] tids) {
        synchronized (pinned) {
            for (int tid : tids) pinned.add(tid);
        }
        // This host has no big and little cores to tell apart, so every core counts as fast.
        return Runtime.getRuntime().availableProcessors();
    }

    @Implementation
    protected static void unpinThreads(int[] tids) {
        synchronized (pinned) {
            for (int tid : tids) pinned.remove(tid);
        }
    }

    @Implementation
    protected static int releaseInheritedPins(int[] tids) {
        return 0;
    }

    @Resetter
    public static void reset() {
        presenter = null;
        args = null;
        surface = null;
        visible = true;
        frames.set(0);
        vsyncs = 0;
        padConnected = false;
        padBits = 0;
        padAxes = new float[6];
        synchronized (overlayKeys) {
            overlayKeys.clear();
        }
        lookX = lookY = 0;
        deviceStatus = null;
        synchronized (pinned) {
            pinned.clear();
        }
    }
}
