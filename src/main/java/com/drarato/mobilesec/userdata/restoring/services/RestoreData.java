package com.drarato.mobilesec.userdata.restoring.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.remote.receiver.ActionReceiver;
import com.drarato.mobilesec.userdata.clearing.services.ClearData;
import com.drarato.mobilesec.userdata.restoring.tasks.ContactRestoringTask;
import com.drarato.mobilesec.userdata.restoring.tasks.SmsRestoringTask;
import com.drarato.mobilesec.userdata.restoring.tasks.UnpackingTask;
import com.drarato.mobilesec.web.tasks.BakFileDownloadTask;

/**
 * Runs a remote restore as a chain: download the backup, clear data, unpack, then restore contacts
 * and SMS side by side. Each step's completion broadcast starts the next.
 */
public class RestoreData extends Service {
	public static boolean running = false;

	private Intent broadcastIntent;
	private BroadcastReceiver receiver;
	
	private boolean done = true;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override 
	public void onCreate() {
		// create receiver
        receiver = new BroadcastReceiver() {
        	// Counts finished restore tasks from 1, so the second contact or SMS callback stops
        	// the service.
        	private int counter = 1;
        	
			@Override
			public void onReceive(Context context, Intent intent) {				
				String sname = intent.getStringExtra("cmc_remote_service_name");
				
				// download bak file done callback
				if("com.drarato.mobilesec.DOWNLOAD_BAK_FILE".equals(sname)){
					// move to clear data task
					int resultCode = intent.getIntExtra("cmc_remote_service_status", -1);
					// Any status other than done, including a missing extra read as -1, ends the
					// chain and marks the restore failed.
					if(R.string.remote_result_done != resultCode){
						done = false;
						stopSelf();
					} else 
						startService(new Intent(RestoreData.this, ClearData.class));
				} 
				
				// clear data done callback
				else if("com.drarato.mobilesec.CLEAR_DONE".equals(sname)){
					// move to unpacking task
					int resultCode = intent.getIntExtra("cmc_remote_service_status", -1);
					if(R.string.remote_result_done != resultCode){
						done = false;
						stopSelf();
					} else 
						UnpackingTask.start(RestoreData.this);
				} 
				
				// unpack done callback
				else if("com.drarato.mobilesec.UNPACKING_DONE".equals(sname)){
					// move to restoring data task
					int resultCode = intent.getIntExtra("cmc_remote_service_status", -1);
					if(R.string.remote_result_done != resultCode){
						done = false;
						stopSelf();
					} else {
						ContactRestoringTask.start(context);
						SmsRestoringTask.start(context);
					}
				} 
				
				// restoring data done callback
				else if("com.drarato.mobilesec.RESTORE_CONTACT".equals(sname) || "com.drarato.mobilesec.RESTORE_SMS".equals(sname)){
					// A failed contact or SMS restore marks the run failed but still waits for the
					// other task before stopping.
					int resultCode = intent.getIntExtra("cmc_remote_service_status", -1);
					if(R.string.remote_result_done != resultCode)
						done = false;
					if(counter < 2)
						counter++;
					else
						stopSelf();
				}
			}
        };
        // Registered before the first task starts, so that task's completion broadcast has a
        // listener.
        registerReceiver(receiver, ActionReceiver.createFilter());
		
        // start restore task
        BakFileDownloadTask.start(RestoreData.this);
        
		super.onCreate();
	}
	
	@Override 
	public void onStart(Intent intent, int startId) {
		// Only the start intent carries the request id for the RESTORE_DONE reply. With a null
		// intent the service stops without replying, since onDestroy broadcasts only when this
		// intent exists.
		if(intent != null){
			// create receiver broadcast
	        broadcastIntent = ActionReceiver.createBroadcastIntent(
						"com.drarato.mobilesec.RESTORE_DONE",
						intent.getIntExtra("cmc_remote_service_id", 0)
			);
		} else {
			// no intent, stop service
			stopSelf();
		}
		
		super.onStart(intent, startId);
    }
	
	@Override
	public void onDestroy() {
		// clear receiver
		if(receiver != null)
			unregisterReceiver(receiver);
		
		// done broadcast
		if(broadcastIntent != null){
	        // done stays true only if no step reported anything but done.
	        if(done)
	        	broadcastIntent.putExtra("cmc_remote_service_status", R.string.remote_result_done);
	        else
	        	broadcastIntent.putExtra("cmc_remote_service_status", R.string.remote_result_failed);
	        
	        sendOrderedBroadcast(broadcastIntent, null);
		}
        
		// clear flag
		running = false;
		
		super.onDestroy();
	}
}
