/*
 * Shows the update section of settings as two rows, database and app. Each row has a version line
 * and a status line that shows a new-version notice, the last update time, or nothing. The
 * constructor binds the views and forwards row clicks to Settings.instance. init() then fills both
 * rows, the database row from preferences and the app row from preferences, PackageManager and a
 * cached MD5 of the installed APK.
 */
package com.drarato.mobilesec.setting.layouts;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.helper.HashHelper;
import com.drarato.mobilesec.setting.activities.Settings;
import com.drarato.mobilesec.utils.FileUtils;

public class UpdateSettings extends LinearLayout {
	// 업데이트 설정 객체 인스턴스
	public static UpdateSettings instance;
	
	private View view;
	private LayoutInflater inflater;
	private Context context;
	
	private TextView title;
	
	private LinearLayout dbLayout;
	
	private TextView mainDbVersionTitle;
	private TextView mainDbVersion;
	private TextView subDbTimeTitle;
	private TextView subDbTime;

	private LinearLayout appLayout;
	
	private TextView mainAppVersionTitle;
	private TextView mainAppVersion;
	private TextView subAppTimeTitle;
	private TextView subAppTime;

	/**
	 * 업데이트 설정의 핸들러 등록
	 * @param context
	 */
	public UpdateSettings(Context context) {
		super(context);
		this.context = context;
		instance = this;
		inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.layout_linear_setting_update, this);
		
		title = (TextView) view.findViewById(R.id.setting_layout_update_title);
		
		dbLayout = (LinearLayout) view.findViewById(R.id.setting_layout_dbupdate_info);
		dbLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks are dropped while Settings.instance is null.
				if (Settings.instance != null) Settings.instance.onDbUpdateClick(v);
			}
		});
		mainDbVersionTitle = (TextView) view.findViewById(R.id.setting_info_main_update_dbversion_title);
		mainDbVersion = (TextView) view.findViewById(R.id.setting_info_main_update_dbversion);
		subDbTimeTitle = (TextView) view.findViewById(R.id.setting_info_sub_dbupdate_time_title);
		subDbTime = (TextView) view.findViewById(R.id.setting_info_sub_dbupdate_time);
		
		appLayout = (LinearLayout) view.findViewById(R.id.setting_layout_appupdate_info);
		appLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Settings.instance != null) Settings.instance.onAppUpdateClick(v);
			}
		});
		mainAppVersionTitle = (TextView) view.findViewById(R.id.setting_info_main_update_appversion_title);
		mainAppVersion = (TextView) view.findViewById(R.id.setting_info_main_update_appversion);
		subAppTimeTitle = (TextView) view.findViewById(R.id.setting_info_sub_update_apptime_title);
		subAppTime = (TextView) view.findViewById(R.id.setting_info_sub_update_apptime);
	}
	
	private void initDbUpdateInfo() {
		SharedPreferences prefs = CMCConfig.getPrefs(context);

		// Missing keys give version 0, empty current hashes and null next values.
		int versionDb = prefs.getInt("SIG_VERSION", 0);
		String currHashDb = prefs.getString("ENGINE_MD5_CMC_HASH", "");
		String nextHashDb = prefs.getString("HASH_NEXT_VERSION", null);
		String currSigDb = prefs.getString("ENGINE_MD5_CMC_SIG", "");
		String nextSigDb = prefs.getString("SIG_NEXT_VERSION", null);
		mainDbVersionTitle.setText(R.string.set_update_title_dbversion);
		
		mainDbVersion.setText(String.format(context.getString(R.string.fmt_dbversion), 
				versionDb));
		
		long updateTime = prefs.getLong("SIG_UPDATE_TIME", 0);
		subDbTimeTitle.setText(R.string.set_update_sub_lastupdate);
		
		// A new version is flagged when either next value exists and differs ignoring case. For
		// example, a null next hash and a next sig equal to the current sig fall through to the
		// time. An update time of 0 shows an empty status.
		if ((nextHashDb != null && !nextHashDb.equalsIgnoreCase(currHashDb))
				|| (nextSigDb != null && !nextSigDb.equalsIgnoreCase(currSigDb))) {
			subDbTime.setText(R.string.gnr_newversion);
		} else if (updateTime != 0) {  
			subDbTime.setText(FileUtils.getTimeDateFormat(updateTime));
		} else {
			subDbTime.setText("");
		}
		
	}
	
	private void initAppUpdateInfo() {
		SharedPreferences prefs = CMCConfig.getPrefs(context);
		
		String versionNext = null;
		String versionCurrent = null;
		
		long lastUpdateTime = prefs.getLong("APP_LAST_UPDATE_TIME", 0);
		// The defaults differ (0 vs -1), so the first run always recomputes the MD5.
		long prevUpdateTime = prefs.getLong("APP_PREV_UPDATE_TIME", -1);
		
		PackageManager pm = context.getPackageManager();
		PackageInfo pkInfo = null;
		
		try {
		    // If this lookup fails, the method returns before touching any app-row view.
		    pkInfo = pm.getPackageInfo("com.drarato.mobilesec", 0);
		} catch (Exception e) {    
		   Log.e("initAppUpdateInfo", "exception: "+e.getMessage());
		   return;
		}
		
		String md5 = prefs.getString("ENGINE_MD5_CMC_APP", "");
		// The APK's MD5 is recomputed only when the recorded update time changed since the last
		// computation. For example, last=500 and prev=-1 computes and stores prev=500, and a later
		// call with last=500 reuses the cached value.
		if (lastUpdateTime != prevUpdateTime) {
			md5 = HashHelper.md5(FileUtils.readByte(pkInfo.applicationInfo.sourceDir));
			Editor prefsEd = prefs.edit();
			prefsEd.putString("ENGINE_MD5_CMC_APP", md5);
			prefsEd.putLong("APP_PREV_UPDATE_TIME", lastUpdateTime);
			prefsEd.commit();
		}
		// An absent APP_NEXT_VERSION defaults to the current MD5, so no new version is shown.
		versionNext = prefs.getString("APP_NEXT_VERSION", md5);
		versionCurrent = md5;
		String versionName = pkInfo.versionName;
		
		mainAppVersionTitle.setText(R.string.set_update_title_appversion);
		mainAppVersion.setText(versionName);
		subAppTimeTitle.setText(R.string.set_update_sub_lastupdate);
		
		// The row displays versionName, while the new-version check compares MD5 strings ignoring
		// case.
		if (!versionCurrent.equalsIgnoreCase(versionNext)) {
			subAppTime.setText(R.string.gnr_newversion);
		} else if (lastUpdateTime > 0) {
			subAppTime.setText(FileUtils.getTimeDateFormat(lastUpdateTime));
		} else {
			subAppTime.setText("");
		}
	}
	
	public void init() {
		title.setText(R.string.set_menu_header_update);
		initDbUpdateInfo();
		initAppUpdateInfo();
	}
}
