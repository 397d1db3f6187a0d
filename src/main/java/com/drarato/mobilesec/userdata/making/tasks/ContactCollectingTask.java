package com.drarato.mobilesec.userdata.making.tasks;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.helper.FileHelper;
import com.drarato.mobilesec.helper.HashHelper;
import com.drarato.mobilesec.parser.contact.ContactInfo;
import com.drarato.mobilesec.parser.contact.ContactPullParser;
import com.drarato.mobilesec.parser.contact.EmailInfo;
import com.drarato.mobilesec.parser.contact.PhoneInfo;
import com.drarato.mobilesec.remote.receiver.ActionReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the phone's contacts to backup.contact and reports on BACKUP_CONTACT. Only a content
 * that changed since the last backup is kept as "<hash>.contact" and flagged for packing.
 */
public class ContactCollectingTask extends AsyncTask<Void, Void, Boolean> {
	private Context context;
	private Intent broadcastIntent;
	private static ContactCollectingTask task;
	private Exception e;

	@Override
	protected void onPreExecute() {
		broadcastIntent = ActionReceiver.createBroadcastIntent("com.drarato.mobilesec.BACKUP_CONTACT", null);
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean changed = false;
		try {
			List<ContactInfo> contacts = new ArrayList<ContactInfo>();
			Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
					new String[] { Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2 },
					Data.MIMETYPE + " IN (?, ?, ?)",
					new String[] { StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE },
					Data.RAW_CONTACT_ID);
			// rows come grouped by raw contact: a new id starts a new contact
			long lastId = -1;
			ContactInfo contact = null;
			while (cursor.moveToNext()) {
				if (cursor.getLong(0) != lastId) {
					lastId = cursor.getLong(0);
					contact = new ContactInfo();
					contacts.add(contact);
				}
				String mimetype = cursor.getString(1);
				if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype))
					contact.name = cursor.getString(2);
				else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype))
					contact.phoneNumbers.add(new PhoneInfo(cursor.getString(2), cursor.getInt(3)));
				else
					contact.emailAddresses.add(new EmailInfo(cursor.getString(2), cursor.getInt(3)));
			}
			cursor.close();

			String path = FileHelper.getInternalFilePath(context, CMCConfig.BACKUP_FILE_CONTACT_GET);
			new ContactPullParser(path).writeXml(contacts, path);
			byte[] content = FileHelper.readByteFromInternal(context, CMCConfig.BACKUP_FILE_CONTACT_GET);
			String hash = HashHelper.md5(content);
			if (!hash.equals(CMCConfig.getPrefs(context).getString("BACKUP_HASH_CONTACT_GET", ""))) {
				changed = FileHelper.writeToInternal(context, hash + ".contact", content);
				if (changed)
					CMCConfig.save(context, "BACKUP_HASH_CONTACT_GET", hash);
			}
			CMCConfig.save(context, "BACKUP_STATUS_CONTACT", changed);
			return true;
		} catch (Exception e) {
			this.e = e;
			CMCConfig.save(context, "BACKUP_STATUS_CONTACT", false);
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

	private ContactCollectingTask(Context context) {
		this.context = context;
	}

	public static boolean start(Context context) {
		if (task == null || task.getStatus() == Status.FINISHED) {
			task = new ContactCollectingTask(context);
			task.execute();
			return true;
		} else
			return false;
	}
}
