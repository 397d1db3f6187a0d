/*
 * Switches mobile data by sending a broadcast to the system Settings widget provider, guarded by a
 * check of the mobile network state. toggleData sends the same intent for both directions, so
 * toggleON and toggleOFF only decide from isAvailable whether to send it. Their boolean means the
 * broadcast went out or no change was needed, not that the data state changed.
 */
package com.drarato.mobilesec.network.controller;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

public class HSDPAController {

    private static boolean toggleData(Context context) {
        boolean success;
        // Success only means sendBroadcast did not throw; whether the receiver acts is never
        // checked.
        try {
            Intent poke = new Intent();
            poke.setClassName("com.android.settings",
                    "com.android.settings.widget.SettingsAppWidgetProvider");
            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
            poke.setData(Uri.parse("5"));
            context.sendBroadcast(poke);
            success = true;
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    public static boolean isAvailable(Context context) {
        boolean available = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or mobile NetworkInfo leaves the result false.
        if (connectivityManager != null) {
            // Any state other than DISCONNECTED, CONNECTING included, counts as available.
            NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (info != null) {
                NetworkInfo.State state = info.getState();
                available = (state != NetworkInfo.State.DISCONNECTED);
            }
        }
        return available;
    }

    public static boolean toggleOFF(Context context) {
        if (!isAvailable(context)) {
            // Nothing to turn off, so this reports false without sending.
            return false;
        } else {
            return toggleData(context);
        }
    }

    public static boolean toggleON(Context context) {
        if (isAvailable(context)) {
            // Data already counts as up, so this reports true without sending.
            return true;
        } else {
            return toggleData(context);
        }
    }
}
