package com.taltetia.yarnflow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;

import com.cyvavel.connect.CyvavelConnectWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

// Starts the app under Robolectric: -Dunity is the launch command line, -Dvulkan the
// device's Vulkan hardware version (hex), -Dsoc its Build.SOC_MODEL, -Dhub a hub url.
@RunWith(RobolectricTestRunner.class)
public class YarnFlowLauncher {

    @Test
    public void start() {
        String vulkan = System.getProperty("vulkan");
        if (vulkan != null) {
            FeatureInfo feature = new FeatureInfo();
            feature.name = PackageManager.FEATURE_VULKAN_HARDWARE_VERSION;
            feature.version = Integer.decode(vulkan);
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                    .addSystemAvailableFeature(feature);
        }
        if (System.getProperty("soc") != null) {
            ReflectionHelpers.setStaticField(Build.class, "SOC_MODEL", System.getProperty("soc"));
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("unity", System.getProperty("unity", ""));
        Activity activity = Robolectric.buildActivity(YarnFlowActivity.class, intent).setup().get();
        System.out.println("Engine command line: " + activity.getIntent().getStringExtra("unity"));

        String hub = System.getProperty("hub");
        if (hub == null) return;
        CyvavelConnectWebView.open(activity, hub, 0, 0.9f,
                () -> System.out.println("Hub sheet closed"));
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        System.out.println("Hub sheet loaded: " + shadowOf(web).getLastLoadedUrl());
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    private static WebView findWebView(android.view.View view) {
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
