package com.elvodor.southpark;

/** JNI surface of the native library. */
final class NativeBridge {
    private NativeBridge() {}

    // Virtual pad button bits.
    static final int A = 1, B = 2, X = 4, Y = 8;
    static final int BACK = 16;
    /**
     * 32 is not assigned between BACK and START.
     */
    static final int START = 64, LS = 128, RS = 256, LB = 512, RB = 1024;
    // D-pad (digital).
    static final int DPAD_UP = 1 << 11, DPAD_DOWN = 1 << 12;
    static final int DPAD_LEFT = 1 << 13, DPAD_RIGHT = 1 << 14;

    /** Drive the virtual pad. bits = button bitfield, lx/ly = left stick,
     *  rx/ry = right stick, lt/rt = triggers. */
    static native void setVirtualPadState(int bits, float lx, float ly, float rx, float ry, float lt, float rt);

    /** Mark the virtual pad attached or absent. */
    static native void setVirtualPadConnected(boolean connected);

    /** Activate a touch-overlay action key -- one of the OVERLAY_* codes below. */
    static native void pressOverlayKey(int keyCode);
    static final int OVERLAY_SETTINGS = 0;
    static final int OVERLAY_DEBUG = 1;

    static native void addLookDelta(float dx, float dy);
    static native void onDisplayVsync();
    static native void setAppVisible(boolean visible);

    /** Start the engine on its own threads with its --key=value arguments, presenting to surface. */
    static native void startEngine(String[] args, android.view.Surface surface);

    /** Hand the running engine a new surface to present to, or null while there is none. */
    static native void setSurface(android.view.Surface surface);

    static native long guestFramesPresented();

    /** Forward coarse Android device state to the native side. */
    static native void setDeviceStatus(int status, boolean powerSave, int batteryPct,
                                       int thermalStatus);

    /** Reload the cheats on the native side. */
    static native void cheatsReload();

    // -- Cheat Finder. size: 0=u8 1=u16 2=u32 3=f32.
    static final int TYPE_U8 = 0, TYPE_U16 = 1, TYPE_U32 = 2, TYPE_F32 = 3;
    /**
     * Values for the compare argument of cheatSearchFirst and cheatSearchNext.
     */
    static final int CMP_EQUAL = 0, CMP_CHANGED = 1, CMP_UNCHANGED = 2,
                     CMP_INCREASED = 3, CMP_DECREASED = 4;
    static native int cheatSearchFirst(int size, int compare);
    static native int cheatSearchNext(int size, int compare);
    static native long[] cheatResults(int size);
    static native void cheatSearchReset();
    static native long cheatRead(int addr, int size);
    static native boolean cheatWrite(int addr, int size, int value);

    // CPU pinning.
    static native int pinThreadsToFastCores(int[] tids);
    static native void unpinThreads(int[] tids);
    /**
     * PerfBoost passes its sorted pinned set here after each resample.
     */
    static native int releaseInheritedPins(int[] tids);
}
