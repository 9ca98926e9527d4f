/*
 * Starts YarnFlowActivity under Robolectric, either as a manual run driven by system properties or
 * through launch(), which both test classes use. start() registers the device's Vulkan version and
 * chip model, prints the command line the engine got, and with a hub url opens the sheet, prints
 * what it loaded and backs out.
 */
package com.taltetia.yarnflow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.cyvavel.connect.CyvavelConnectWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

// Starts the app under Robolectric: -Dunity is the launch command line, -Dvulkan the
// device's Vulkan hardware version (hex), -Dsoc its Build.SOC_MODEL, -Dhub a hub url.
@RunWith(RobolectricTestRunner.class)
public class YarnFlowLauncher {

    @Test
    public void start() {
        String vulkan = System.getProperty("vulkan");
        if (System.getProperty("soc") != null) {
            ShadowBuild.setSystemOnChipModel(System.getProperty("soc"));
        }
        // Integer.decode accepts the hex form such as 0x00401000, and throws on a malformed value.
        Activity activity = launch(vulkan == null ? null : Integer.decode(vulkan),
                System.getProperty("unity", ""));
        System.out.println("Engine command line: " + activity.getIntent().getStringExtra("unity"));

        String hub = System.getProperty("hub");
        if (hub == null) return;
        CyvavelConnectWebView.open(activity, hub, 0, 0.9f,
                () -> System.out.println("Hub sheet closed"));
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        System.out.println("Hub sheet loaded: " + shadowOf(web).getLastLoadedUrl());
        ShadowDialog.getLatestDialog().onBackPressed();
        // One second lets the slide-out finish so the close message prints.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    // Launches YarnFlowActivity on a device reporting the given Vulkan hardware version
    // (null: none), with cmdLine in the intent's unity extra.
    public static Activity launch(Integer vulkan, String cmdLine) {
        // The feature must be in place before setup, because the activity reads it while being
        // created.
        if (vulkan != null) {
            FeatureInfo feature = new FeatureInfo();
            feature.name = PackageManager.FEATURE_VULKAN_HARDWARE_VERSION;
            feature.version = vulkan;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addSystemAvailableFeature(feature);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("unity", cmdLine);
        return Robolectric.buildActivity(YarnFlowActivity.class, intent).setup().get();
    }

    private static WebView findWebView(android.view.View view) {
        // Depth first: returns the first WebView met, or null when the tree has none.
        if (view instanceof WebView) return (WebView) view;
        if (!(view instanceof android.view.ViewGroup)) return null;
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            WebView found = findWebView(group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
