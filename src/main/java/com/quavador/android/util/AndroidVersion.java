/*
 * Reports the running device's API level from Build.VERSION.SDK_INT through a static helper that
 * cannot be instantiated.
 */
package com.quavador.android.util;

import android.os.Build;

public class AndroidVersion {

    private AndroidVersion() {

    }

    /**
     * 系统的 API Level
     * 
     * @return
     */
    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }
}
