package com.drarato.mobilesec.web.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.helper.FileHelper;
import com.drarato.mobilesec.helper.HashHelper;
import com.drarato.mobilesec.remote.receiver.ActionReceiver;
import com.drarato.mobilesec.web.apis.FileUploadingApi;
import com.drarato.mobilesec.web.utils.WebUtils;

import org.ksoap2.serialization.SoapObject;

/**
 * Uploads the packed backup.zip as the BAK file of the account and reports on UPLOAD_BAK_FILE.
 */
public class BakFileUploadTask extends AsyncTask<Void, Void, Boolean> {
	private Context context;
	private Intent broadcastIntent;

	@Override
	protected void onPreExecute() {
		// create receiver broadcast
		broadcastIntent = ActionReceiver.createBroadcastIntent("com.drarato.mobilesec.UPLOAD_BAK_FILE", null);

		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean result = false;
		byte[] content = FileHelper.readByteFromInternal(context, CMCConfig.BACKUP_FILE_ZIP);

		if (content != null) {
			try {
				// the token is the MD5 of the content sent
				SoapObject response = new FileUploadingApi(content, CMCConfig.WEB_FILE_BAK,
						HashHelper.md5(content), WebUtils.getSessionKey(context)).upload();
				result = Boolean.parseBoolean(response.getProperty(FileUploadingApi.RESULT_UPLOAD_PROPERTY).toString());
			} catch (Exception ex) {
				Log.e("BakFileUploadTask", "exception: " + ex.getMessage());
			}
		} else
			Log.e("BakFileUploadTask", "File's not existed");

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

	private BakFileUploadTask(Context context) {
		this.context = context;
	}

	// start task
	private static BakFileUploadTask task;
	/**
	 * Returns false and starts nothing while an earlier run is pending or running.
	 */
	public static boolean start(Context context) {
		boolean result = false;
		if ((task == null) || task.getStatus() == Status.FINISHED) {
			task = new BakFileUploadTask(context);
			task.execute();
			result = true;
		}

		return result;
	}
}
