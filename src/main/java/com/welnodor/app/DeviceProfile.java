/*
 * Static checks on the current device's configuration and memory: television UI mode, a smallest
 * width of at least 600dp, and low-memory status.
 */
package com.welnodor.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;

public final class DeviceProfile {
    private DeviceProfile() { }

    public static boolean isTelevision(Context context) {
        int type = context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK;
        return type == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isLargeScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isLowRam(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        // The device counts as low-RAM when the system flag is set or the per-app heap class is
        // 128 MB or less. A missing ActivityManager returns false.
        return manager.isLowRamDevice() || manager.getMemoryClass() <= 128;
    }
}
