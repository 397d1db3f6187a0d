package com.drarato.mobilesec.web.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.helper.FileHelper;
import com.drarato.mobilesec.helper.HashHelper;
import com.drarato.mobilesec.remote.receiver.ActionReceiver;
import com.drarato.mobilesec.web.apis.FileDownloadingApi;
import com.drarato.mobilesec.web.utils.WebUtils;

import org.ksoap2.serialization.SoapObject;

/**
 * Downloads the BAK file of the account into restore.zip and reports on DOWNLOAD_BAK_FILE. The
 * file is kept only when its length and MD5 match the ones the server sent with it.
 */
public class BakFileDownloadTask extends AsyncTask<Void, Void, Boolean> {
	private Context context;
	private Intent broadcastIntent;

	@Override
	protected void onPreExecute() {
		// create receiver broadcast
		broadcastIntent = ActionReceiver.createBroadcastIntent("com.drarato.mobilesec.DOWNLOAD_BAK_FILE", null);

		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean result = false;
		try {
			SoapObject response = new FileDownloadingApi(WebUtils.getSessionKey(context),
					CMCConfig.WEB_FILE_BAK).download();
			byte[] content = Base64.decode(response.getProperty(FileDownloadingApi.RESULT_DOWNLOAD_PROPERTY).toString(),
					Base64.DEFAULT);
			int length = Integer.parseInt(response.getProperty(FileDownloadingApi.RESULT_FILE_LENGTH_PROPERTY).toString());
			String hash = response.getProperty(FileDownloadingApi.RESULT_MD5_HASH_PROPERTY).toString();

			if (content.length == length && hash.equalsIgnoreCase(HashHelper.md5(content)))
				result = FileHelper.writeToInternal(context, CMCConfig.RESTORE_FILE_ZIP, content);
			else
				Log.e("BakFileDownloadTask", "Length or hash is not matched");
		} catch (Exception ex) {
			Log.e("BakFileDownloadTask", "exception: " + ex.getMessage());
		}

		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// remote task result
		if (result)
			broadcastIntent.putExtra("cmc_remote_service_status", R.string.remote_result_done);
		context.sendOrderedBroadcast(broadcastIntent, null);

		super.onPostExecute(result);
	}

	private BakFileDownloadTask(Context context) {
		this.context = context;
	}

	// start task
	private static BakFileDownloadTask task;
	/**
	 * Returns false and starts nothing while an earlier run is pending or running.
	 */
	public static boolean start(Context context) {
		boolean result = false;
		if ((task == null) || task.getStatus() == Status.FINISHED) {
			task = new BakFileDownloadTask(context);
			task.execute();
			result = true;
		}

		return result;
	}
}
