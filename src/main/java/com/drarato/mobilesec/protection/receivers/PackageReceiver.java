/*
 * Scans each newly installed package's APK on a background task and records the outcome. onReceive
 * strips the "package:" prefix from the data string, looks up the package, stores name, APK path
 * and info in receiver fields, and starts ScanTask. The task runs the engine off the main thread,
 * then on the main thread stores a scan row and a detected row, updates two counters in
 * preferences, posts a notification and, for a detection, opens a popup. The stored fields must be
 * set before execute, since the task reads them later.
 */
package com.drarato.mobilesec.protection.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.CMCNotification;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.database.tables.DetectedTbl;
import com.drarato.mobilesec.database.tables.ScanTbl;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.engine.CMCEngine;
import com.drarato.mobilesec.popup.PopupActivity;

/**
 * <p>PackageReceiver - scans newly installed packages</p>
 */
public class PackageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		/* Package Adding Action */
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			/* Fix packagename */
			addedPackageName = intent.getDataString().substring("package:".length());
			/* Fix packageinfo*/
			try {
				// getPackageInfo throws NameNotFoundException when the package is not found, so
				// the scan starts only after a successful lookup; on failure nothing is scanned
				// and only the stack trace is printed.
				addedPackageInfo = context.getPackageManager().getPackageInfo(addedPackageName, 0);
				// The APK file at this path is what the engine scans and what both tables record.
				addedFilePath = addedPackageInfo.applicationInfo.publicSourceDir;
				new ScanTask(context).execute();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} 
	}
	
	/**
	 * These belong to this receiver, made for one broadcast, and are read later by its ScanTask,
	 * so each scan reports the values of its own install.
	 */
	private String addedPackageName;
	private String addedFilePath;
	private PackageInfo addedPackageInfo;
	
	/**
	 * <p>ScanTask - scans the installed package file</p>
	 */
	private class ScanTask extends AsyncTask<Void, Void, String> {

		private Context context;

		public ScanTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			/* Scan the file */
			CMCEngine engine = new CMCEngine(context);
			// The returned string is the detection result: onPostExecute treats non-null as
			// malware found and null as a clean file.
			return engine.detectMalware(addedFilePath);
		}
		
		@Override
		protected void onPostExecute(String result) {
			/* Insert SQLite */
			/* Create scanned infected list */
			ScanTbl scanTbl = new ScanTbl(CMCNotification.REALTIME_SCAN);
			scanTbl.totalScanned = 1;
			// The scan row is inserted first because its id links the detected row to it.
			long scanId = DatabaseUtils.insert(context, scanTbl);
			
			/* Insert infected data */
			DetectedTbl detectedTbl = new DetectedTbl(context, scanId, CMCNotification.REALTIME_SCAN, addedFilePath);
			detectedTbl.update(context, result);
			
			/* Add total file scanned */
			SharedPreferences preferences = CMCConfig.getPrefs(context);
			SharedPreferences.Editor editor = preferences.edit();
			
			int totalDetected = preferences.getInt("TOTAL_DETECTED_FILE", 0);
			// Detected grows only for a non-null result, captured grows on every scan: with 3 and
			// 10 stored, malware gives 4 and 11, clean gives 3 and 11.
			editor.putInt("TOTAL_DETECTED_FILE", totalDetected + (result != null ? 1 : 0));
			
			int totalCaptured = preferences.getInt("TOTAL_CAPTURED_FILE", 0) + 1;
			editor.putInt("TOTAL_CAPTURED_FILE", totalCaptured);
			editor.commit();
			
			/* Notification */
			String info;
			// The notification reads as the package name followed by the malware or safe string.
			String verb = result != null ? context.getString(R.string.noti_detail_malware) : 
											context.getString(R.string.noti_detail_safe);
			info = String.format("%s %s", addedPackageName, verb);
			CMCNotification noti = new CMCNotification(context, CMCNotification.DEFAULT);
			noti.finishNotification("", info, 0, 0);
			
			/* Create popup */
			if (result != null)
				PopupActivity.startProtectionPopup(context, addedFilePath, 
									addedPackageName, addedPackageInfo.applicationInfo.name,
									result);
			super.onPostExecute(result);
		}
	}
}
