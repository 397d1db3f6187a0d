/*
 * Follows external media mounts and removals: on mount it starts file watching again and on
 * removal it stops it, then shows a notification. Nothing happens when the saved monitor mode is
 * off. StartWatchingTask and StopWatchingTask coordinate with each other, so overlapping mount and
 * removal broadcasts are queued through their restart flag rather than run together.
 */
package com.drarato.mobilesec.protection.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.CMCNotification;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.protection.monitor.tasks.StartWatchingTask;
import com.drarato.mobilesec.protection.monitor.tasks.StopWatchingTask;

public class StorageActionReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		/* Check if protection is off */
		int mode = CMCConfig.getPrefs(context).getInt("ST_FILE_MONITOR_MODE", 
				R.string.set_protection_title_default);
		
		// The mode preference falls back to the default mode when unset, so media events act
		// unless monitoring was explicitly turned off.
		if (mode == R.string.set_protection_title_file_off)
			return; /* Do Nothing, Protection is off */
		
		String action = intent.getAction();
		// The path is taken from the broadcast's data URI and is used only in the log lines.
		String path = intent.getData().getPath();
		String info = "";
		String detail = "";
		
		if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
			Log.e("StorageActionReceiver", "Media mounted: " + path);
			info = context.getString(R.string.noti_info_mediamounted);
			detail = context.getString(R.string.noti_detail_protectionrestart);
			
			StartWatchingTask.execute(context);
		} else
		if (Intent.ACTION_MEDIA_REMOVED.equals(action)) {
			Log.e("StorageActionReceiver", "Media removed: " + path);
			info = context.getString(R.string.noti_info_mediaremoved);
			detail = context.getString(R.string.noti_detail_protectionstop);
			
			StopWatchingTask.execute(context);
		} else
		if (Intent.ACTION_MEDIA_UNMOUNTABLE.equals(action)) {
			// An unmountable medium only sets the info text: detail stays empty and watching is
			// left unchanged.
			Log.e("StorageActionReceiver", "Media unmountable: " + path);
			info = context.getString(R.string.noti_info_mediaunmountable);
		}
		
		// The notification is posted for every action that passes the mode check, with empty
		// strings for an action none of the branches handles.
		CMCNotification noti = new CMCNotification(context, CMCNotification.DEFAULT);
		noti.finishNotification(info, detail, 0, 0);
	}
}
