/*
 * Creating an Update starts the update at once: with a network connection it launches a
 * ListingTask for the given run mode and update type, unless one is still running. Offline, only
 * visible mode shows a warning dialog.
 */
package com.drarato.mobilesec.update;

import android.app.Activity;
import android.os.AsyncTask;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.dialog.utils.DialogUtils;
import com.drarato.mobilesec.update.tasks.ListingTask;
import com.drarato.mobilesec.web.utils.WebUtils;

public class Update {
	/**
	 * Types act as bit flags in DownloadingTask: ALL is 3, which is 1|2, so it passes both checks.
	 */
	public static final int TYPE_UPDATE_DB = 1;
	public static final int TYPE_UPDATE_APP = 2;
	public static final int TYPE_UPDATE_ALL = 3;
	
	public static final int RUN_MODE_VISIBLE = 1;
	public static final int RUN_MODE_INVISIBLE = 2;
	
	public static final int RESULT_OK = 0;
	public static final int RESULT_ERROR = 1;
	public static final int RESULT_CANCEL = 2;
	
	/**
	 * Static, so every Update shares one listing task and a new one starts only after the last one
	 * finished.
	 */
	private static ListingTask task = null;
	
	private Activity activity;
	private int type;
	private int mode;
	
	public Update(Activity activity, int runMode, int updateType) {
		this.activity = activity;
		this.type = updateType;
		this.mode = runMode;
		onUpdate();
	}

	private void onUpdate() {
		if (WebUtils.isNetworkConnected(activity)) {
			if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
				task = new ListingTask(activity, mode, type);
				task.execute();
			}
		} else {
			if (mode == RUN_MODE_VISIBLE)
				DialogUtils.showWarningDialog(activity, activity.getString(R.string.upd_dialog_header_update), activity.getString(R.string.gnr_no_network_connection));
		}
	}

}
