package com.drarato.mobilesec.protection.monitor.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.drarato.mobilesec.protection.monitor.bases.RecursiveFileObserver;

public class StopWatchingTask extends AsyncTask<Void, Void, Boolean> {
	
	public static StopWatchingTask task;
	private Context context;

	@Override
	protected Boolean doInBackground(Void... params) {
		/* Stop watching */
		RecursiveFileObserver.unregister(context);
		return null;
	}
	
	/**
	 * Runs on the main thread after unregister; a set restart flag is cleared and queues a new start.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		task = null;
		if (restart) {
			restart = false;
			StartWatchingTask.execute(context);
		}
		super.onPostExecute(result);
	}
	
	public static boolean restart = false;
	
	@Override
	protected void onCancelled() {
		/* Do Nothing */
	}
	
	private StopWatchingTask(Context context) {
		this.context = context;
	}
	
	/**
	 * At most one stop task runs at a time; calls while one is pending or running are dropped.
	 */
	public static void execute(Context context) {
		if ((task == null) || (task.getStatus() == AsyncTask.Status.FINISHED)) {
			task = new StopWatchingTask(context);
			task.execute();
		}
	}
}
