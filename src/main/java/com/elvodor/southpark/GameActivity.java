package com.elvodor.southpark;

import android.app.Activity;
import android.content.Context;

/** SKELETON: to be filled (issue 4). */
public class GameActivity extends Activity {
    static boolean isLowMemoryDevice(Context c) { return false; }
    static int[] textureCacheLimitsMb(Context c) { return null; }
}
