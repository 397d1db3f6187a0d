package com.drarato.mobilesec.userdata.making.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.widget.Toast;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.remote.receiver.ActionReceiver;
import com.drarato.mobilesec.setting.configs.AntiTheftConfigs;
import com.drarato.mobilesec.userdata.making.tasks.ContactCollectingTask;
import com.drarato.mobilesec.userdata.making.tasks.PackingTask;
import com.drarato.mobilesec.userdata.making.tasks.SmsCollectingTask;
import com.drarato.mobilesec.utils.FileUtils;
import com.drarato.mobilesec.web.tasks.BakFileUploadTask;

public class AutoBackupData extends Service {
	private BroadcastReceiver receiver;
	static public boolean enable = false;
	static private PendingIntent intent = null;

	private static void setRepeating(Context context) {
		if (intent == null)
			intent = PendingIntent.getService(context, 0, new Intent(context,
					AutoBackupData.class), PendingIntent.FLAG_CANCEL_CURRENT);
		long interval = AntiTheftConfigs.backupInterval;
		long currTime = System.currentTimeMillis();
		long lastTime = CMCConfig.getPrefs(context).getLong("BACKUP_TIME_ALARM", -1);
		if (lastTime + interval < currTime)
			CMCConfig.save(context, "BACKUP_TIME_ALARM",
					lastTime = currTime);
		long fireTime = lastTime + interval;
		((AlarmManager) context.getSystemService(ALARM_SERVICE)).setRepeating(
				AlarmManager.RTC_WAKEUP, fireTime, interval, intent);
		try {
			Toast.makeText(
					context,
					String.format(
							context.getString(R.string.set_antitheft_noti_autobackup),
							FileUtils.getTimeDuration(context, fireTime - System.currentTimeMillis())),
					Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void enable(Context context) {
		if (enable) {
			disable(context);
			enable(context);
		} else {
			enable = true;
			setRepeating(context);
		}
	}

	public static void disable(Context context) {
		enable = false;
		if (intent == null)
			intent = PendingIntent.getService(context, 0, new Intent(context,
					AutoBackupData.class), PendingIntent.FLAG_CANCEL_CURRENT);
		((AlarmManager) context.getSystemService(ALARM_SERVICE)).cancel(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		CMCConfig.save(this, "BACKUP_TIME_ALARM", System.currentTimeMillis());
		receiver = new BroadcastReceiver() {
			private int counter = 1;

			@Override
			public void onReceive(Context context, Intent intent) {
				String name = intent.getStringExtra("cmc_remote_service_name");
				if ("com.drarato.mobilesec.BACKUP_CONTACT".equals(name)
						|| "com.drarato.mobilesec.BACKUP_SMS".equals(name)) {
					if (counter < 2)
						counter++;
					else
						PackingTask.start(context);
				} else if ("com.drarato.mobilesec.PACKING_DONE".equals(name)) {
					BakFileUploadTask.start(AutoBackupData.this);
					stopSelf();
				}
			}
		};
		registerReceiver(receiver, ActionReceiver.createFilter());
		SharedPreferences prefs = CMCConfig.getPrefs(this);
		boolean isAuto = prefs.getBoolean("ST_BACKUP_AUTO", false),
				backupContact = prefs.getBoolean("ST_BACKUP_CONTACT", true),
				backupSms = prefs.getBoolean("ST_BACKUP_SMS", true);
		if (!(isAuto & backupContact)) {
			sendOrderedBroadcast(ActionReceiver.createBroadcastIntent("com.drarato.mobilesec.BACKUP_CONTACT", null), null);
			CMCConfig.getPrefsEditor(this)
				.putBoolean("BACKUP_STATUS_CONTACT", false)
				.commit();
		} else
			ContactCollectingTask.start(this);
		if (!(isAuto & backupSms)) {
			sendOrderedBroadcast(ActionReceiver.createBroadcastIntent("com.drarato.mobilesec.BACKUP_SMS", null), null);
			CMCConfig.getPrefsEditor(this)
				.putBoolean("BACKUP_STATUS_SMS", false)
				.commit();
		} else
			SmsCollectingTask.start(this);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (receiver != null)
			unregisterReceiver(receiver);
		super.onDestroy();
	}
}
