package com.drarato.mobilesec.web.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.helper.FileHelper;
import com.drarato.mobilesec.remote.receiver.ActionReceiver;
import com.drarato.mobilesec.web.apis.LocationReporting2Api;
import com.drarato.mobilesec.web.utils.WebUtils;

import org.ksoap2.serialization.SoapObject;

import java.util.List;

/**
 * Sends the location fixes kept in location.log, one a line, as the vectors of one report
 * (joined by ";") and reports on SEND_LOCATION. The file is removed once the server took them.
 */
public class LocationSendTask extends AsyncTask<Void, Void, Boolean> {
	private Context context;
	private Intent broadcastIntent;

	@Override
	protected void onPreExecute() {
		// create receiver broadcast
		broadcastIntent = ActionReceiver.createBroadcastIntent("com.drarato.mobilesec.SEND_LOCATION", null);

		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean result = false;
		List<String> vectors = FileHelper.readFromInternal(context, CMCConfig.LOCATION_FILE);

		if (vectors != null && vectors.size() > 0) {
			try {
				SoapObject response = new LocationReporting2Api(TextUtils.join(";", vectors),
						WebUtils.getSessionKey(context)).reportLocation();
				result = Boolean.parseBoolean(response.getProperty(LocationReporting2Api.RESULT_PROPERTY).toString());
				if (result)
					context.deleteFile(CMCConfig.LOCATION_FILE);
			} catch (Exception ex) {
				Log.e("LocationSendTask", "exception: " + ex.getMessage());
			}
		} else
			Log.i("LocationSendTask", "No location to send");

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

	private LocationSendTask(Context context) {
		this.context = context;
	}

	// start task
	private static LocationSendTask task;
	/**
	 * Returns false and starts nothing while an earlier run is pending or running.
	 */
	public static boolean start(Context context) {
		boolean result = false;
		if ((task == null) || task.getStatus() == Status.FINISHED) {
			task = new LocationSendTask(context);
			task.execute();
			result = true;
		}

		return result;
	}
}
