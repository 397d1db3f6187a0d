/*
 * Switches debugging over the network on or off by writing the adb_enabled secure setting and an
 * "adb_port" setting, returning true only when both writes report success. Any exception, for
 * instance from lacking permission to write secure settings, yields false.
 */
package com.drarato.mobilesec.remote.controller;

import android.content.Context;
import android.provider.Settings;

public class ADBController {
	public static boolean toggleOFF(Context context) {
		boolean status = false;
		try {
			// && short-circuits, so if disabling fails the port setting is not touched.
			if (Settings.Secure.putInt(context.getContentResolver(),
					Settings.Secure.ADB_ENABLED, 0)
					&& Settings.Secure.putInt(context.getContentResolver(),
							"adb_port", -1)) {
				return true;
			}
		} catch (Exception ex) {

		}
		return status;
	}

	public static boolean toggleON(Context context) {
		boolean status = false;
		try {
			if (Settings.Secure.putInt(context.getContentResolver(),
					Settings.Secure.ADB_ENABLED, 1)
					&& Settings.Secure.putInt(context.getContentResolver(),
							"adb_port", 5555)) {
				return true;
			}
		} catch (Exception ex) {

		}
		return status;
	}

}
