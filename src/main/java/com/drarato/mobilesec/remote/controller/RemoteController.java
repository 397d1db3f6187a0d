/*
 * Parses a space-separated remote command and runs it, returning a string resource id for the
 * outcome: ignored, failed, done, starting or processing. Only account types 3 and 4 are served,
 * and the email and password must appear as tokens anywhere in the request and then exactly as
 * tokens 1 and 2. Token 0 is matched case-insensitively against localized keyword resources. Long
 * jobs start through RemoteUtils with the remoteID; a refused start is reported as processing when
 * the matching service's running flag is set.
 */
package com.drarato.mobilesec.remote.controller;

import android.content.Context;
import android.util.Log;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.database.tables.AccountTbl;
import com.drarato.mobilesec.licence.RemoteSubmitLicenceKeyService;
import com.drarato.mobilesec.remote.utils.RemoteUtils;
import com.drarato.mobilesec.userdata.clearing.services.ClearData;
import com.drarato.mobilesec.userdata.making.services.BackupData;
import com.drarato.mobilesec.userdata.restoring.services.RestoreData;

public class RemoteController {
	private static String tag = "RemoteController";
	public static String[] getRemoteParams(String request)
	{
		if (request != null)
			return request.split(" ");
		return null;
	}
	public static int start(Context context, final int remoteID, final String request) {
		int ret; 

		AccountTbl account = new AccountTbl(context);
		String[] params = RemoteController.getRemoteParams(request);
		/*
		 * only registered account types accept remote commands
		 */
		if (account.typeAccount == 3 || account.typeAccount == 4){
			/*
			 * check if account credentials are contained in request
			 */
			boolean isContainUsername = false, isContainPassword = false;
			// Stops scanning once both credentials are found.
			for( int i = 0; i< params.length && (!isContainPassword || !isContainUsername); i++){
				if (account.Email.equals(params[i]))
					isContainUsername = true;
				if (account.Password.equals(params[i]))
					isContainPassword = true;
			}
			// Requests without both credentials anywhere are ignored quietly; requests holding
			// them in the wrong positions are reported as failed below.
			if (isContainPassword && isContainUsername)
			{
				// invalid parameter
				if (params.length < 3)
				{
					// Fewer than three tokens cannot hold a keyword plus both credentials.
					Log.i(tag, "Invalid remote content");
					ret = R.string.remote_result_ignored;
				}
				else {
					// mismatch account credentials between request and registered account to enable remote command
					if (!params[1].equals(account.Email) || !params[2].equals(account.Password)){
						Log.i(tag, "Invalid command format");
						ret = R.string.remote_result_failed;
					} else {
						// CMC_ADDKEY
						if (context.getString(R.string.remote_addkey_pw).equalsIgnoreCase(params[0]))
						{
							if (params.length != 6)
							{
								Log.e(tag, "Invalid CMC_ADDKEY content");
								ret = R.string.remote_result_failed;
							}
							else if (params[3].length() == 4 && params[4].length() == 6 && params[5].length() == 4)
							{	
								String[] Keys = new String[3];
								for (int i= 3; i < 6; i++){
									Keys[i-3] = params[i];
								}
								if (RemoteUtils.startAddLicenceKey(context, remoteID, Keys))
								{
									ret = R.string.remote_result_starting;
								}
								else if (RemoteSubmitLicenceKeyService.running)
								{
									// A refused start while the licence submit service is running
									// counts as processing rather than failed.
									ret = R.string.remote_result_processing;
								}
								else {
									ret = R.string.remote_result_failed;
								}
							} else {
								Log.e(tag, "Invalid licence key format");
								ret = R.string.remote_result_failed;
							}
						}
						else if (context.getString(R.string.remote_lock_pw).equalsIgnoreCase(params[0])) {
							if (RemoteUtils.lockDevice(context))
								ret = R.string.remote_result_done;
							else ret = R.string.remote_result_failed;
						}
						else if (context.getString(R.string.remote_unlock_pw).equalsIgnoreCase(params[0])){
							if (RemoteUtils.unlockDevice(context))
								ret = R.string.remote_result_done;
							else ret = R.string.remote_result_failed;
						}
						else if (context.getString(R.string.remote_backup_pw).equalsIgnoreCase(params[0]))
						{
							if (RemoteUtils.startBackup(context, remoteID))
							{
								ret = R.string.remote_result_starting;
							}
							else if (BackupData.running || ClearData.running || RestoreData.running)
							{
								// Backup, restore and clear share one busy test, so any of the
								// three running makes a refused start report processing.
								ret = R.string.remote_result_processing;
							}
							else {
								ret = R.string.remote_result_failed;
							}
						}
						else if (context.getString(R.string.remote_restore_pw).equalsIgnoreCase(params[0]))
						{
							if (RemoteUtils.startRestore(context, remoteID))
							{
								ret = R.string.remote_result_starting;
							}
							else if (BackupData.running || ClearData.running || RestoreData.running)
							{
								ret = R.string.remote_result_processing;
							}
							else {
								ret = R.string.remote_result_failed;
							}
						}
						else if (context.getString(R.string.remote_clear_pw).equalsIgnoreCase(params[0]))
						{
							if (RemoteUtils.startClear(context, remoteID))
							{
								ret = R.string.remote_result_starting;
							}
							else if (BackupData.running || ClearData.running || RestoreData.running)
							{
								ret = R.string.remote_result_processing;
							}
							else {
								ret = R.string.remote_result_failed;
							}
						}
						else if (context.getString(R.string.remote_locate_pw).equalsIgnoreCase(params[0]))
						{
								// Locate and track report processing on success, unlike the
								// starting result of backup, restore and clear.
								if (RemoteUtils.startLocating(context, remoteID))
									ret = R.string.remote_result_processing;
								else ret = R.string.remote_result_failed;
						}
						else if (context.getString(R.string.remote_track_pw).equalsIgnoreCase(params[0]))
						{
							if (RemoteUtils.startTracking(context, remoteID)) 
								ret = R.string.remote_result_processing;
							else ret = R.string.remote_result_failed;
						}
						else if (context.getString(R.string.remote_stoptracking_pw).equalsIgnoreCase(params[0]))
						{
							// Stop-tracking, lock, unlock and alert report done or failed
							// directly.
							if (RemoteUtils.stopTracking(context)) 
								ret = R.string.remote_result_done; 
							else ret = R.string.remote_result_failed;
						}
						else if (context.getString(R.string.remote_alert_pw).equalsIgnoreCase(params[0])) {
							if (RemoteUtils.alert(context)) 
								ret =  R.string.remote_result_done; 
							else ret =  R.string.remote_result_failed;
						}
						else {
							// Valid credentials with an unknown keyword give failed, not ignored.
							Log.i(tag, "Invalid command keyword");
							ret = R.string.remote_result_failed;
						}
					}
				}
			} else {
				ret = R.string.remote_result_ignored;
			}
		}
		else { 			
			Log.i(tag, "Account is not registered");
			ret = R.string.remote_result_ignored;
		}
		return ret;
	}
}
