package com.taltetia.yarnflow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class YarnFlowActivityTest {

    // Starts the real activity on a device reporting the given Vulkan version (null: none)
    // and returns the command line that the engine stand-in received.
    private static String start(Integer vulkan, String cmdLine) {
        if (vulkan != null) {
            FeatureInfo feature = new FeatureInfo();
            feature.name = PackageManager.FEATURE_VULKAN_HARDWARE_VERSION;
            feature.version = vulkan;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addSystemAvailableFeature(feature);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("unity", cmdLine);
        return Robolectric.buildActivity(YarnFlowActivity.class, intent).setup().get()
                .getIntent().getStringExtra("unity");
    }

    @Test
    public void vulkan11DeviceGetsForceVulkanAppended() {
        assertEquals("-logFile out.log -force-vulkan", start(0x00401000, "-logFile out.log"));
    }

    // The rules that override or withhold VkQuality's answer.

    @Test
    public void vulkan13DeviceIsForcedToGles() {
        assertEquals("-force-gles30", start(0x00403000, ""));
    }

    @Test
    public void crashListSocIsForcedToGlesDespiteVulkanRecommendation() {
        ShadowBuild.setSystemOnChipModel("SM8350");
        assertEquals("-force-gles30", start(0x00401000, ""));
    }

    @Test
    public void glesRecommendationGivesGles() {
        // Vulkan 1.0: VkQuality answers GLES_OLD_DRIVER.
        assertEquals("-force-gles30", start(0x00400000, ""));
    }

    @Test
    public void noVulkanFeatureKeepsTheCommandLine() {
        assertEquals("-logFile out.log", start(null, "-logFile out.log"));
    }
}
