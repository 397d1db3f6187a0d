package com.drarato.mobilesec.userdata.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.helper.FileHelper;
import com.drarato.mobilesec.parser.contact.ContactInfo;
import com.drarato.mobilesec.parser.contact.ContactPullParser;
import com.drarato.mobilesec.parser.contact.EmailInfo;
import com.drarato.mobilesec.parser.contact.PhoneInfo;
import com.drarato.mobilesec.parser.sms.SmsPullParser;
import com.drarato.mobilesec.phone.Sms;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts the unpacked restore.contact / restore.sms back into the phone's providers, and wipes the
 * contacts and SMS of the phone. Errors are thrown to the calling task.
 */
public class UserDataUtils {

	/**
	 * Each contact goes in as a new local raw contact with its name, phones and emails. Returns
	 * false when the file cannot be read.
	 */
	public static boolean restoreContact(Context context) throws Exception {
		List<ContactInfo> contacts = new ContactPullParser(
				FileHelper.getInternalFilePath(context, CMCConfig.RESTORE_FILE_CONTACT)).parse();
		if (contacts == null)
			return false;
		
		ContentResolver cr = context.getContentResolver();
		for (ContactInfo contact : contacts) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, null)
					.withValue(RawContacts.ACCOUNT_NAME, null)
					.build());
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.DISPLAY_NAME, contact.name)
					.build());
			for (PhoneInfo phone : contact.phoneNumbers)
				ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Data.RAW_CONTACT_ID, 0)
						.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.NUMBER, phone.number)
						.withValue(Phone.TYPE, phone.type)
						.build());
			for (EmailInfo email : contact.emailAddresses)
				ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Data.RAW_CONTACT_ID, 0)
						.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
						.withValue(Email.ADDRESS, email.email)
						.withValue(Email.TYPE, email.type)
						.build());
			cr.applyBatch(ContactsContract.AUTHORITY, ops);
		}
		return true;
	}

	/**
	 * Each message goes back with its address, date, type and body. Returns false when the file
	 * cannot be read.
	 */
	public static boolean restoreSms(Context context) throws Exception {
		List<Sms> messages = new SmsPullParser(
				FileHelper.getInternalFilePath(context, CMCConfig.RESTORE_FILE_SMS)).parse();
		if (messages == null)
			return false;
		
		ContentResolver cr = context.getContentResolver();
		for (Sms sms : messages) {
			ContentValues values = new ContentValues();
			values.put(Sms.ADDRESS, sms.address);
			values.put(Sms.DATE, sms.date);
			values.put(Sms.TYPE, sms.type);
			values.put(Sms.BODY, sms.body);
			cr.insert(Sms.SMS_URI, values);
		}
		return true;
	}

	public static void clearContact(Context context) {
		context.getContentResolver().delete(RawContacts.CONTENT_URI, null, null);
	}

	public static void clearSms(Context context) {
		context.getContentResolver().delete(Sms.SMS_URI, null, null);
	}
}
