/*
 * Lets content draw under the system bars by turning off decor fitting.
 */
package net.zenvabex.strmassist;

import android.view.Window;

public abstract class WindowUtils {
    public static void disableFitsSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
