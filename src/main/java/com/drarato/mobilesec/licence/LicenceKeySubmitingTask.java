/*
 * Submits a three-part licence key to the server off the UI thread while a blocking progress
 * dialog is shown, then stores the returned licence info and tells the user the outcome.
 * doInBackground joins the parts as "A-B-C", sends them with the account email, phone number and a
 * double MD5 check value, and wraps the reply in a Licence whose status decides success.
 * onPostExecute replaces license.lic in internal storage with licence info fetched for the device
 * uid. On status 0 it also updates the account and re-initialises any open settings screens before
 * alerting. Callers must pass at least three strings to execute.
 */
package com.drarato.mobilesec.licence;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.database.tables.AccountTbl;
import com.drarato.mobilesec.helper.FileHelper;
import com.drarato.mobilesec.helper.HashHelper;
import com.drarato.mobilesec.setting.layouts.AccountSettings;
import com.drarato.mobilesec.setting.layouts.AntiTheftGenericSettings;
import com.drarato.mobilesec.setting.layouts.AntiTheftNormalSettings;

import java.io.File;
import java.util.List;

public class LicenceKeySubmitingTask extends AsyncTask<String, Void, List<String>> {
	private ProgressDialog pd;
	private Context context;
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order, so
	 * it is set by the time it is read.
	 */
	private Licence submittedResult;
	/**
	 * Set only in onPostExecute, so it reads false until the task has finished.
	 */
	public boolean isSuccessful = false;
	
	public LicenceKeySubmitingTask(Context context) {
		super();
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		// The last two arguments make the dialog indeterminate and not cancelable, so it stays
		// until onPostExecute dismisses it.
		pd = ProgressDialog.show(context, 
				context.getString(R.string.lic_dialog_header_submit), context.getString(R.string.gnr_wait), true, false);
	}

	@Override
	protected List<String> doInBackground(String... params) {
		// Fewer than three parameters throws ArrayIndexOutOfBoundsException here.
		String key1 = params[0], key2 = params[1], key3 = params[2];
		
		String uid = Licence.getUid(context);
		
		AccountTbl account = new AccountTbl(context);
		
		// The email fills two arguments. For parts "AAA", "BBB", "CCC" the key sent is
		// "AAA-BBB-CCC", and the check value is MD5 applied twice to uid + "adr" + "AAA-BBB-CCC" +
		// phone number + "CCC".
		List<String> submittedInfo = Licence.submitLicenceKey(context, 
				String.format("%s-%s-%s", key1, key2, key3),  
				account.Email,
				account.Email, 
				account.PhoneNumber, 
				HashHelper.md5(HashHelper.md5(uid + "adr" + String.format("%s-%s-%s", key1, key2, key3) + account.PhoneNumber + key3)), 
				uid);
		
		submittedResult = new Licence(submittedInfo);
		
		// Licence info is fetched whatever the submit status, so license.lic is rewritten on
		// failure too.
		List<String> licInfo = Licence.getLicenceInfo(uid);
			
		return licInfo;
	}

	@Override
	protected void onPostExecute(List<String> licInfo) {
		pd.dismiss();
        File f = new File(FileHelper.getInternalFilePath(context, "license.lic"));
        // A file that exists but is not writable is left in place before writeToInternal runs.
        if (f.exists() && f.canWrite()) {
        	f.delete();
        }
		FileHelper.writeToInternal(context, "license.lic", licInfo);
		if (submittedResult.status == 0) {
			isSuccessful = true;
			AccountTbl account = new AccountTbl(context);
			// Only the success path updates the account.
			account.update(context, 4);
			// cap nhat lai cac giao dien trong trang Settings
			if (AccountSettings.instance != null) {
				AccountSettings.instance.init();
			}
			if (AntiTheftGenericSettings.instance != null) {
				AntiTheftGenericSettings.instance.init();
			}
			if (AntiTheftNormalSettings.instance != null) {
				AntiTheftNormalSettings.instance.initClear();
				AntiTheftNormalSettings.instance.initRestore();
			}
			alert(R.string.lic_dialog_header_submit, R.string.gnr_successfully);
		} else {
			isSuccessful = false;
			String[] errDetails = context.getResources().getStringArray(R.array.lic_submit_detail);
			// The status indexes lic_submit_detail: status 2 shows its third entry, while a
			// negative status or one at or past the array length falls back to the generic failure
			// message.
			if (submittedResult.status >= 0 &&
				submittedResult.status < errDetails.length) {
				alert(R.string.lic_dialog_header_submit, errDetails[submittedResult.status]);
			} else {
				alert(R.string.lic_dialog_header_submit, R.string.lic_dialog_result_submit_failed);
			}	
		}
	}

	private void alert(int title, int msg) {
		new AlertDialog.Builder(context)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(title)
		.setMessage(msg)
		.setPositiveButton(R.string.gnr_ok, null).show();		
	}
	
	/**
	 * Same dialog as the int overload, for a message already resolved to text, such as an entry of
	 * lic_submit_detail.
	 */
	private void alert(int title, String msg) {
		new AlertDialog.Builder(context)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(title)
		.setMessage(msg)
		.setPositiveButton(R.string.gnr_ok, null).show();		
	}
}
