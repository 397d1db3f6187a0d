package com.drarato.mobilesec.userdata.restoring.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.remote.receiver.ActionReceiver;
import com.drarato.mobilesec.userdata.utils.UserDataUtils;

/**
 * Restores contacts in the background and reports on RESTORE_CONTACT. Instances come only from
 * start(), so one runs at a time.
 */
public class ContactRestoringTask extends AsyncTask<Void, Void, Boolean> {
	private Context context;
	private Intent broadcastIntent;
	
	@Override
	protected void onPreExecute() {
		// create receiver broadcast
        broadcastIntent = ActionReceiver.createBroadcastIntent("com.drarato.mobilesec.RESTORE_CONTACT", null);
		
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			return UserDataUtils.restoreContact(context);
		} catch(Exception ex){
			// The exception text goes in the detail extra; status stays unset, which listeners
			// read as not done.
			broadcastIntent.putExtra("cmc_remote_service_detail", "exception: " + ex.getMessage());
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// remote task result
        if(result)
        	broadcastIntent.putExtra("cmc_remote_service_status", R.string.remote_result_done);
        // Sent whether or not the restore worked; only the status extra tells success from
        // failure.
        context.sendOrderedBroadcast(broadcastIntent, null);
		
		super.onPostExecute(result);
	}
	
	@Override
	protected void onCancelled() {
		// Cancelling still broadcasts without a status, so RestoreData counts it as a failed task
		// and can finish.
		context.sendOrderedBroadcast(broadcastIntent, null);
		
		super.onCancelled();
	}

	private ContactRestoringTask(Context context){
		this.context = context;
	}

	// start task	
	private static ContactRestoringTask task;		
	/**
	 * Returns false and starts nothing while an earlier run is pending or running.
	 */
	public static boolean start(Context context){
		boolean result = false;
		
		Log.e("ContactRestore", "start");
		
		if((task == null) || task.getStatus() == Status.FINISHED){
			task = new ContactRestoringTask(context);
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
