/*
 * Hosts the Capacitor bridge, registers the native plugin, routes media requests to
 * MediaWebViewClient over the files/media directory, and keeps the screen on in immersive
 * full-screen mode. The kioskMode field is the state that applyKioskMode and the lifecycle
 * callbacks share. The plugin changes it through applyKioskMode, and focus gain and resume reapply
 * the last value, because the system can bring the bars back.
 */
package com.sydedor.player;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

import java.io.File;

public class MainActivity extends BridgeActivity {

    // Kiosk immersive mode is re-applied on every focus gain and resume.
    private boolean kioskMode = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the native plugin before the bridge initializes.
        registerPlugin(SignageNativePlugin.class);
        // getBridge is used only after this call, once the bridge has been set up.
        super.onCreate(savedInstanceState);

        // Expose downloaded media to the WebView via /__signage_media__/ — see MediaWebViewClient.
        File mediaDir = new File(getFilesDir(), "media");
        getBridge().setWebViewClient(new MediaWebViewClient(getBridge(), mediaDir));

        // Never sleep or lock while the player is meant to be on air.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        applyKioskMode(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Only gaining focus reapplies the mode; losing focus leaves the window as it is.
            applyKioskMode(kioskMode);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        applyKioskMode(kioskMode);
    }

    /**
     * Stores the requested state first so later focus and resume callbacks reapply it. On Android
     * 11 and up it hides or shows the bars through the insets controller, with a swipe revealing
     * them only briefly, and returns early if the window has no controller yet. On older versions,
     * passing 0 clears every immersive flag at once.
     */
    public void applyKioskMode(boolean enabled) {
        kioskMode = enabled;
        View decor = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController ctrl = getWindow().getInsetsController();
            if (ctrl == null) return;
            if (enabled) {
                ctrl.hide(WindowInsets.Type.systemBars());
                ctrl.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            } else {
                ctrl.show(WindowInsets.Type.systemBars());
            }
            return;
        }
        // Pre-Android-11 fallback.
        decor.setSystemUiVisibility(
            enabled ? (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN) : 0
        );
    }
}
