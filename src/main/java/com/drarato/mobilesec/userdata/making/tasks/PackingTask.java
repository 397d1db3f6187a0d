package com.drarato.mobilesec.userdata.making.tasks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.helper.FileHelper;
import com.drarato.mobilesec.remote.receiver.ActionReceiver;

import java.util.ArrayList;

/**
 * Packs the already-made contact and SMS backup files into one internal zip. A manual run shows a
 * progress dialog and result alerts; a remote run only broadcasts PACKING_DONE.
 */
public class PackingTask extends AsyncTask<Void, Void, Boolean> {
	private String tag = this.getClass().getSimpleName();	
	private Context context;

	private boolean isManualTask;
	private ProgressDialog pd;
	private Intent broadcastIntent;
	
	private SharedPreferences prefs;
	private ArrayList<String> fileList;
	
	public PackingTask(Context context, boolean isRemoteTask){
		this.context = context;
		// The flag is stored inverted: true here means the user started the task and it may show
		// dialogs.
		this.isManualTask = !isRemoteTask;
		this.prefs = CMCConfig.getPrefs(context);
		this.fileList = new ArrayList<String>();
	}
	
	@Override
	protected void onPreExecute() {
		// check status
		if(isManualTask){
			// show progress dialog
			pd = ProgressDialog.show(
						context,
						context.getString(R.string.bak_dialog_header_makedata), 
						context.getString(R.string.gnr_wait), 
						true, false
			);
		}
		
		// create receiver broadcast
        broadcastIntent = ActionReceiver.createBroadcastIntent("com.drarato.mobilesec.PACKING_DONE", null);
		
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {		
		try {
			// backup contact file already make
			String fileContact = prefs.getString("BACKUP_HASH_CONTACT_GET", "") + ".contact";
			// A file is listed only when its backup status flag is set; its name is the stored
			// hash plus a type extension.
			if(prefs.getBoolean("BACKUP_STATUS_CONTACT", false))
				fileList.add(fileContact);
			else
				Log.i(tag, "Backup contact was skipped or disable!");
			
			// backup sms file already make
			String fileSms = prefs.getString("BACKUP_HASH_SMS_GET", "") + ".sms";
			if(prefs.getBoolean("BACKUP_STATUS_SMS", false))
				fileList.add(fileSms);
			else
				Log.i(tag, "Backup sms was skipped or disable!");
			
			// check file list count
			if(fileList.size() == 0){
				Log.i(tag, "All backup data was skipped or up to date!");
				// A null list marks "nothing to pack"; onPostExecute reads true with a null list
				// as the up-to-date case.
				fileList = null;
				return true;
			} else {
				// compress user data to backup file
				String backupTarget = "backup.zip";
				// A false from compression is reported as failure; the zip is written as
				// backup.zip in internal storage.
				if(!FileHelper.compressInternal(context, backupTarget, fileList))
					return false;
				else {
					FileHelper.getInternalFilePath(context, backupTarget);
				}
			}
		} catch(Exception ex){
			// Any exception also nulls the list and returns false, so the failure alert shows
			// rather than the up-to-date one.
			Log.e(tag, "exception: " + ex.getMessage());
			ex.printStackTrace();
			fileList = null;
			return false;
		}
		
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// manual task result
		if(isManualTask){
			// dismiss progress dialog
			if(pd != null){
				pd.dismiss();
				// A success with files packed shows no alert; only the up-to-date and failed cases
				// do.
				if(result && fileList == null)
					alert(context.getString(R.string.bak_dialog_header_makedata), context.getString(R.string.bak_dialog_result_makedata_uptodate));
				else if(!result)
					alert(context.getString(R.string.bak_dialog_header_makedata), context.getString(R.string.bak_dialog_result_makedata_failed));
			}
		}
		
		// remote task result
        if(result)
        	broadcastIntent.putExtra("cmc_remote_service_status", R.string.remote_result_done);
        // Sent on every result; without the done status extra, a listener sees the status as
        // missing.
        context.sendOrderedBroadcast(broadcastIntent, null);
		
		super.onPostExecute(result);
	}
	
	@Override
	protected void onCancelled() {
		// Cancelling still sends the intent, with no status, so listeners learn the task ended.
		context.sendOrderedBroadcast(broadcastIntent, null);
		if(pd != null)
			pd.dismiss();
		
		super.onCancelled();
	}

	private void alert(String title, String msg){
		new AlertDialog.Builder(context)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(title)
			.setMessage(msg)
			.setPositiveButton(context.getString(R.string.gnr_ok), null)
	        .show();
	}
	
	// start hidden task
		private static PackingTask task;		
		/**
		 * Starts a remote run with no dialog; returns false and starts nothing while an earlier
		 * run is pending or running.
		 */
		public static boolean start(Context context){
			boolean result = false;
			if((task == null) || task.getStatus() == Status.FINISHED){
				task = new PackingTask(context, true);
				task.execute();
				result = true;
			}
			
			return result;
		}
		
		/**
		 * Returns true when nothing is running; otherwise the result of cancelling with
		 * interruption.
		 */
		public static boolean stop(){
			if(task != null && task.getStatus() != Status.FINISHED){
				return task.cancel(true);
			}
			
			return true;
		}
	
}
