/*
 * On a boot broadcast, fetches this package's launcher intent and starts it, logging and returning
 * if the package has no launcher entry or if starting fails.
 */
package com.sydedor.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts the player when the device boots.
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "SignageBoot";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is only logged, never checked, so any broadcast delivered here starts the
        // player.
        Log.i(TAG, "Boot signal received: " + (intent == null ? null : intent.getAction()));
        try {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch == null) {
                Log.e(TAG, "No launch intent; cannot start the player");
                return;
            }
            // Starting an activity from a receiver context needs a new task.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        } catch (Exception err) {
            // Any exception is caught and logged, so the receiver returns normally instead of
            // throwing at boot.
            Log.e(TAG, "Could not start the player at boot", err);
        }
    }
}
