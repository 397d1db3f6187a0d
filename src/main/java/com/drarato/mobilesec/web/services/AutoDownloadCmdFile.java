package com.drarato.mobilesec.web.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.helper.HashHelper;
import com.drarato.mobilesec.parser.remote.RemoteInfo;
import com.drarato.mobilesec.parser.result.RemoteResultHandler;
import com.drarato.mobilesec.parser.result.RemoteResultInfo;
import com.drarato.mobilesec.remote.controller.RemoteController;
import com.drarato.mobilesec.web.apis.FileDownloadingApi;
import com.drarato.mobilesec.web.utils.WebUtils;

import org.ksoap2.serialization.SoapObject;

import java.util.ArrayList;

/**
 * Fetches the account's command file (type CMD) every 15 minutes and runs its commands through
 * RemoteController as an SMS command would, then hands their results to RemoteResultHandler. The
 * MD5 of the last file fetched is kept, so a file is run once.
 */
public class AutoDownloadCmdFile extends Service {

	private static PendingIntent intent;
	private static boolean enable = false;
	private static DownloadTask task;

	private static void setRepeating(Context context) {

		if (intent == null)
			intent = PendingIntent.getService(context, 0, new Intent(context,
					AutoDownloadCmdFile.class),
					PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
				AlarmManager.INTERVAL_FIFTEEN_MINUTES, intent);

		Log.i("AutoDownloadCmdFile", "ON");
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
					AutoDownloadCmdFile.class),
					PendingIntent.FLAG_CANCEL_CURRENT);

		enable = false;

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(intent);

		Log.e("AutoDownloadCmdFile", "OFF");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
			task = new DownloadTask();
			task.execute();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private class DownloadTask extends AsyncTask<Void, Void, ArrayList<RemoteInfo>> {

		@Override
		protected ArrayList<RemoteInfo> doInBackground(Void... params) {
			try {
				SoapObject response = new FileDownloadingApi(WebUtils.getSessionKey(AutoDownloadCmdFile.this),
						CMCConfig.WEB_FILE_CMD).download();
				byte[] content = Base64.decode(response.getProperty(FileDownloadingApi.RESULT_DOWNLOAD_PROPERTY).toString(),
						Base64.DEFAULT);
				String hash = response.getProperty(FileDownloadingApi.RESULT_MD5_HASH_PROPERTY).toString();

				if (content.length > 0 && hash.equalsIgnoreCase(HashHelper.md5(content))
						&& !hash.equalsIgnoreCase(CMCConfig.getPrefs(AutoDownloadCmdFile.this).getString("WEB_TASK_DOWNLOAD", ""))) {
					CMCConfig.save(AutoDownloadCmdFile.this, "WEB_TASK_DOWNLOAD", hash);
					return RemoteInfo.parse(AutoDownloadCmdFile.this, content);
				}
			} catch (Exception ex) {
				Log.e("AutoDownloadCmdFile", "exception: " + ex.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<RemoteInfo> cmdList) {
			if (cmdList != null) {
				RemoteInfo.update(cmdList);

				ArrayList<RemoteResultInfo> resultList = new ArrayList<RemoteResultInfo>();
				RemoteInfo command;
				while ((command = RemoteInfo.get()) != null) {
					// the request of an SMS command: "KEYWORD email password [k1 k2 k3]"
					String request = command.key + " " + command.user + " " + command.pass;
					if (command.code == RemoteInfo.CODE_ADDKEY)
						request += " " + command.key1 + " " + command.key2 + " " + command.key3;
					resultList.add(RemoteResultInfo.create(command,
							RemoteController.start(AutoDownloadCmdFile.this, command.id, request), ""));
				}
				RemoteResultHandler.start(AutoDownloadCmdFile.this, RemoteResultHandler.TYPE_UPDATING, resultList);
			}
			stopSelf();
		}
	}
}
