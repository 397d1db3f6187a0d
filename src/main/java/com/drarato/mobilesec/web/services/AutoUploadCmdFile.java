package com.drarato.mobilesec.web.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.helper.HashHelper;
import com.drarato.mobilesec.parser.result.RemoteResultHandler;
import com.drarato.mobilesec.remote.receiver.ActionReceiver;
import com.drarato.mobilesec.utils.FileUtils;
import com.drarato.mobilesec.utils.PackageManagerUtils;
import com.drarato.mobilesec.web.apis.FileUploadingApi;
import com.drarato.mobilesec.web.utils.WebUtils;

import org.ksoap2.serialization.SoapObject;

import java.io.File;

/**
 * Every 15 minutes writes the pending command results to result.xml (RemoteResultHandler) and
 * uploads that file as the account's command file (type CMD), which answers the commands. The
 * file is removed once the server took it, so each result goes once.
 */
public class AutoUploadCmdFile extends Service {

	private static PendingIntent intent;
	private static boolean enable = false;

	private BroadcastReceiver receiver;

	private static void setRepeating(Context context) {

		if (intent == null)
			intent = PendingIntent.getService(context, 0, new Intent(context,
					AutoUploadCmdFile.class),
					PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
				AlarmManager.INTERVAL_FIFTEEN_MINUTES, intent);

		Log.i("AutoUploadCmdFile", "ON");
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
					AutoUploadCmdFile.class),
					PendingIntent.FLAG_CANCEL_CURRENT);

		enable = false;

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(intent);

		Log.e("AutoUploadCmdFile", "OFF");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("com.drarato.mobilesec.RESULT_WRITTEN".equals(intent.getStringExtra("cmc_remote_service_name")))
					new UploadTask().execute();
			}
		};
		registerReceiver(receiver, ActionReceiver.createFilter());
		// a writing already running is left to end; the next alarm tries again
		if (!RemoteResultHandler.start(this, RemoteResultHandler.TYPE_WRITING, null))
			stopSelf();
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (receiver != null)
			unregisterReceiver(receiver);
		super.onDestroy();
	}

	private class UploadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			File file = new File(PackageManagerUtils.getCMCRemoteDir() + "/" + CMCConfig.REMOTE_RESULT_FILE);
			byte[] content = FileUtils.readByte(file.getAbsolutePath());

			if (content != null && content.length > 0) {
				try {
					SoapObject response = new FileUploadingApi(content, CMCConfig.WEB_FILE_CMD,
							HashHelper.md5(content), WebUtils.getSessionKey(AutoUploadCmdFile.this)).upload();
					if (Boolean.parseBoolean(response.getProperty(FileUploadingApi.RESULT_UPLOAD_PROPERTY).toString()))
						file.delete();
				} catch (Exception ex) {
					Log.e("AutoUploadCmdFile", "exception: " + ex.getMessage());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			AutoUploadCmdFile.this.stopSelf();
			super.onPostExecute(result);
		}
	}
}
