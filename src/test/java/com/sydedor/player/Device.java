package com.sydedor.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The device's part in starting the player: an installed WebView, and the boot broadcast. */
final class Device {
    private Device() {}

    /** Broadcasts BOOT_COMPLETED and returns the intent that BootReceiver started. */
    static Intent boot() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Boots the device and creates, starts and resumes the activity that boot started. */
    static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class, boot()).setup();
    }
}
