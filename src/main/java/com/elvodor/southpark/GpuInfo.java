package com.elvodor.southpark;

import android.content.Context;

/** SKELETON: to be filled (issue 3). */
final class GpuInfo {
    private GpuInfo() {}

    static String renderer(Context c) { return c.getString(R.string.gpu_unknown); }
    static boolean isAdreno(Context c) { return false; }
    static boolean isMali(Context c) { return false; }
    static int adrenoModel(Context c) { return 0; }
    static boolean isMaliBifrost(Context c) { return false; }
}
