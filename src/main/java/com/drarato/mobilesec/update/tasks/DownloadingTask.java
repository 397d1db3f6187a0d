/*
 * Downloads the listed files that the update type selects and whose MD5 differs from the stored
 * one, checks each one's size and MD5, and writes it to disk; onPostExecute then reports the
 * result or installs the app. doInBackground and onPostExecute share count and the result code. In
 * visible mode a progress dialog shows the current file name and two back presses cancel the task.
 */
package com.drarato.mobilesec.update.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.dialog.utils.DialogUtils;
import com.drarato.mobilesec.helper.FileHelper;
import com.drarato.mobilesec.helper.HashHelper;
import com.drarato.mobilesec.helper.HttpHelper;
import com.drarato.mobilesec.setting.layouts.UpdateSettings;
import com.drarato.mobilesec.update.Update;
import com.drarato.mobilesec.update.UpdateInfo;
import com.drarato.mobilesec.utils.FileUtils;
import com.drarato.mobilesec.utils.PackageManagerUtils;

import java.io.File;
import java.util.ArrayList;

public class DownloadingTask extends AsyncTask<ArrayList<UpdateInfo>, String, Integer> {

	private Activity activity = null;
	private DownloadProgressDialog mProgressDialog = null;
	private int type;
	private int mode;
	private String revision;
	private String tag = getClass().getSimpleName();
	
	/**
	 * The inner dialog cancels the task through this reference.
	 */
	private DownloadingTask task = this;
	private int backCount = 0;
	/**
	 * Number of files written in this run; onPostExecute treats zero as nothing new.
	 */
	private int count = 0;
	
	public DownloadingTask(Activity activity, String Revision, int runMode, int updateType) {
		this.activity = activity;
		revision = Revision;
		this.type = updateType;
		this.mode = runMode;
	}

	@Override
	protected void onPreExecute() {
		if (mode == Update.RUN_MODE_VISIBLE) {
    		mProgressDialog = new DownloadProgressDialog(activity);
    		mProgressDialog.setIndeterminate(false);
    		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		mProgressDialog.setCanceledOnTouchOutside(false);
    		mProgressDialog.show();
    	}
	}

	@Override
	protected Integer doInBackground(ArrayList<UpdateInfo>... params) {
		Integer result = Update.RESULT_OK;
		
		ArrayList<UpdateInfo> fileInfoList = params[0];
		
		if (mode == Update.RUN_MODE_VISIBLE) 
			count = 0;
		
		SharedPreferences.Editor editor = CMCConfig.getPrefsEditor(activity);
		SharedPreferences Prefs  = CMCConfig.getPrefs(activity);
		 
		try {
			for (UpdateInfo fileInfo : fileInfoList) {
				String hash = "";
				if (fileInfo.fileName.equals("CMCMobileSecurity.apk")) {
					// Filtering uses the type bits: with type 1 (DB) the APK is skipped because
					// 1&2 is 0; with type 2 (APP) both data files are skipped; any name other than
					// these three is skipped.
					if ((type & Update.TYPE_UPDATE_APP) == 0)
						continue;
					hash = Prefs.getString("ENGINE_MD5_CMC_APP", "");
				} else {
					if ((type & Update.TYPE_UPDATE_DB) == 0)
						continue;
					if (fileInfo.fileName.equals("CMC.Hash.bin")) {
						hash = Prefs.getString("ENGINE_MD5_CMC_HASH", "");
					} else if (fileInfo.fileName.equals("CMC.Sig.bin")) {
						hash = Prefs.getString("ENGINE_MD5_CMC_SIG", "");
					} else
						continue;
				}
				
				// Unlike needUpdate, this match is case-sensitive, so an MD5 differing only in
				// letter case is downloaded again.
				if (fileInfo.fileMd5.equals(hash))
					continue;
					
				if (mode == Update.RUN_MODE_VISIBLE) 
					publishProgress(String.format(activity.getString(R.string.upd_dialog_header_downloading), fileInfo.fileName));
				
				byte[] binaryContent = HttpHelper.doGetBinary(fileInfo.fileLocation);
				// A null body counts as failure; break ends the loop, so files written earlier in
				// the list stay in place.
				if (binaryContent == null) {
					Log.e(tag, "File not found");
					result = Update.RESULT_ERROR;
					break; 
				}
				
				// The length is checked before the MD5, which is compared ignoring case.
				if (fileInfo.fileSize != binaryContent.length) {
					Log.e(tag, "Hash is not matched");
					result = Update.RESULT_ERROR;
					break;
				} else {
					if (fileInfo.fileMd5.toString().equalsIgnoreCase(HashHelper.md5(binaryContent))) {
						
						File file = null;
						if (fileInfo.fileName.equals("CMCMobileSecurity.apk"))
							file = new File(PackageManagerUtils.getCMCAppDir() + "/" + fileInfo.fileName);
						else 
							file = new File(FileHelper.getInternalFilePath(activity, fileInfo.fileName));
						
						// An existing writable file is deleted first; one that is not writable is
						// left and the write is attempted anyway.
						if (file != null && file.exists()) {
							if (file.canWrite()) {
								if (!file.delete()) {
									Log.e(tag, "delete file failed");
									result = Update.RESULT_ERROR;
									break;
								}
							}
						}

						// The APK goes to the app directory and no stored hash is updated for it
						// here; data files go to internal storage.
						if (fileInfo.fileName.equals("CMCMobileSecurity.apk")) {
							if (!FileUtils.writeByte(binaryContent, file.getAbsolutePath())) {
								Log.e(tag, "write file failed");
								result = Update.RESULT_ERROR;
								break;
							}
						} else {
							if (!FileHelper.writeToInternal(activity, fileInfo.fileName, binaryContent)) {
								Log.e(tag, "write file failed");
								result = Update.RESULT_ERROR;
								break;
							}
							
							// A data file's hash is committed only after its write succeeded, so a
							// failed write keeps the old hash and the file is picked again next
							// run.
							if (fileInfo.fileName.equals("CMC.Hash.bin"))
								editor.putString("ENGINE_MD5_CMC_HASH", fileInfo.fileMd5);
							else if (fileInfo.fileName.equals("CMC.Sig.bin"))
								editor.putString("ENGINE_MD5_CMC_SIG", fileInfo.fileMd5);
							editor.commit();
						}
						count++;
						binaryContent = null;
					} else {
						Log.e(tag, "Hash is not matched");
						result = Update.RESULT_ERROR;
						binaryContent = null;
						break; 
					}
				}
			}
		} catch(Exception ex) {
			// Any exception ends the whole run with RESULT_ERROR.
			Log.e(tag, "exception: " + ex.getMessage());
			result = Update.RESULT_ERROR;
		}
		return result;
	}
	
	@Override
	protected void onProgressUpdate(String... message) {
		// Reached only in visible mode, the only mode that calls publishProgress and creates the
		// dialog.
		mProgressDialog.setMessage(message[0]);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		// The dialog exists only in visible mode, so the null check also covers invisible runs.
		if (mode == Update.RUN_MODE_VISIBLE && mProgressDialog != null) {
			mProgressDialog.dismiss();
			Toast.makeText(activity, R.string.set_dialog_toast_updatecanceled, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		if (mode == Update.RUN_MODE_VISIBLE && mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		
		// Order of checks: zero files written without an error means nothing was new; an OK result
		// reaches the success path; an error shows a dialog only in visible mode; anything else is
		// only logged.
		if (count == 0 && result != Update.RESULT_ERROR) {
			Log.d("DownloadingTask", "Downloaded none");
		} else if (result == Update.RESULT_OK) {
			
			if ((type & Update.TYPE_UPDATE_DB) != 0) {
				// The revision text must parse as an integer here, or Integer.valueOf throws on
				// the UI thread.
				CMCConfig.getPrefsEditor(activity)
					.putInt("SIG_VERSION", Integer.valueOf(revision))
					.putLong("SIG_UPDATE_TIME", System.currentTimeMillis())
					.commit();
				
				if (mode == Update.RUN_MODE_VISIBLE && 
						UpdateSettings.instance != null) {
					UpdateSettings.instance.init();
				}
			}
			
			// TYPE_UPDATE_ALL installs the app but shows no success dialog; other type values do
			// nothing here.
			switch(type){
				case Update.TYPE_UPDATE_DB:
					if (mode == Update.RUN_MODE_VISIBLE)
						DialogUtils.showWarningDialog(activity, R.string.upd_dialog_header_update, R.string.gnr_successfully, null);
					break;
				case Update.TYPE_UPDATE_APP:
					PackageManagerUtils.installCMCApp(activity);
					break;
				case Update.TYPE_UPDATE_ALL:
					PackageManagerUtils.installCMCApp(activity);
					break;
			}
		} else if (result == Update.RESULT_ERROR) {
			if (mode == Update.RUN_MODE_VISIBLE)
				DialogUtils.showWarningDialog(activity, R.string.upd_dialog_header_update, R.string.upd_dialog_title_update_error, null);
		} else {
			Log.i("DownloadingTask", "All files are up to date!");
		}
	}
	
	private class DownloadProgressDialog extends ProgressDialog {

		public DownloadProgressDialog(Context context) {
			super(context);
		}

		@Override
		public void onBackPressed() {
			// Only allow the user to cancel if they press back twice.
			backCount++;
			if (backCount < 2) {
				Toast.makeText(activity, R.string.set_dialog_toast_backpressed, Toast.LENGTH_SHORT).show();
				return;
			}
			// On the second press, cancel the asynctask and the progressdialog.
			else {
				task.cancel(true);
				super.onBackPressed();
			}
		}

	}
}
