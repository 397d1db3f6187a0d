package com.drarato.mobilesec.protection.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drarato.mobilesec.CMCNotification;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.licence.AutoUpdateLicenseExpiration;
import com.drarato.mobilesec.protection.monitor.tasks.StartWatchingTask;
import com.drarato.mobilesec.setting.configs.AntiTheftConfigs;
import com.drarato.mobilesec.setting.configs.FilterConfigs;
import com.drarato.mobilesec.setting.configs.ProtectionConfigs;
import com.drarato.mobilesec.userdata.making.services.AutoBackupData;
import com.drarato.mobilesec.utils.PackageManagerUtils;

/**	
 * Restores the protection services after the device has booted.
 */
public class BootActionReceiver extends BroadcastReceiver{
	
	/**
	 * Each config class is read through init() before its flag is checked below.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {	
		/* Change broadcast receiver state */
		PackageManagerUtils.fixServiceStateReceiver(context);
		PackageManagerUtils.fixSmsReceiver(context);
		
		/* Notify CMC Protection is running */
		CMCNotification noti = new CMCNotification(context, CMCNotification.DEFAULT);
		noti.make();
		
		/* Update Service */
		AutoUpdateLicenseExpiration.enable(context);
		
		/* Enable automatic backup if configured */
		AntiTheftConfigs.init(context);
		
		// autoBackup is only meaningful after AntiTheftConfigs.init above.
		if (AntiTheftConfigs.autoBackup) {
			AutoBackupData.enable(context);
		}
		
		/* Start file monitoring unless it is off */
		ProtectionConfigs.init(context);
		// Any mode but off starts registering observers in the background; that is the only part
		// of boot that starts file watching.
		if (ProtectionConfigs.monitorMode != R.string.set_protection_title_file_off)
			StartWatchingTask.execute(context);
		
		FilterConfigs.init(context);
	}
}
