package com.drarato.mobilesec.userdata.restoring.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.remote.receiver.ActionReceiver;
import com.drarato.mobilesec.userdata.utils.UserDataUtils;

/**
 * Restores SMS in the background and reports on RESTORE_SMS. Instances come only from start(), so
 * one runs at a time.
 */
public class SmsRestoringTask extends AsyncTask<Void, Void, Boolean> {
	private Context context;
	private Intent broadcastIntent;
	
	@Override
	protected void onPreExecute() {
		// create receiver broadcast
        broadcastIntent = ActionReceiver.createBroadcastIntent("com.drarato.mobilesec.RESTORE_SMS", null);
		
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			return UserDataUtils.restoreSms(context);
		} catch(Exception ex){
			// The exception text goes in the detail extra; with no status set, listeners read this
			// as not done.
			broadcastIntent.putExtra("cmc_remote_service_detail", "exception: " + ex.getMessage());
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// remote task result
        if(result)
        	broadcastIntent.putExtra("cmc_remote_service_status", R.string.remote_result_done);
        // Sent on every outcome; the status extra alone marks success.
        context.sendOrderedBroadcast(broadcastIntent, null);
		
		super.onPostExecute(result);
	}
	
	@Override
	protected void onCancelled() {
		// Cancelling still broadcasts without a status, so RestoreData's counter still advances.
		context.sendOrderedBroadcast(broadcastIntent, null);
		
		super.onCancelled();
	}

	private SmsRestoringTask(Context context){
		this.context = context;
	}

	// start task	
	private static SmsRestoringTask task;		
	/**
	 * Returns false and starts nothing while an earlier run is pending or running.
	 */
	public static boolean start(Context context){
		boolean result = false;
		
		Log.e("SmsRestore", "start");
		
		if((task == null) || task.getStatus() == Status.FINISHED){
			task = new SmsRestoringTask(context);
			task.execute();
			result = true;
		}
		
		return result;
	}
	
	// stop task
	public static boolean stop(){
		if(task != null && task.getStatus() != Status.FINISHED){
			return task.cancel(true);
		}
		
		return true;
	}
}
