/*
 * Boots the player as a device does, then prints what came up instead of asserting it: the
 * component that boot started, the URL the bridge loaded, the WebView client class, whether
 * SignageNative is registered, whether the screen is kept on, and the activity's lifecycle state.
 */
package com.sydedor.player;

import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the player in its host, Robolectric, as a device boots it: `mvn -q test -Dtest=StartPlayer`. */
@RunWith(RobolectricTestRunner.class)
public class StartPlayer {
    @Test
    public void start() {
        MainActivity activity = Device.start().get();
        System.out.println("Boot started: " + activity.getIntent().getComponent().flattenToShortString());
        WebView webView = activity.getBridge().getWebView();
        System.out.println("Bridge loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("WebView client: " + activity.getBridge().getWebViewClient().getClass().getName());
        System.out.println("SignageNative registered: " + (activity.getBridge().getPlugin("SignageNative") != null));
        // The same bit test on the window's layout flags that PlayerTest uses.
        boolean keptOn = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        System.out.println("Screen kept on: " + keptOn);
        System.out.println("Player running: " + activity.getLifecycle().getCurrentState());
    }
}
