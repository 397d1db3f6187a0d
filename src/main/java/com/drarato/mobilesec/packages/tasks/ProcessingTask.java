/*
 * Shows a processing dialog and disables the ProtectionActivity component while a background
 * thread waits on a shared flag. It then re-enables the component when the wait ends. Callers run
 * execute; onPreExecute sets isRunning, shows the dialog and disables the component, and
 * doInBackground busy-waits until other code sets isRunning to false. Either onPostExecute or
 * onCancelled then restores the component.
 */
package com.drarato.mobilesec.packages.tasks;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.drarato.mobilesec.customview.dialog.activities.ProcessingDialog;
import com.drarato.mobilesec.protection.activities.ProtectionActivity;

public class ProcessingTask extends AsyncTask<Void, Void, Boolean> {
	
	
	private ProcessingDialog pd;
	private Context context;
	/**
	 * Volatile so the spinning background thread sees a write made on another thread; without it
	 * the loop could keep reading a stale true.
	 */
	public volatile boolean isRunning;
	private String contentString;
	
	public ProcessingTask(Context context, String contentString){
		this.context = context;
		this.contentString = contentString; 
	}
    
	@Override
	protected void onPreExecute() {
		// Set before the background starts, so a clear that comes early is not overwritten.
		isRunning = true;
		pd = new ProcessingDialog(context, contentString);
		pd.show();
		
		// DONT_KILL_APP changes the component state without stopping this app's process.
		context.getPackageManager().setComponentEnabledSetting(
				new ComponentName(context, ProtectionActivity.class),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		
		// Spins until isRunning is cleared from outside
		while (isRunning) {		
			
		}
		
		if (isRunning) {
			return false;
		}
		else {
			return true;
		}
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		
		if (result == true) {
			if (pd != null){
				pd.dismiss();
			}
		}
		
		context.getPackageManager().setComponentEnabledSetting(
				new ComponentName(context, ProtectionActivity.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		
		super.onPostExecute(result);
	}
	
	@Override
	protected void onCancelled() {
		
		
		// Dismissed here whatever the outcome, because AsyncTask calls onCancelled instead of
		// onPostExecute after a cancel.
		if (pd != null) {
			pd.dismiss();
		}
		
		context.getPackageManager().setComponentEnabledSetting(
				new ComponentName(context, ProtectionActivity.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

		super.onCancelled();
	}

}
