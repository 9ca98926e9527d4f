package com.taltetia.yarnflow;

import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.games.vkquality.VKQuality;
import com.platinmods.Injection;
import com.startup.AppStartupHelper;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class YarnFlowActivity extends UnityPlayerActivity {

    private static final String TAG = "VkQuality";
    // VK_MAKE_API_VERSION(0, 1, 3, 0)
    // = (0 << 29) | (1 << 22) | (3 << 12) | 0 = 0x00403000
    private static final int VULKAN_VERSION_1_3 = 0x00403000;

    // SoC models on the Vulkan TLSF crash list, matched by prefix against
    // Build.SOC_MODEL (API 31+).
    private static final Set<String> VULKAN_CRASH_SOC_MODELS = new HashSet<>(Arrays.asList(
            "SM8450", "SM8350",
            "SM8475",
            "SM7325"
    ));

    // apiOverride codes: 0 = Unity default, 1 = force GLES, 2 = force Vulkan
    private int apiOverride = OVERRIDE_NONE;

    @Override
    protected void onCreate(Bundle bundle) {

        Injection.Start(this);
        AppStartupHelper.DoSmth(this);

        checkVkQuality();

        // Force GLES if the device has Vulkan 1.3 OR if the SoC is on the
        // crash list. Otherwise the VkQuality result is kept.
        if (hasVulkan13()) {
            apiOverride = OVERRIDE_GLES;
            Log.i(TAG, "Vulkan 1.3 detected, forcing GLES to avoid TLSF crash");
        } else if (isVulkanCrashSoc()) {
            apiOverride = OVERRIDE_GLES;
            Log.i(TAG, "SoC " + Build.SOC_MODEL + " is on the Vulkan TLSF crash list, forcing GLES");
        }

        super.onCreate(bundle);
    }

    // Append Unity's graphics-API flag to the command line, keeping the
    // existing arguments.
    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        if (apiOverride == OVERRIDE_VULKAN) {
            Log.i(TAG, "Passing -force-vulkan");
            cmdLine = appendCommandLineArgument(cmdLine, "-force-vulkan");
        } else if (apiOverride == OVERRIDE_GLES) {
            Log.i(TAG, "Passing -force-gles");
            cmdLine = appendCommandLineArgument(cmdLine, "-force-gles30");
        } else {
            Log.i(TAG, "No override, using Unity default");
        }
        return cmdLine;
    }

    private String appendCommandLineArgument(String base, String argument) {
        if (argument == null || argument.isEmpty()) return base;
        if (base == null || base.isEmpty()) return argument;
        return base + " " + argument;
    }

    private void checkVkQuality() {
        VKQuality vkq = new VKQuality(this);

        int result = vkq.StartVkQualityWithFlags("", 0x0);

        if (result == 0x0) {
            int recommendation = vkq.GetVkQuality();
            Log.i(TAG, "Recommendation: " +
                    recommendationToString(recommendation));

            switch (recommendation) {
                case 0x0: // VULKAN_DEVICE_MATCH
                case 0x1: // VULKAN_PREDICTION_MATCH
                case 0x2: // VULKAN_FUTURE_ANDROID
                    apiOverride = OVERRIDE_VULKAN;
                    break;
                default:
                    apiOverride = OVERRIDE_GLES;
                    break;
            }

            vkq.StopVkQuality();
        } else {
            Log.e(TAG, "Init failed: " + errorToString(result));
            apiOverride = OVERRIDE_NONE;
        }
    }

    private static final int OVERRIDE_NONE = 0;
    private static final int OVERRIDE_GLES = 1;
    private static final int OVERRIDE_VULKAN = 2;

    // True if the device's Vulkan version feature reports 1.3 or higher.
    private boolean hasVulkan13() {
        FeatureInfo[] features =
                getPackageManager().getSystemAvailableFeatures();
        if (features == null) return false;

        for (FeatureInfo f : features) {
            if (PackageManager.FEATURE_VULKAN_HARDWARE_VERSION.equals(f.name)) {
                Log.i(TAG, "Device Vulkan version: 0x" +
                        Integer.toHexString(f.version));
                return f.version >= VULKAN_VERSION_1_3;
            }
        }
        return false;
    }

    // True on Android 12+ if the SoC is in VULKAN_CRASH_SOC_MODELS.
    private boolean isVulkanCrashSoc() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;

        String soc = Build.SOC_MODEL;
        if (soc == null) return false;

        soc = soc.toUpperCase(Locale.ROOT);
        for (String entry : VULKAN_CRASH_SOC_MODELS) {
            if (soc.startsWith(entry)) {
                return true;
            }
        }
        return false;
    }

    private String recommendationToString(int recommendation) {
        switch (recommendation) {
            case 0x0:
                return "VULKAN_DEVICE_MATCH";
            case 0x1:
                return "VULKAN_PREDICTION_MATCH";
            case 0x2:
                return "VULKAN_FUTURE_ANDROID";
            case 0x3:
                return "GLES_OLD_DEVICE";
            case 0x4:
                return "GLES_OLD_DRIVER";
            case 0x5:
                return "GLES_NO_DEVICE_MATCH";
            case 0x6:
                return "GLES_PREDICTION_MATCH";
            case -1:
                return "ERROR_NOT_INITIALIZED";
            case -2:
                return "NOT_READY";
            default:
                return "UNKNOWN(" + recommendation + ")";
        }
    }

    private String errorToString(int error) {
        switch (error) {
            case -1:
                return "INITIALIZATION_FAILURE";
            case -2:
                return "NO_VULKAN";
            case -3:
                return "INVALID_DATA_VERSION";
            case -4:
                return "INVALID_DATA_FILE";
            case -5:
                return "MISSING_DATA_FILE";
            default:
                return "UNKNOWN(" + error + ")";
        }
    }

}
