/*
 * Runs the main dashboard screen. On start it checks at most once a day whether stored
 * next-version hashes differ from the current app, engine hash and signature values, and if so
 * opens an update popup. On each resume it starts file monitoring if needed and redraws three
 * status frames. The frames are first drawn from the stored clone-info row, then redrawn from a
 * record built on a background task. Menu items start a custom scan through a file picker and
 * confirmation screen, start a full scan through the scanning service, or open history or
 * settings.
 */
package com.drarato.mobilesec;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.drarato.mobilesec.customview.dialog.utils.DialogUtils;
import com.drarato.mobilesec.customview.widget.ProtectionFrame;
import com.drarato.mobilesec.customview.widget.ScanFileFrame;
import com.drarato.mobilesec.customview.widget.SmsFilterFrame;
import com.drarato.mobilesec.database.tables.CloneInfoTbl;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.history.activities.HistoryActivity;
import com.drarato.mobilesec.language.LanguageUtils;
import com.drarato.mobilesec.popup.PopupActivity;
import com.drarato.mobilesec.protection.monitor.bases.RecursiveFileObserver;
import com.drarato.mobilesec.protection.monitor.tasks.StartWatchingTask;
import com.drarato.mobilesec.scanning.activities.FileSelectionActivity;
import com.drarato.mobilesec.scanning.activities.ScanningConfirmActivity;
import com.drarato.mobilesec.scanning.logic.ScanningTaskCollection;
import com.drarato.mobilesec.scanning.services.ScanningService;
import com.drarato.mobilesec.setting.activities.Settings;
import com.drarato.mobilesec.setting.configs.ProtectionConfigs;
import com.drarato.mobilesec.utils.PackageManagerUtils;

import java.util.ArrayList;
import java.util.List;

public class CMCDashboard extends FragmentActivity {
	/**
	 * Set in onCreate. CMCNotification.finishNotification reads it to reuse this activity's intent
	 * when it is set.
	 */
	public static CMCDashboard instance;
	
	private LinearLayout mainWraper;
	private MainLoadTask mLoadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		instance = this;

		// The layout must be set before initUI looks up main_layout_wrap in onResume. After it,
		// the default ongoing status notification is posted with the default info text and zero
		// counts.
		setContentView(R.layout.layout_main);
		(new CMCNotification(this, CMCNotification.DEFAULT)).finishNotification(getString(R.string.noti_info_default), "", 0, 0);		
	}
	
	@Override
	protected void onStart() {
		SharedPreferences pref = CMCConfig.getPrefs(this);
		
		// 1000*60*60*24 is one day in milliseconds. With no stored time the default 0 makes the
		// elapsed time huge, so the first start always checks. POPUP_LAST_TIME is saved only when
		// a popup opens, so starts with nothing to update keep checking.
		if(1000 * 60 * 60 * 24 < System.currentTimeMillis() - pref.getLong("POPUP_LAST_TIME", 0)) {
			// Bit 0x1 marks changed engine data (hash or signature), and bit 0x2 marks a changed
			// app.
			int update_info = 0;
			int title = R.string.dialog_update_all;
			
			String currentMd5Cmc = PackageManagerUtils.getCMCAppMd5(this);
			String nextMd5Cmc = pref.getString("APP_NEXT_VERSION", null);
			if(nextMd5Cmc != null && !currentMd5Cmc.equalsIgnoreCase(nextMd5Cmc)) {
				update_info = update_info | 0x2;
			}
			
			String currentMd5Hash = pref.getString("ENGINE_MD5_CMC_HASH", "");
			String nextMd5Hash = pref.getString("HASH_NEXT_VERSION", null);
						
			String currentMd5Sig = pref.getString("ENGINE_MD5_CMC_SIG", "");
			String nextMd5Sig = pref.getString("SIG_NEXT_VERSION", null);

			// Hash and signature set the same bit, so the signature is only compared when the hash
			// check has not already flagged an update.
			if(nextMd5Hash != null && !nextMd5Hash.equalsIgnoreCase(currentMd5Hash)) {
				update_info = update_info | 0x1;
			} else if(nextMd5Sig != null && !nextMd5Sig.equalsIgnoreCase(currentMd5Sig)) {
				update_info = update_info | 0x1;
			}
			
			// Example: if the app hash and the engine hash both differ, 0x2 | 0x1 = 3 and the
			// combined title is used. If only the signature differs, the value is 1 and the
			// database title is used. With 0 no popup opens, so the initial title goes unused.
			switch(update_info) {
				case 1:
					title = R.string.dialog_update_database;
					break;
				case 2:
					title = R.string.dialog_update_application;
					break;
				case 3:
					title = R.string.dialog_update_all;
					break;
				default:
					break;
			}
			
			if(update_info != 0) {
				PopupActivity.startUpdatePopup(this, title);
				pref.edit().putLong("POPUP_LAST_TIME", System.currentTimeMillis()).commit();
			}
		}

		super.onStart();
	}

	@Override
	protected void onResume() {
		// start file monitoring if necessary
		if(ProtectionConfigs.monitorMode != R.string.set_protection_title_file_off && !RecursiveFileObserver.isRegistered){
			// RecursiveFileObserver.isRegistered stops a later resume from starting another
			// watcher while one is registered.
			StartWatchingTask.execute(this);			
		} else{
			Log.d("","File Monitor has run already");
		}
		
		initUI();
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) 
    {
        // PICK_FILES is the request code used when opening FileSelectionActivity from the menu.
        // RESULT_FINISH is accepted as well as RESULT_OK.
        if(requestCode == FileSelectionActivity.PICK_FILES)
        {
            if(resultCode == RESULT_OK || resultCode == FileSelectionActivity.RESULT_FINISH) {
            	Intent scanningIntent = new Intent(this, ScanningConfirmActivity.class);
	            scanningIntent.putExtra("singleInstance", true);
	            scanningIntent.putExtra("icon", R.drawable.ic_custom_scanning);
	            scanningIntent.putExtra("scanType", CMCNotification.CUSTOM_SCAN);
	            scanningIntent.putExtra("title", getString(R.string.menu_title_scan_custom));
				scanningIntent.putExtra("subtitle", getString(R.string.scn_scan_custom_files_and_dirs));

	            // An empty selection starts nothing. The list goes through
	            // FileSelectionActivity.optimize before it is attached as the items extra.
	            ArrayList<String> fileList = i.getStringArrayListExtra("files");
				if(!fileList.isEmpty()) {
		            FileSelectionActivity.optimize(fileList);
					scanningIntent.putStringArrayListExtra("items", fileList);
					scanningIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
					startActivity(scanningIntent);
				}
            }
        }
        else super.onActivityResult(requestCode, resultCode, i);
    }
	
	public void updateUI() {
		initUI();
	}

	private void initUI() {

		mainWraper = (LinearLayout)findViewById(R.id.main_layout_wrap);

		// Null selection and ordering arguments read all rows. Only the first row is shown, and an
		// empty table is drawn from a default-constructed CloneInfoTbl.
		List<CloneInfoTbl> clone_info_list = DatabaseUtils.getSelectionList(this, CloneInfoTbl.class, null, null);

		if(clone_info_list == null || clone_info_list.size() < 1) {
			setUIInfo(new CloneInfoTbl());
		} else {
			setUIInfo(clone_info_list.get(0));
		}
		
		// The stored row gives an immediate display, and onLoad then redraws from a record built
		// in the background.
		onLoad();
	}
	
	private void setUIInfo(CloneInfoTbl clone_info) {
		// The locale is reapplied before the frames are built so their text follows the preferred
		// language, including when called from onPostExecute.
		LanguageUtils.setLocale(this, LanguageUtils.getPrefLanguage(this));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,	LinearLayout.LayoutParams.WRAP_CONTENT);

		// setUIInfo runs twice per initUI (stored row, then loaded record), so without this clear
		// the frames would stack up.
		mainWraper.removeAllViews();

		lp.setMargins(15, 15, 15, 15);
		
		ProtectionFrame realtime = new ProtectionFrame(this,
				clone_info.totalCaptured,
				clone_info.totalDetected,
				clone_info.lastCapturedFile,
				clone_info.lastCapturedFileStatus);

		mainWraper.addView(realtime, lp);

		// A storage status of 1 becomes false, and any other value becomes true.
		ScanFileFrame scanfile = new ScanFileFrame(this,
				(clone_info.systemStorageStatus != 1),
				clone_info.systemStorageInfo,
				(clone_info.externalStorageStatus != 1),
				clone_info.externalStorageInfo);

		mainWraper.addView(scanfile, lp);
		
		SmsFilterFrame smslog = new SmsFilterFrame(this,
				clone_info.totalCapturedSms,
				clone_info.totalSpamSms);		
		
		mainWraper.addView(smslog, lp);
	}
	

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// This runs each time the menu is prepared, so clearing before reinflating keeps items
		// from being duplicated.
		menu.clear();
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.setting, menu);
		return(super.onPrepareOptionsMenu(menu));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.menu_item_scan_custom:
				// If canStartTask is false, only the duplicate toast is shown. On OK, the picker's
				// result returns through onActivityResult with PICK_FILES.
				if(ScanningTaskCollection.canStartTask(CMCNotification.CUSTOM_SCAN))
				{
					DialogUtils.showConfirmDialog(this, getString(R.string.noti_title_scan_ondemand),
							R.string.firstpage_scanfile_confirm,
							R.string.gnr_ok, R.string.gnr_cancel,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which) {
									startActivityForResult(new Intent(getApplicationContext(), FileSelectionActivity.class),
											FileSelectionActivity.PICK_FILES);
								}
							}
					);					
				} else {
					Toast extraScanDuplicateToast = Toast.makeText(getApplicationContext(),
							getString(R.string.firstpage_scanfile_duplicated), Toast.LENGTH_LONG);
					extraScanDuplicateToast.show();
				}
				return true;
			case R.id.menu_item_scan_full:
				if(ScanningTaskCollection.canStartTask(CMCNotification.FULL_SCAN))
				{
					DialogUtils.showConfirmDialog(this, getString(R.string.noti_title_scan_full),
						R.string.firstpage_scanfile_confirm,
						R.string.gnr_ok, R.string.gnr_cancel,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which) {
								ArrayList<String> listAddScanning = new ArrayList<String>();
								listAddScanning.add("/"); //Full scan
		
								// A full scan goes straight to ScanningService with a one-item
								// list holding the root path, skipping the confirmation screen
								// used for custom scans.
								Intent scanningIntent = new Intent(getApplicationContext(), ScanningService.class);
								scanningIntent.putStringArrayListExtra("SCANNING_FILE_LIST_EXTRA", listAddScanning);
								scanningIntent.putExtra("SCANNING_TYPE", CMCNotification.FULL_SCAN);
								startService(scanningIntent);
					             
								Toast messageToast = Toast.makeText(getApplicationContext(), 
										getApplicationContext().getString(R.string.firstpage_scanfile_start),
										Toast.LENGTH_LONG);
								messageToast.show();
							}
					    });
				} else {
					Toast extraScanDuplicateToast = Toast.makeText(getApplicationContext(),
							getString(R.string.firstpage_scanfile_duplicated), Toast.LENGTH_LONG);
					extraScanDuplicateToast.show();
				}
				return true;
			case R.id.menu_item_history:
				Intent historyIntent = new Intent(this, HistoryActivity.class);
				startActivity(historyIntent);
				return true;
			case R.id.menu_item_settings:
				Intent setting = new Intent(this, Settings.class);
				startActivity(setting);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

	}

	private void onLoad() {
		// A pending or running task is left alone, so repeated resumes do not start overlapping
		// loads. A finished task is replaced.
		if(mLoadTask == null || mLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
			mLoadTask = (MainLoadTask)new MainLoadTask().execute();
		}
	}

	private void onCancelLoad() {
		// Only a running task is cancelled. Dropping the reference lets onLoad start a new one.
		if(mLoadTask != null && mLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
			mLoadTask.cancel(true);
			mLoadTask = null;
		}
	}

	private class MainLoadTask extends AsyncTask<Void, Void, CloneInfoTbl> {
		@Override
		protected CloneInfoTbl doInBackground(Void... params) {
			// The record is built off the main thread, and onPostExecute then draws it on the main
			// thread.
			return new CloneInfoTbl(getApplicationContext());
		}
		@Override
		protected void onPostExecute(CloneInfoTbl result) {
			setUIInfo(result);
		}		
	}	
}
