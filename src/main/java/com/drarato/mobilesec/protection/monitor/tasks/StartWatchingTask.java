package com.drarato.mobilesec.protection.monitor.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.drarato.mobilesec.protection.monitor.bases.RecursiveFileObserver;

public class StartWatchingTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Latest start task, checked by execute() to tell whether one is still pending or running.
	 */
	public static StartWatchingTask task;
	private Context context;
	
	@Override
	protected Boolean doInBackground(Void... params) {
		/* Start watching */
		RecursiveFileObserver.register(context);	
		// The result is always null; nothing reads it.
		return null;
	}
	
	@Override
	protected void onCancelled() {
		StopWatchingTask.execute(context);
		super.onCancelled();
	}
	
	private StartWatchingTask(Context context) {
		this.context = context;
	}
	
	public static void execute(Context context) {
		// While a stop task is under way, this call only sets the restart flag: the stop starts
		// watching again when it is done.
		if ((StopWatchingTask.task != null) && (StopWatchingTask.task.getStatus() != AsyncTask.Status.FINISHED))
			StopWatchingTask.restart = true;
		else
		if ((StartWatchingTask.task == null) || (StartWatchingTask.task.getStatus() == AsyncTask.Status.FINISHED)) {
			task = new StartWatchingTask(context);
			task.execute();
		} else {
			/* Still running: stop it and restart afterwards */
			StopWatchingTask.restart = true;
			StopWatchingTask.execute(context);
		}
	}
	
	public static void cancel() {
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED)
			task.cancel(true);
	}
}
