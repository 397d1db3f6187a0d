package com.drarato.mobilesec.userdata.restoring.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.helper.FileHelper;
import com.drarato.mobilesec.remote.receiver.ActionReceiver;
import com.drarato.mobilesec.utils.FileUtils;

import java.io.File;

/**
 * Unpacks the downloaded restore.zip from internal storage and reports on UNPACKING_DONE. The
 * result stays false if the file is missing, not writable or cannot be deleted.
 */
public class UnpackingTask extends AsyncTask<Void, Void, Boolean> {
	private Context context;
	private Intent broadcastIntent;
	
	@Override
	protected void onPreExecute() {
		// create receiver broadcast
        broadcastIntent = ActionReceiver.createBroadcastIntent("com.drarato.mobilesec.UNPACKING_DONE", null);
		
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean result = false;
		File restoreFile = FileUtils.getInternalFile(context, "restore.zip");
		
		if(restoreFile != null && restoreFile.exists()){
			// read restore file
			byte[] restoreContent = FileHelper.readByteFromInternal(context, restoreFile.getName());
				
			// delete restore file
			if(restoreFile.canWrite()){
				// Unzipping runs only after a successful delete, so a later run cannot pick up the
				// same file; if the delete fails nothing is unpacked.
				if(restoreFile.delete())				
					result = FileHelper.unzipByte(context, restoreContent);
				else {
					Log.e("UnpackingTask", "Delete file failed");
				}
			} else 
				Log.e("UnpackingTask", "Write file failed");
		} else
			Log.e("UnpackingTask", "File's not existed");			
		
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// remote task result
        if(result)
        	broadcastIntent.putExtra("cmc_remote_service_status", R.string.remote_result_done);
        context.sendOrderedBroadcast(broadcastIntent, null);
		
		super.onPostExecute(result);
	}
	
	@Override
	protected void onCancelled() {
		// Cancelling still broadcasts without a status, which RestoreData treats as failure and
		// stops.
		context.sendOrderedBroadcast(broadcastIntent, null);
		
		super.onCancelled();
	}

	private UnpackingTask(Context context){
		this.context = context;
	}

	// start task	
	private static UnpackingTask task;		
	/**
	 * Returns false and starts nothing while an earlier run is pending or running.
	 */
	public static boolean start(Context context){
		boolean result = false;
		if((task == null) || task.getStatus() == Status.FINISHED){
			task = new UnpackingTask(context);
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
