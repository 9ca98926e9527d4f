/*
 * Checks the graphics flag YarnFlowActivity adds to the engine's command line, from the Vulkan
 * version the device reports, its chip model and the quality library's answer.
 */
package com.taltetia.yarnflow;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class YarnFlowActivityTest {

    // The command line that the engine stand-in received from the started activity.
    private static String start(Integer vulkan, String cmdLine) {
        // UnityPlayerActivity writes the updated command line back into the unity extra, so this
        // reads what the engine received.
        return YarnFlowLauncher.launch(vulkan, cmdLine).getIntent().getStringExtra("unity");
    }

    @Test
    public void vulkan11DeviceGetsForceVulkanAppended() {
        // 0x00401000 is Vulkan 1.1 in Vulkan's version encoding.
        assertEquals("-logFile out.log -force-vulkan", start(0x00401000, "-logFile out.log"));
    }

    // The rules that override or withhold VkQuality's answer.

    @Test
    public void vulkan13DeviceIsForcedToGles() {
        // 0x00403000 is Vulkan 1.3.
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
        // With no feature, the library cannot start and the command line passes through unchanged.
        assertEquals("-logFile out.log", start(null, "-logFile out.log"));
    }
}
