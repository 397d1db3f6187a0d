package com.drarato.mobilesec.userdata.clearing.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.remote.receiver.ActionReceiver;
import com.drarato.mobilesec.userdata.utils.UserDataUtils;

public class ContactClearingTask extends AsyncTask<Void, Void, Boolean> {
	private Context context;
	private Intent broadcastIntent;
	private static ContactClearingTask task;
	private Exception e;
	
	@Override
	protected void onPreExecute() {
		broadcastIntent = ActionReceiver.createBroadcastIntent("com.drarato.mobilesec.CLEAR_CONTACT", null);
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			UserDataUtils.clearContact(context);
			return true;			
		} catch (Exception e) {
			this.e = e;
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (!result) {
			broadcastIntent.putExtra("cmc_remote_service_status", R.string.remote_result_failed);
			broadcastIntent.putExtra("cmc_remote_service_detail", "exception: " + e.getMessage());
			context.sendOrderedBroadcast(broadcastIntent, null);
		} else {
			broadcastIntent.putExtra("cmc_remote_service_status", R.string.remote_result_done);
			context.sendOrderedBroadcast(broadcastIntent, null);
		}		
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		broadcastIntent.putExtra("cmc_remote_service_status", R.string.remote_result_stopped);
		context.sendOrderedBroadcast(broadcastIntent, null);
		super.onCancelled();
	}

	private ContactClearingTask(Context context) {
		this.context = context;
	}

	public static boolean start(Context context) {
		if (task == null || task.getStatus() == Status.FINISHED) {
			task = new ContactClearingTask(context);
			task.execute();
			return true;
		} else
			return false;
	}
	
	public static boolean stop() {
		return task == null || task.getStatus() == Status.FINISHED ? true : task.cancel(true);
	}
}
