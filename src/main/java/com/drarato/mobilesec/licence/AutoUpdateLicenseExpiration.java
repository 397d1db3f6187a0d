/*
 * Keeps the account type in step with the expiration date in the stored license file. enable
 * schedules a daily RTC alarm that starts this service, counting from the last recorded check;
 * disable cancels that alarm. Each start runs the check, records the check time, re-initialises
 * the anti-theft configuration and stops the service. The static update(Context) runs the same
 * check without the bookkeeping that follows it. An unexpired license turns account type 3 into 4,
 * and an expired one turns 4 into 3.
 */
package com.drarato.mobilesec.licence;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.database.tables.AccountTbl;
import com.drarato.mobilesec.helper.FileHelper;
import com.drarato.mobilesec.setting.configs.AntiTheftConfigs;
import com.drarato.mobilesec.utils.FileUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AutoUpdateLicenseExpiration extends Service {

	/**
	 * Created lazily by setRepeating or disable with the same request code and intent, so cancel
	 * matches the scheduled alarm.
	 */
	private static PendingIntent intent;
	/**
	 * Set to true after any check whose expiration parses; nothing in this class resets it.
	 */
	public static boolean updated = false;
	private static boolean enable = false;

	private static void setRepeating(Context context) {

		if (intent == null)
			intent = PendingIntent.getService(context, 0, new Intent(context,
					AutoUpdateLicenseExpiration.class),
					PendingIntent.FLAG_CANCEL_CURRENT);

		long currTime = System.currentTimeMillis();
		long lastTime = CMCConfig.getPrefs(context).getLong(
				"LICENSE_LAST_CHECKED_TIME", -1);

		// if the last check is more than a day old, count from now
		if (lastTime + 86400000L < currTime) {
			lastTime = currTime;
			CMCConfig.save(context, "LICENSE_LAST_CHECKED_TIME", lastTime);
		}

		long fireTime = lastTime + 86400000L;

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake a sleeping device; the alarm repeats every 86400000 ms (24 hours).
		am.setRepeating(AlarmManager.RTC, fireTime, 86400000L, intent);

		Log.i("AutoUpdateLicenseExpiration",
				"ON. Start after "
						+ FileUtils.getTimeDuration(context,
								fireTime - System.currentTimeMillis()));
	}

	public static void enable(Context context) {

		// When already enabled, the alarm is cancelled and scheduled again; the inner call takes
		// the else branch because disable has cleared the flag.
		if (enable) {
			disable( context );
			enable( context );
		} 
		else {
			enable = true;
			
			setRepeating(context);
		}
	}

	public static void disable(Context context) {

		if (intent == null)
			intent = PendingIntent.getService(context, 0, new Intent(context,
					AutoUpdateLicenseExpiration.class),
					PendingIntent.FLAG_CANCEL_CURRENT);

		enable = false;

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(intent);

		Log.e("AutoUpdateLicenseExpiration", "OFF");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Update the account type.
	 * 
	 * @param context
	 */
	@SuppressLint("SimpleDateFormat")
	public static void update(Context context) {

		AccountTbl acc = new AccountTbl(context);

		// Only account types 3 and 4 are examined; any other type is left as is.
		if (acc.typeAccount == 3L
				|| acc.typeAccount == 4L) {

			String fileName = "license.lic";
			Licence lic = new Licence(FileHelper.readFromInternal(context,
					fileName));

			// The expiration must match this pattern; a null or malformed value throws, is caught
			// and logged, and leaves the account and updated unchanged.
			SimpleDateFormat formatter = new SimpleDateFormat(
					"MM/dd/yyyy hh:mm:ss");

			try {
				Date expirationDate = formatter.parse(lic.expiration);
				long expirationTime = expirationDate.getTime();

				// A time exactly at expiration counts as expired.
				if (System.currentTimeMillis() < (long) expirationTime) {

					if (acc.typeAccount == 3L) {
						acc.update(context, 4);
					}
				} else {

					if (acc.typeAccount == 4L) {
						acc.update(context, 3);
					}
				}

				updated = true;
			} catch (Exception ex) {
				Log.e("AutoUpdateLicenseExpiration", "" + ex.getMessage());
			}
		}
	}

	/**
	 * Update the account type.
	 */
	@SuppressLint("SimpleDateFormat")
	private void update() {

		AccountTbl acc = new AccountTbl(this);

		if (acc.typeAccount == 3L
				|| acc.typeAccount == 4L) {

			String fileName = "license.lic";
			Licence lic = new Licence(FileHelper.readFromInternal(this,
					fileName));

			SimpleDateFormat formatter = new SimpleDateFormat(
					"MM/dd/yyyy hh:mm:ss");

			try {
				Date expirationDate = formatter.parse(lic.expiration);
				long expirationTime = expirationDate.getTime();

				if (System.currentTimeMillis() < expirationTime) {

					if (acc.typeAccount == 3L) {
						acc.update(this, 4);
					}
				} else {

					if (acc.typeAccount == 4L) {
						acc.update(this, 3);
					}
				}

				updated = true;
			} catch (Exception ex) {
				Log.e("AutoUpdateLicenseExpiration", "" + ex.getMessage());
			} finally {
				CMCConfig.save(this, "LICENSE_LAST_CHECKED_TIME",
						System.currentTimeMillis());
				
				AntiTheftConfigs.init(this);
				
				stopSelf();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		update();

		return super.onStartCommand(intent, flags, startId);
	}
}
