/*
 * Stands in for what the phone gives the app and Robolectric lacks: the SMS and contacts providers,
 * the memory card that the device's mount table lists (stubs/bin/mount, EXTERNAL_STORAGE), and the
 * outside web servers (WebServer). The start and the tests call register() before the app runs.
 */
package com.drarato.mobilesec.stubs;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;

public class Device {

	public static WebServer register() {
		SmsProvider.register();
		ContactsProvider.register();
		File card = new File(System.getenv("EXTERNAL_STORAGE"));
		card.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(card.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try {
			return WebServer.start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
