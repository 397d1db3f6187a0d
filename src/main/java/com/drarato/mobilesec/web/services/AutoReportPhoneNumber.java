package com.drarato.mobilesec.web.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.sim.features.SimFeatures;
import com.drarato.mobilesec.web.utils.WebUtils;

/**
 * Reports the phone number to the server every 15 minutes until a report succeeds
 * (SIM_REPORTED_STATE), then switches itself off.
 */
public class AutoReportPhoneNumber extends Service {

	private static PendingIntent intent;
	private static boolean enable = false;
	private static ReportTask task;

	private static void setRepeating(Context context) {

		if (intent == null)
			intent = PendingIntent.getService(context, 0, new Intent(context,
					AutoReportPhoneNumber.class),
					PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
				AlarmManager.INTERVAL_FIFTEEN_MINUTES, intent);

		Log.i("AutoReportPhoneNumber", "ON");
	}

	public static void enable(Context context) {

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
					AutoReportPhoneNumber.class),
					PendingIntent.FLAG_CANCEL_CURRENT);

		enable = false;

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(intent);

		Log.e("AutoReportPhoneNumber", "OFF");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!SimFeatures.needReport(this)) {
			disable(this);
			stopSelf();
		} else if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
			task = new ReportTask();
			task.execute();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private class ReportTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return WebUtils.reportPhoneNumber(AutoReportPhoneNumber.this);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				CMCConfig.save(AutoReportPhoneNumber.this, "SIM_REPORTED_STATE", true);
				disable(AutoReportPhoneNumber.this);
			}
			AutoReportPhoneNumber.this.stopSelf();
			super.onPostExecute(result);
		}
	}
}
