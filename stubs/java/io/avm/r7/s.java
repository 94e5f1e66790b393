/*
 * Stand-in for a closed library that LauncherActivity.onCreate calls first. That library can't be
 * had here; its caller shows no behaviour of it, so this stand-in does nothing.
 */
package io.avm.r7;

import android.app.Activity;

public final class s {
    private s() {}

    public static void g(Activity activity) {}
}
