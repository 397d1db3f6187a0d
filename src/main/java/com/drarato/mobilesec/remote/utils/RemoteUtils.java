/*
 * Carries out remote anti-theft commands: locking and unlocking the device, sounding an alarm,
 * locating or tracking, stopping tracking, backing up, restoring or clearing user data, and
 * submitting licence keys. Every entry point first loads AntiTheftConfigs and enables
 * ActionReceiver if needed, then checks the matching user setting flag. It posts a CMCNotification
 * titled with the command's string, and then either refuses or starts the work, usually a service
 * that receives the remote id in its extras. Backup, restore and clear share the static running
 * flags of their three services, so none is started while any flag is set. Locating and tracking
 * instead ask ActivityManager whether ReportLocation is already running.
 */
package com.drarato.mobilesec.remote.utils;

import java.util.List;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.drarato.mobilesec.CMCNotification;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.alert.AlertActivity;
import com.drarato.mobilesec.deviceadmin.controller.DeviceAdminController;
import com.drarato.mobilesec.firstrun.activities.PhoneNumberVerify;
import com.drarato.mobilesec.licence.RemoteSubmitLicenceKeyService;
import com.drarato.mobilesec.remote.receiver.ActionReceiver;
import com.drarato.mobilesec.setting.configs.AntiTheftConfigs;
import com.drarato.mobilesec.sim.features.SimFeatures;
import com.drarato.mobilesec.tracking.ReportLocation;
import com.drarato.mobilesec.userdata.clearing.services.ClearData;
import com.drarato.mobilesec.userdata.making.services.BackupData;
import com.drarato.mobilesec.userdata.restoring.services.RestoreData;

public class RemoteUtils {
	
	/**
	 * Format used by buildResultString: the first %s takes the result word and the second the
	 * detail, so ("Failed", "Denied") gives ": Failed. Denied".
	 */
	public final static String remote_string_format = ": %s. %s";
	
	/**
	 * Extra key under which each started service receives the remote command id; for licence keys
	 * it carries the addkey value instead.
	 */
	public final static String remote_service_id = "cmc_remote_service_id";
	/**
	 * Extra key for a command's payload: Integer.MAX_VALUE when tracking, or the key array when
	 * submitting licence keys.
	 */
	public final static String remote_service_detail = "cmc_remote_service_detail";
	public final static String remote_service_name = "cmc_remote_service_name";
	public final static String remote_service_status = "cmc_remote_service_status";
	
	/**
	 * Returns true only when the lock setting is on, the API level is at least FROYO and the
	 * device admin is active. In that case it sets the password, forces the lock and records the
	 * locked state. Every other path posts a failure notification and returns false.
	 */
	public static boolean lockDevice(Context mContext) {
		boolean success = false;
		
		// The settings read below are static fields of AntiTheftConfigs, so they must be loaded
		// before the first check. Every entry point in this class repeats this step and enables
		// ActionReceiver the same way.
		if (!AntiTheftConfigs.commited) AntiTheftConfigs.init(mContext);
		if (!ActionReceiver.enable) ActionReceiver.enable(mContext);
		
		String remote_command = mContext.getString(R.string.remote_lock_pw);
		
		CMCNotification noti = new CMCNotification(mContext, CMCNotification.DEFAULT);

		if (!AntiTheftConfigs.lock) {
			Log.i(remote_command, "User not allows!");
			String remote_result = mContext.getString(R.string.remote_result_failed);
			// The user-denied detail is a format string filled with the title of the lock setting,
			// so the notification names the option that blocked the command.
			String remote_detail = String.format(mContext.getString(R.string.remote_detail_user_dennied), mContext.getString(R.string.set_antitheft_title_lock));
			noti.finishNotification(remote_command, RemoteUtils.buildResultString(remote_result, remote_detail), 0, 0);
		} else if ((DeviceAdminController.getApiLevel() < Build.VERSION_CODES.FROYO)) {
			Log.i(remote_command, "System not allows!");
			String remote_result = mContext.getString(R.string.remote_result_failed);
			String remote_detail = mContext.getString(R.string.remote_detail_system_dennied);
			noti.finishNotification(remote_command, RemoteUtils.buildResultString(remote_result, remote_detail), 0, 0);
		} else {
			DeviceAdminController deviceController= new DeviceAdminController(mContext);
			if (deviceController.isActive()) {
				deviceController.setPassword();
				deviceController.forceLock();
				
				// After a successful lock, a changed SIM also starts the phone number verification
				// flow, with true passed as the flag.
				if (SimFeatures.isChanged(mContext)) {
					PhoneNumberVerify.start(mContext, true);
				}
				
				String remote_result = mContext.getString(R.string.remote_result_done);
				noti.finishNotification(remote_command, remote_result, 0, 0);
				// The locked state is stored only after setPassword and forceLock have run, so it
				// is never recorded for a refused or failed lock.
				AntiTheftConfigs.setLocked(mContext, true);
				success = true;
			} else {
				String remote_result = mContext.getString(R.string.remote_result_failed);
				// An inactive device admin gets an empty detail, so buildResultString yields ":
				// <failed text>. " with nothing after the period.
				String remote_detail = "";
				noti.finishNotification(remote_command, RemoteUtils.buildResultString(remote_result, remote_detail), 0, 0);
			}
		}
		
		return success;
	}
	
	/**
	 * Uses the same gates as lockDevice. Past them, it always reports done, clears the locked
	 * state and returns true, even when the device admin is inactive and no password was reset.
	 */
	public static boolean unlockDevice(Context mContext) {
		boolean success = false;
		
		if (!AntiTheftConfigs.commited) AntiTheftConfigs.init(mContext);
		if (!ActionReceiver.enable) ActionReceiver.enable(mContext);
		
		String remote_command = mContext.getString(R.string.remote_unlock_pw);

		CMCNotification noti = new CMCNotification(mContext, CMCNotification.DEFAULT);

		if (!AntiTheftConfigs.lock) {
			Log.i(remote_command, "User not allows!");
			String remote_result = mContext.getString(R.string.remote_result_failed);
			String remote_detail = String.format(mContext.getString(R.string.remote_detail_user_dennied), mContext.getString(R.string.set_antitheft_title_lock));
			noti.finishNotification(remote_command, RemoteUtils.buildResultString(remote_result, remote_detail), 0, 0);
		} else if ((DeviceAdminController.getApiLevel() < Build.VERSION_CODES.FROYO)) {
			Log.i(remote_command, "System not allows!");
			String remote_result = mContext.getString(R.string.remote_result_failed);
			String remote_detail = mContext.getString(R.string.remote_detail_system_dennied);
			noti.finishNotification(remote_command, RemoteUtils.buildResultString(remote_result, remote_detail), 0, 0);
		} else {
			DeviceAdminController deviceController = new DeviceAdminController(mContext);
			if (deviceController.isActive()) {
				deviceController.resetPassword();
			}
			
			String remote_result = mContext.getString(R.string.remote_result_done);
			noti.finishNotification(remote_command, remote_result, 0, 0);
			AntiTheftConfigs.setLocked(mContext, false);
			success = true;
		}
		
		return success;
	}

    /**
     * Starts AlertActivity only when the alarm setting is on, yet returns true either way.
     * NEW_TASK lets a non-activity context start it, and CLEAR_TOP brings an existing
     * AlertActivity back to the top instead of stacking a new one.
     */
    public static boolean alert(Context mContext) {
    	if (!AntiTheftConfigs.commited) AntiTheftConfigs.init(mContext);
    	if (!ActionReceiver.enable) ActionReceiver.enable(mContext);
    	
    	if (AntiTheftConfigs.alarm) {
            Intent alertIntent = new Intent(mContext, AlertActivity.class);
            alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(alertIntent);        		
    	}
    	
    	return true;
    }

    /**
     * With tracking disabled, this posts "ignored" and returns false. Otherwise it posts
     * "processing" before checking the service, so the user sees that even when ReportLocation is
     * already running and nothing new starts. It returns true only when a new service is started.
     */
    public static boolean startLocating(Context mContext, int remoteId) {
    	boolean success = false;
    	
		if (!AntiTheftConfigs.commited) AntiTheftConfigs.init(mContext);
		if (!ActionReceiver.enable) ActionReceiver.enable(mContext);
		
		String remote_command = mContext.getString(R.string.remote_locate_pw);
		CMCNotification noti = new CMCNotification(mContext, CMCNotification.DEFAULT);

		if (!AntiTheftConfigs.track) {
			Log.i(remote_command, "User not allows!");
			
			String remote_result = mContext.getString(R.string.remote_result_ignored);
			noti.finishNotification(remote_command, remote_result, 0, 0);		
		} else {
			String remote_result = mContext.getString(R.string.remote_result_processing);
			noti.finishNotification(remote_command, remote_result, 0, 0);
			
			if (!RemoteUtils.isServiceRunning(mContext, ReportLocation.class)) {
				Intent remote_intent = new Intent(mContext, ReportLocation.class);
				
	            Bundle b = new Bundle();				
	            // Only the remote id is passed; the intent built by startTracking differs solely
	            // by also carrying remote_service_detail.
	            b.putInt(RemoteUtils.remote_service_id, remoteId);
	            remote_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            remote_intent.putExtras(b);
	            
				mContext.startService(remote_intent);
				success = true;
			} else {
				Log.i(remote_command, "Still running");
			}
		}
		
    	return success;
    }

    /**
     * Follows the same flow as startLocating and shares the track setting and the ReportLocation
     * service. A running locate therefore blocks a track request, and a running track blocks a
     * locate.
     */
    public static boolean startTracking(Context mContext, int remoteId) {
    	boolean success = false;
    	
		if (!AntiTheftConfigs.commited) AntiTheftConfigs.init(mContext);
		if (!ActionReceiver.enable) ActionReceiver.enable(mContext);
		
		String remote_command = mContext.getString(R.string.remote_track_pw);
		CMCNotification noti = new CMCNotification(mContext, CMCNotification.DEFAULT);

		if (!AntiTheftConfigs.track) {
			Log.i(remote_command, "User not allows!");
			
			String remote_result = mContext.getString(R.string.remote_result_ignored);
			noti.finishNotification(remote_command, remote_result, 0, 0);		
		} else {
			String remote_result = mContext.getString(R.string.remote_result_processing);
			noti.finishNotification(remote_command, remote_result, 0, 0);
			
			if (!RemoteUtils.isServiceRunning(mContext, ReportLocation.class)) {
				Intent remote_intent = new Intent(mContext, ReportLocation.class);
	            
	            Bundle b = new Bundle();
	            // The one extra compared with startLocating: Integer.MAX_VALUE under
	            // remote_service_detail.
	            b.putInt(RemoteUtils.remote_service_detail, Integer.MAX_VALUE);	            
	            b.putInt(RemoteUtils.remote_service_id, remoteId);
	            remote_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            remote_intent.putExtras(b);
	            
				mContext.startService(remote_intent);
				success = true;
			} else {
				Log.i("CMC_TRACK", "Still running");
			}			
		}
		
    	return success;
    }

    /**
     * Checks no setting. It starts from success true and returns false only when ReportLocation
     * was found running and stopService returned false. It posts "processing" first, then posts
     * done or failed.
     */
    public static boolean stopTracking(Context mContext) {
    	boolean success = true;
    	
		if (!AntiTheftConfigs.commited) AntiTheftConfigs.init(mContext);
		if (!ActionReceiver.enable) ActionReceiver.enable(mContext);
		
		String remote_command = mContext.getString(R.string.remote_stoptracking_pw);
		
		String remote_result = mContext.getString(R.string.remote_result_processing);
		
		CMCNotification noti = new CMCNotification(mContext, CMCNotification.DEFAULT);
		noti.finishNotification(remote_command, remote_result, 0, 0);
		
        // If ReportLocation is not running there is nothing to stop, so the command is reported as
        // done.
        if (RemoteUtils.isServiceRunning(mContext, ReportLocation.class)) {
			Intent remote_intent = new Intent(mContext, ReportLocation.class);
			
			if (!mContext.stopService(remote_intent)) {
				remote_result = mContext.getString(R.string.remote_result_failed);
				noti.finishNotification(remote_command, remote_result, 0, 0);
				success = false;								
			} else {
				remote_result = mContext.getString(R.string.remote_result_done);
				noti.finishNotification(remote_command, remote_result, 0, 0);
			}
        } else {
			remote_result = mContext.getString(R.string.remote_result_done);
			noti.finishNotification(remote_command, remote_result, 0, 0);        	
        }
    	    	
    	return success;
    }
    
    /**
     * Gated by the backup setting. It returns true only when no backup, clear or restore is
     * flagged as running and a BackupData service was started.
     */
    public static boolean startBackup(Context mContext, int remoteId) {
    	boolean success = false;
    	
		if (!AntiTheftConfigs.commited) AntiTheftConfigs.init(mContext);
		if (!ActionReceiver.enable) ActionReceiver.enable(mContext);
		
		String remote_command = mContext.getString(R.string.remote_backup_pw);
		CMCNotification noti = new CMCNotification(mContext, CMCNotification.DEFAULT);

		if (!AntiTheftConfigs.backup) {
			Log.i(remote_command, "User not allows!");
			String remote_result = mContext.getString(R.string.remote_result_ignored);
			noti.finishNotification(remote_command, remote_result, 0, 0);		
		} else {
			String remote_result = mContext.getString(R.string.remote_result_processing);
			noti.finishNotification(remote_command, remote_result, 0, 0);
			
			// Backup, clear and restore exclude each other through these static flags. The flag is
			// set here before startService, so a second command arriving before the service runs
			// is already refused.
			if ( !BackupData.running && !ClearData.running && !RestoreData.running ) {
				BackupData.running = true;
				
				Intent remote_intent = new Intent(mContext, BackupData.class);				
				remote_intent.putExtra(RemoteUtils.remote_service_id, remoteId);
				mContext.startService(remote_intent);
				
				success = true;
 
			} else {
				Log.i("CMC_BACKUP", "Still running");
			}
		}

    	return success;
    }

    /**
     * Same flow as startBackup, but gated by the restore setting; it marks RestoreData.running
     * before starting that service.
     */
    public static boolean startRestore(Context mContext, int remoteId) {
    	boolean success = false;
    	
		if (!AntiTheftConfigs.commited) AntiTheftConfigs.init(mContext);
		if (!ActionReceiver.enable) ActionReceiver.enable(mContext);
		
		String remote_command = mContext.getString(R.string.remote_restore_pw);
		CMCNotification noti = new CMCNotification(mContext, CMCNotification.DEFAULT);

		if (!AntiTheftConfigs.restore) {
			Log.i(remote_command, "User not allows");
			
			String remote_result = mContext.getString(R.string.remote_result_ignored);
			noti.finishNotification(remote_command, remote_result, 0, 0);		
		} else {
			String remote_result = mContext.getString(R.string.remote_result_processing);
			noti.finishNotification(remote_command, remote_result, 0, 0);
			
			if ( !BackupData.running && !ClearData.running && !RestoreData.running ) {
				RestoreData.running = true;
				
				Intent remote_intent = new Intent(mContext, RestoreData.class);				
				remote_intent.putExtra(RemoteUtils.remote_service_id, remoteId);
				mContext.startService(remote_intent);
				success = true;
			} else {
				Log.i("CMC_RESTORE", "Still running");
			}			
		}
		
    	return success;
    }
    
    /**
     * Same flow as startBackup, but gated by the clear setting; it marks ClearData.running before
     * starting that service.
     */
    public static boolean startClear(Context mContext, int remoteId) {
    	boolean success = false;
    	
		if (!AntiTheftConfigs.commited) AntiTheftConfigs.init(mContext);
		if (!ActionReceiver.enable) ActionReceiver.enable(mContext);
		
		String remote_command = mContext.getString(R.string.remote_clear_pw);

		CMCNotification noti = new CMCNotification(mContext, CMCNotification.DEFAULT);

		if (!AntiTheftConfigs.clear) {
			Log.i(remote_command, "User not allows!");
			String remote_result = mContext.getString(R.string.remote_result_ignored);
			noti.finishNotification(remote_command, remote_result, 0, 0);		
		} else {
			String remote_result = mContext.getString(R.string.remote_result_processing);
			noti.finishNotification(remote_command, remote_result, 0, 0);
			
			if ( !BackupData.running && !ClearData.running && !RestoreData.running ) {
				ClearData.running = true;
				
				Intent remote_intent = new Intent(mContext, ClearData.class);				
				remote_intent.putExtra(RemoteUtils.remote_service_id, remoteId);
				mContext.startService(remote_intent);
				success = true;
				
			} else {
				Log.i("CMC_CLEAR", "Still running");
			}
		}
		
    	return success;
    }    
    
    /**
     * Checks no setting, and unlike the other commands calls make() on the notification before
     * finishNotification. It returns false only when RemoteSubmitLicenceKeyService is already
     * flagged as running. Otherwise it sends addkey under remote_service_id and the Keys array
     * under remote_service_detail.
     */
    public static boolean startAddLicenceKey(Context mContext, int addkey, String[] Keys) {
    	boolean success = true;
    	
		if (!AntiTheftConfigs.commited) AntiTheftConfigs.init(mContext);
		if (!ActionReceiver.enable) ActionReceiver.enable(mContext);
		
		String remote_command = mContext.getString(R.string.remote_addkey_pw);
		String remote_result = mContext.getString(R.string.remote_result_processing);
		
		CMCNotification noti = new CMCNotification(mContext, CMCNotification.DEFAULT);
		
		noti.make();
		noti.finishNotification(remote_command, remote_result, 0, 0);
		
		if (!RemoteSubmitLicenceKeyService.running) {
			// The flag is set before the service starts, for the same reason as in startBackup: a
			// repeat request in between is refused.
			RemoteSubmitLicenceKeyService.running = true;
			
			Intent remote_intent = new Intent(mContext, RemoteSubmitLicenceKeyService.class);
			remote_intent.putExtra(RemoteUtils.remote_service_id, addkey);
			remote_intent.putExtra(RemoteUtils.remote_service_detail, Keys);
			mContext.startService(remote_intent);			
		} else {
			Log.i("CMC_ADDKEY", "Still running");
			success = false;
		}
		
		return success;
    }
    
    /**
     * Compares the class's fully qualified name with the component class name of each running
     * service, and stops at the first match. Integer.MAX_VALUE asks for the list without a
     * practical cap. Since Android O only the caller's own services are listed, which still covers
     * ReportLocation here.
     */
    public static boolean isServiceRunning(Context mContext, java.lang.Class<?> serviceClass) {
    	boolean isRunning = false;
    	
		ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		
		List<RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
	    for (RunningServiceInfo runningServiceInfo : services) {
	        if (serviceClass.getName().equals(runningServiceInfo.service.getClassName())) {
	            isRunning = true;
	            break;
	        }
	    }    	
	    
    	return isRunning;
    }
    
	/**
	 * A null prefix or detail becomes an empty string before formatting, so (null, "x") gives ": .
	 * x".
	 */
	public static String buildResultString(String prefix, String detail) {
		if ( prefix == null ) {
			prefix = "";
		}
		
		if ( detail == null ) {
			detail = "";
		}
		
		return String.format(remote_string_format, prefix, detail);
    }    		
}
