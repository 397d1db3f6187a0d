package com.drarato.mobilesec.userdata.making.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.remote.receiver.ActionReceiver;
import com.drarato.mobilesec.userdata.making.tasks.ContactCollectingTask;
import com.drarato.mobilesec.userdata.making.tasks.PackingTask;
import com.drarato.mobilesec.userdata.making.tasks.SmsCollectingTask;
import com.drarato.mobilesec.web.tasks.BakFileUploadTask;

/**
 * Runs a remote backup as a chain: collect contacts and SMS side by side, pack, then upload. The
 * backup is done only when the upload reports done; BACKUP_DONE carries the request id.
 */
public class BackupData extends Service {
	public static boolean running = false;

	private Intent broadcastIntent;
	private BroadcastReceiver receiver;

	private boolean done = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		receiver = new BroadcastReceiver() {
			private int counter = 1;

			@Override
			public void onReceive(Context context, Intent intent) {
				String name = intent.getStringExtra("cmc_remote_service_name");
				int resultCode = intent.getIntExtra("cmc_remote_service_status", -1);
				if ("com.drarato.mobilesec.BACKUP_CONTACT".equals(name)
						|| "com.drarato.mobilesec.BACKUP_SMS".equals(name)) {
					if (counter < 2)
						counter++;
					else
						PackingTask.start(context);
				} else if ("com.drarato.mobilesec.PACKING_DONE".equals(name)) {
					if (R.string.remote_result_done != resultCode)
						stopSelf();
					else
						BakFileUploadTask.start(BackupData.this);
				} else if ("com.drarato.mobilesec.UPLOAD_BAK_FILE".equals(name)) {
					done = R.string.remote_result_done == resultCode;
					stopSelf();
				}
			}
		};
		registerReceiver(receiver, ActionReceiver.createFilter());
		SharedPreferences prefs = CMCConfig.getPrefs(this);
		if (!prefs.getBoolean("ST_BACKUP_CONTACT", true)) {
			sendOrderedBroadcast(ActionReceiver.createBroadcastIntent("com.drarato.mobilesec.BACKUP_CONTACT", null), null);
			CMCConfig.save(this, "BACKUP_STATUS_CONTACT", false);
		} else
			ContactCollectingTask.start(this);
		if (!prefs.getBoolean("ST_BACKUP_SMS", true)) {
			sendOrderedBroadcast(ActionReceiver.createBroadcastIntent("com.drarato.mobilesec.BACKUP_SMS", null), null);
			CMCConfig.save(this, "BACKUP_STATUS_SMS", false);
		} else
			SmsCollectingTask.start(this);
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (intent != null)
			broadcastIntent = ActionReceiver.createBroadcastIntent("com.drarato.mobilesec.BACKUP_DONE",
					intent.getIntExtra("cmc_remote_service_id", 0));
		else
			stopSelf();
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		if (receiver != null)
			unregisterReceiver(receiver);
		if (broadcastIntent != null) {
			broadcastIntent.putExtra("cmc_remote_service_status",
					done ? R.string.remote_result_done : R.string.remote_result_failed);
			sendOrderedBroadcast(broadcastIntent, null);
		}
		running = false;
		super.onDestroy();
	}
}
