package com.drarato.mobilesec.userdata.making.tasks;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.helper.FileHelper;
import com.drarato.mobilesec.helper.HashHelper;
import com.drarato.mobilesec.parser.sms.SmsPullParser;
import com.drarato.mobilesec.phone.Sms;
import com.drarato.mobilesec.remote.receiver.ActionReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the phone's SMS to backup.sms and reports on BACKUP_SMS. Only a content that changed
 * since the last backup is kept as "<hash>.sms" and flagged for packing.
 */
public class SmsCollectingTask extends AsyncTask<Void, Void, Boolean> {
	private Context context;
	private Intent broadcastIntent;
	private static SmsCollectingTask task;
	private Exception e;

	@Override
	protected void onPreExecute() {
		broadcastIntent = ActionReceiver.createBroadcastIntent("com.drarato.mobilesec.BACKUP_SMS", null);
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean changed = false;
		try {
			List<Sms> messages = new ArrayList<Sms>();
			Cursor cursor = context.getContentResolver().query(Sms.SMS_URI,
					new String[] { Sms.ADDRESS, Sms.DATE, Sms.TYPE, Sms.BODY }, null, null, Sms.DATE);
			while (cursor.moveToNext()) {
				Sms sms = new Sms();
				sms.address = cursor.getString(0);
				sms.date = cursor.getLong(1);
				sms.type = cursor.getInt(2);
				sms.body = cursor.getString(3);
				messages.add(sms);
			}
			cursor.close();

			String path = FileHelper.getInternalFilePath(context, CMCConfig.BACKUP_FILE_SMS_GET);
			new SmsPullParser(path).writeXml(messages, path);
			byte[] content = FileHelper.readByteFromInternal(context, CMCConfig.BACKUP_FILE_SMS_GET);
			String hash = HashHelper.md5(content);
			if (!hash.equals(CMCConfig.getPrefs(context).getString("BACKUP_HASH_SMS_GET", ""))) {
				changed = FileHelper.writeToInternal(context, hash + ".sms", content);
				if (changed)
					CMCConfig.save(context, "BACKUP_HASH_SMS_GET", hash);
			}
			CMCConfig.save(context, "BACKUP_STATUS_SMS", changed);
			return true;
		} catch (Exception e) {
			this.e = e;
			CMCConfig.save(context, "BACKUP_STATUS_SMS", false);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (!result) {
			broadcastIntent.putExtra("cmc_remote_service_status", R.string.remote_result_failed);
			broadcastIntent.putExtra("cmc_remote_service_detail", "exception: " + e.getMessage());
		} else
			broadcastIntent.putExtra("cmc_remote_service_status", R.string.remote_result_done);
		context.sendOrderedBroadcast(broadcastIntent, null);
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		broadcastIntent.putExtra("cmc_remote_service_status", R.string.remote_result_stopped);
		context.sendOrderedBroadcast(broadcastIntent, null);
		super.onCancelled();
	}

	private SmsCollectingTask(Context context) {
		this.context = context;
	}

	public static boolean start(Context context) {
		if (task == null || task.getStatus() == Status.FINISHED) {
			task = new SmsCollectingTask(context);
			task.execute();
			return true;
		} else
			return false;
	}
}
