// Stand-in for the device-quality library: it has no device data file and judges
// only the device it runs on, by its Android version and its Vulkan version feature.
package com.google.android.games.vkquality;

import android.app.Activity;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class VKQuality {

    private static final int VULKAN_VERSION_1_1 = 0x00401000;

    private final Activity activity;
    private boolean started;

    public VKQuality(Activity activity) {
        this.activity = activity;
    }

    // 0 on success, -2 (NO_VULKAN) when the device reports no Vulkan version feature.
    public int StartVkQualityWithFlags(String dataFile, int flags) {
        started = vulkanVersion() != null;
        return started ? 0 : -2;
    }

    // -1 (ERROR_NOT_INITIALIZED), 3 (GLES_OLD_DEVICE), 4 (GLES_OLD_DRIVER)
    // or 1 (VULKAN_PREDICTION_MATCH).
    public int GetVkQuality() {
        if (!started) return -1;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 3;
        if (vulkanVersion() < VULKAN_VERSION_1_1) return 4;
        return 1;
    }

    public void StopVkQuality() {
        started = false;
    }

    private Integer vulkanVersion() {
        FeatureInfo[] features = activity.getPackageManager().getSystemAvailableFeatures();
        if (features == null) return null;
        for (FeatureInfo f : features) {
            if (PackageManager.FEATURE_VULKAN_HARDWARE_VERSION.equals(f.name)) return f.version;
        }
        return null;
    }
}
