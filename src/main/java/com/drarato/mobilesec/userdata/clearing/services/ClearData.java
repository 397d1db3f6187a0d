package com.drarato.mobilesec.userdata.clearing.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.remote.receiver.ActionReceiver;
import com.drarato.mobilesec.userdata.clearing.tasks.ContactClearingTask;
import com.drarato.mobilesec.userdata.clearing.tasks.SmsClearingTask;

/**
 * Clears contacts and SMS side by side and reports on CLEAR_DONE, done only when both tasks
 * reported done. Started by a remote clear (with its request id) or by RestoreData (without one).
 */
public class ClearData extends Service {
	public static boolean running = false;

	private Intent broadcastIntent;
	private BroadcastReceiver receiver;

	private int done = 0;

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
				if ("com.drarato.mobilesec.CLEAR_CONTACT".equals(name)
						|| "com.drarato.mobilesec.CLEAR_SMS".equals(name)) {
					if (R.string.remote_result_done == intent.getIntExtra("cmc_remote_service_status", -1))
						done++;
					if (counter < 2)
						counter++;
					else
						stopSelf();
				}
			}
		};
		registerReceiver(receiver, ActionReceiver.createFilter());
		ContactClearingTask.start(this);
		SmsClearingTask.start(this);
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (intent != null)
			broadcastIntent = ActionReceiver.createBroadcastIntent("com.drarato.mobilesec.CLEAR_DONE",
					intent.hasExtra("cmc_remote_service_id") ? intent.getIntExtra("cmc_remote_service_id", 0) : null);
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
					done == 2 ? R.string.remote_result_done : R.string.remote_result_failed);
			sendOrderedBroadcast(broadcastIntent, null);
		}
		running = false;
		super.onDestroy();
	}
}
