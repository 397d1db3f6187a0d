/*
 * Runs the same licence-key submission as a started service, taking the key parts from the start
 * intent and reporting the outcome through an ordered broadcast instead of dialogs. onStart builds
 * a RENEWING_DONE broadcast intent tagged with the caller's service id, stores the keys in fields
 * and starts a SubmitTask unless the previous one has not finished. The task submits the key,
 * rewrites license.lic with freshly fetched licence info, updates the account on status 0, fills
 * the broadcast with a status string id and a detail message, and sends it. Its onPostExecute then
 * stops the service.
 */
package com.drarato.mobilesec.licence;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.database.tables.AccountTbl;
import com.drarato.mobilesec.helper.FileHelper;
import com.drarato.mobilesec.helper.HashHelper;
import com.drarato.mobilesec.remote.receiver.ActionReceiver;

import java.io.File;
import java.util.List;

public class RemoteSubmitLicenceKeyService extends Service {
	public static boolean running = false;
	private String tag = this.getClass().getSimpleName();
	
	private Intent broadcastIntent;
	private String[] Keys;
	
	/**
	 * Static, so the check in start covers tasks started by any instance of this service in the
	 * process.
	 */
	private static SubmitTask task;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// A null intent carries no keys or service id, so the service stops without submitting.
		if (intent != null) {
			// The service id extra defaults to 0 when absent and is handed to
			// createBroadcastIntent together with the action name.
			broadcastIntent = ActionReceiver.createBroadcastIntent("com.drarato.mobilesec.RENEWING_DONE", 
					intent.getIntExtra("cmc_remote_service_id", 0));
			// SubmitTask reads indexes 0 to 2, so this array needs at least three entries.
			Keys = intent.getStringArrayExtra("cmc_remote_service_detail");
			start();
		} else {
			stopSelf();
		}
		super.onStart(intent, startId);
	}
	
	/**
	 * onStart assigns broadcastIntent and Keys before this check, so they change even when a task
	 * is already running.
	 */
	private boolean start() {
		boolean isStarted = false;
		// A new task starts only when none exists or the last one is FINISHED; while one is
		// PENDING or RUNNING this returns false.
		if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
			task = new SubmitTask();
			task.execute();
			isStarted = true;
		}
		return isStarted;
	}
	
	
	
	@Override
	public void onDestroy() {
		running = false;
		super.onDestroy();
	}

	private class SubmitTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {		
			AccountTbl account = new AccountTbl(RemoteSubmitLicenceKeyService.this);
			
			String uid = Licence.getUid(RemoteSubmitLicenceKeyService.this);
			
			// Same request and double-MD5 check value as the dialog-driven task, built from
			// Keys[0] to Keys[2].
			List<String> submittedInfo = Licence.submitLicenceKey(RemoteSubmitLicenceKeyService.this, 
					String.format("%s-%s-%s", Keys[0], Keys[1], Keys[2]),  
					account.Email,
					account.Email, 
					account.PhoneNumber, 
					HashHelper.md5(HashHelper.md5(uid + "adr" + String.format("%s-%s-%s", Keys[0], Keys[1], Keys[2]) + account.PhoneNumber + Keys[2])), 
					uid);
			
			Licence submittedResult = new Licence(submittedInfo);
			
			List<String> licInfo = Licence.getLicenceInfo(uid);
	        // The file replacement happens here on the background thread, before the status is
	        // examined.
	        File f = new File(FileHelper.getInternalFilePath(RemoteSubmitLicenceKeyService.this, "license.lic"));
	        if (f.exists() && f.canWrite()) {
	        	f.delete();
	        }
			FileHelper.writeToInternal(RemoteSubmitLicenceKeyService.this, "license.lic", licInfo);
			
			if (submittedResult.status == 0) {
				account.update(RemoteSubmitLicenceKeyService.this, 4);
				// The status extra is a string resource id, not text, while the detail extra is
				// resolved text.
				broadcastIntent.putExtra("cmc_remote_service_status", R.string.remote_result_done);
				broadcastIntent.putExtra("cmc_remote_service_detail", 
						RemoteSubmitLicenceKeyService.this.getString(R.string.gnr_successfully));
			} else {
				broadcastIntent.putExtra("cmc_remote_service_status", R.string.remote_result_failed);

				String[] errDetails = RemoteSubmitLicenceKeyService.this.getResources().getStringArray(R.array.lic_submit_detail);
				// In-range statuses take their text from lic_submit_detail; any other value
				// reports gnr_error.
				if (submittedResult.status >= 0 &&
					submittedResult.status < errDetails.length) {
					Log.i(tag, "License status: " + submittedResult.status);
					broadcastIntent.putExtra("cmc_remote_service_detail", errDetails[submittedResult.status]);
				} else {
					broadcastIntent.putExtra("cmc_remote_service_detail", 
							RemoteSubmitLicenceKeyService.this.getString(R.string.gnr_error));
				}	
				
			}
			// Sent with no receiver permission, so it reaches receivers for this action one at a
			// time in priority order.
			sendOrderedBroadcast(broadcastIntent, null);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread after the broadcast has been sent, ending the service once
			// the task is done; onDestroy then clears running.
			RemoteSubmitLicenceKeyService.this.stopSelf();
			super.onPostExecute(result);
		}
	
	}
	
}
