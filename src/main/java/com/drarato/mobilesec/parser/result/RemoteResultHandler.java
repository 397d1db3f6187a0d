package com.drarato.mobilesec.parser.result;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.drarato.mobilesec.remote.receiver.ActionReceiver;

import java.util.ArrayList;

public class RemoteResultHandler extends AsyncTask<Void, Void, Void>{
	public static final int TYPE_UPDATING = 1;
	public static final int TYPE_WRITING = 2;
	
	private static RemoteResultHandler task;
	
	private Context context;
	private int runningType;
	private ArrayList<RemoteResultInfo> updateList;
	
	/**
	 * Static, so pending results outlive each task instance and carry over from an update to a
	 * later write.
	 */
	private static ArrayList<RemoteResultInfo> resultList = new ArrayList<RemoteResultInfo>();
	
	public static boolean running = false;
	
	private Intent broadcastIntent;
		
	private int indexOf(int cmdId, String cmdKey) {
		if (resultList != null) {
			for (int i = 0; i < resultList.size(); i++) {
				RemoteResultInfo cmd = resultList.get(i);
				if (cmd.id == cmdId && cmd.key.equalsIgnoreCase(cmdKey))
					return i;
			}
			return -1;
		} else {
			return -1;
		}
	}
	
	private void update() {
		if (updateList != null) {
			if (resultList == null)
				resultList = new ArrayList<RemoteResultInfo>();
			for (RemoteResultInfo result: updateList) {
				int i = indexOf(result.id, result.key);
				if (i != -1) {
					// Removing and re-adding moves the entry to the end, so each id/key pair has
					// at most one entry and the newest result is last.
					resultList.remove(i);
					resultList.add(result);
				} else {
					resultList.add(result);
				}
			}
		}
	}
		
	private void write() {
		// The pending list is emptied only when every entry was written; after a failure it is
		// kept for a later write.
		if (RemoteResultInfo.add(context, resultList)) {
			if (resultList == null)
				resultList = new ArrayList<RemoteResultInfo>();
			else
				resultList.clear();
		}
	}

	@Override
	protected void onPreExecute() {
		// Any type other than TYPE_UPDATING is treated as a write.
		if (runningType == TYPE_UPDATING)
			broadcastIntent = ActionReceiver.createBroadcastIntent("com.drarato.mobilesec.RESULT_UPDATED", null);
		else
			broadcastIntent = ActionReceiver.createBroadcastIntent("com.drarato.mobilesec.RESULT_WRITTEN", null);
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (runningType == TYPE_UPDATING)
			update();
		else
			write();
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {		
		running = false;
		context.sendOrderedBroadcast(broadcastIntent, null);
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		running = false;
		// A cancelled task still sends its broadcast, so listeners hear that it ended either way.
		context.sendOrderedBroadcast(broadcastIntent, null);
		super.onCancelled();
	}

	private RemoteResultHandler(Context context, int runningType, ArrayList<RemoteResultInfo> updateList) {
		super();
		this.context = context;
		this.runningType = runningType;
		this.updateList = updateList;
	}

	/**
	 * Only one task runs at a time. A new one starts only if none exists or the last has finished;
	 * otherwise this returns false and the given list is dropped, not queued.
	 */
	public static boolean start(Context context, int runningType, ArrayList<RemoteResultInfo> updateList) {
		boolean started = false;
		if (task == null || task.getStatus() == Status.FINISHED) {
			task = new RemoteResultHandler(context, runningType, updateList);
			task.execute();		
			started = true;
			running = true;				
		}
		return started;
	}
	
	public static boolean stop() {
		if (task == null || task.getStatus() == Status.FINISHED)
			return true;
		else
			return task.cancel(true);
	}
}
