/*
 * Holds the anti-theft feature switches as static fields shared across the process and keeps them
 * in step with the app's SharedPreferences. init works out every flag from the account type, the
 * device-admin state, the stored choices and whether location is available, then writes the result
 * back through commit. Callers change one value in memory with changeConfig, which clears
 * commited. apply then stops the services tied to that key and saves it with the one-key commit.
 * The locked state is a separate stored value, read and written directly by isLocked and
 * setLocked.
 */
package com.drarato.mobilesec.setting.configs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.provider.Settings;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.dialog.activities.AutoBackupDataDialog;
import com.drarato.mobilesec.database.tables.AccountTbl;
import com.drarato.mobilesec.deviceadmin.controller.DeviceAdminController;
import com.drarato.mobilesec.licence.AutoUpdateLicenseExpiration;
import com.drarato.mobilesec.tracking.ReportLocation;
import com.drarato.mobilesec.userdata.clearing.services.ClearData;
import com.drarato.mobilesec.userdata.making.services.AutoBackupData;
import com.drarato.mobilesec.userdata.making.services.BackupData;
import com.drarato.mobilesec.userdata.restoring.services.RestoreData;
import com.drarato.mobilesec.web.services.AutoDownloadCmdFile;
import com.drarato.mobilesec.web.services.AutoUploadCmdFile;

public class AntiTheftConfigs {
	/**
	 * Set true by the full commit and false by every successful changeConfig. The one-key commit,
	 * and apply on an enabled config, leave it untouched, so it stays false after a change that
	 * was saved key by key.
	 */
	public static boolean commited = false;

	/**
	 * Master switch. Whenever init or changeConfig leaves it false, every flag from restore to
	 * premium is forced false with it, except backupContact and backupSms.
	 */
	public static boolean enable = false;
	public static boolean web = false;
	public static boolean lock = false;
	public static boolean alarm = false;

	public static boolean track = false;
	public static boolean autoBackup = false;
	public static boolean backup = false;
	public static boolean backupContact = false;
	public static boolean backupSms = false;

	public static boolean clear = false;
	public static boolean restore = false;

	public static boolean premium = false;
	/**
	 * Static initializers run in text order, so these fields copy premium's value of false once,
	 * at class load. They are not tied to premium afterwards; init and changeConfig assign them
	 * from it again.
	 */
	public static boolean premiumSIMDefault = premium;
	public static boolean premiumSIMReport = false;
	public static boolean premiumSIMLock = false;
	public static boolean premiumLock = premium;
	public static boolean premiumAlarm = premium;
	public static boolean premiumTrack = false;
	public static boolean premiumClear = false;

	/**
	 * An empty string is the default, both here and when the preference is missing.
	 */
	public static String backupNumber = "";
	public static int backupIntervalIndex = AutoBackupDataDialog.SIX_HOURS;
	/**
	 * 6 * 60 * 60 * 1000 = 21,600,000 ms, or six hours. This is the same number init and the
	 * boolean changeConfig fall back to when getRepeatInterval throws.
	 */
	public static long backupInterval = 6 * 60 * 60 * 1000;

	/**
	 * Returns true when either the GPS or the network location provider is enabled, so network
	 * location alone is enough. It checks provider settings, not whether a fix can be had.
	 */
	public static boolean isGPSAvailable(Context context) {
		LocationManager locManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		return (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == true || locManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true);
	}

	/**
	 * Rebuilds every switch from scratch and saves the result. typeAccount 3 or 4 counts as
	 * activated, and 3 counts as expired; an expired account keeps most features but loses clear
	 * and restore. commit writes back the derived values, so a stored choice that is forced off
	 * here is overwritten with false in preferences.
	 */
	public static void init(Context context) {
		// Skipped once AutoUpdateLicenseExpiration.updated is true; the two-argument init
		// refreshes every time.
		if (!AutoUpdateLicenseExpiration.updated) {
			AutoUpdateLicenseExpiration.update(context);
		}

		AccountTbl acc = new AccountTbl(context);
		boolean activated = (acc.typeAccount == 3 || acc.typeAccount == 4);
		// expired implies activated: type 3 passes both tests, type 4 is activated but not
		// expired, and any other type is neither.
		boolean expired = (activated && acc.typeAccount == 3);

		SharedPreferences prefs = CMCConfig.getPrefs(context);

		// backupContact, backupSms, backupIntervalIndex and backupNumber keep their current
		// in-memory values here, and commit writes them back as they are.
		if (!activated) {
			enable = false;

			restore = false;
			clear = false;
			backup = false;
			autoBackup = false;
			track = false;
			alarm = false;
			lock = false;
			web = false;

			premiumClear = false;
			premiumTrack = false;
			premiumAlarm = false;
			premiumLock = false;
			premiumSIMLock = false;
			premiumSIMReport = false;
			premiumSIMDefault = false;
			premium = false;

		} else {
			// Features are on only while the app is an active device administrator, whatever the
			// stored state says.
			enable = (new DeviceAdminController(context)).isActive();

			premium = prefs.getBoolean("ST_ANTITHEFT_PREMIUM", false);

			// The premium value just read is dropped again when admin rights are off, so commit
			// stores premium as false.
			if (!enable) {
				restore = false;
				clear = false;
				backup = false;
				autoBackup = false;
				track = false;
				alarm = false;
				lock = false;
				web = false;

				premiumClear = false;
				premiumTrack = false;
				premiumAlarm = false;
				premiumLock = false;
				premiumSIMLock = false;
				premiumSIMReport = false;
				premiumSIMDefault = false;
				premium = false;

			} else {
				// Alarm, lock and web have no stored switch of their own; they follow enable
				// directly.
				alarm = true;
				lock = true;
				web = true;

				// Needs both the saved choice and a location provider. With the preference true
				// but location off, track becomes false and commit then stores false.
				track = prefs.getBoolean("ST_ANTITHEFT_NORMAL_TRACK", false)
						&& isGPSAvailable(context);

				autoBackup = prefs.getBoolean("ST_BACKUP_AUTO", false);
				backupIntervalIndex = prefs.getInt("ST_BACKUP_INTERVALINDEX",
						AutoBackupDataDialog.SIX_HOURS);
				// If getRepeatInterval rejects the saved index, the interval falls back to six
				// hours. The index itself stays in backupIntervalIndex, and commit saves it again.
				try {
					backupInterval = AutoBackupDataDialog
							.getRepeatInterval(backupIntervalIndex);
				} catch (Exception e) {
					e.printStackTrace();
					backupInterval = 21600000;
				}

				backup = prefs.getBoolean("ST_ANTITHEFT_NORMAL_BACKUP", false);
				backupSms = prefs.getBoolean("ST_BACKUP_SMS", false);
				backupContact = prefs.getBoolean("ST_BACKUP_CONTACT", false);
				// Type 3 accounts lose clear and restore, and commit then overwrites their stored
				// choices with false.
				if (expired) {
					clear = false;
					restore = false;

				} else {
					clear = prefs.getBoolean("ST_ANTITHEFT_NORMAL_CLEAR",
							false);
					restore = prefs.getBoolean("ST_ANTITHEFT_NORMAL_RESTORE",
							false);
				}

				// Lock, alarm and SIM default follow premium and have no stored switch. The other
				// premium features also need their own stored choice, and premium tracking also
				// needs a location provider as checked by isGPSAvailable.
				premiumLock = premiumAlarm = premiumSIMDefault = premium;
				premiumSIMReport = (premium && prefs.getBoolean(
						"ST_ANTITHEFT_PREMIUM_SIMREPORT", false));
				premiumSIMLock = (premium && prefs.getBoolean(
						"ST_ANTITHEFT_PREMIUM_SIMLOCK", false));
				premiumTrack = (premium
						&& prefs.getBoolean("ST_ANTITHEFT_PREMIUM_TRACK", false) && isGPSAvailable(context));
				premiumClear = (premium && prefs.getBoolean(
						"ST_ANTITHEFT_PREMIUM_CLEAR", false));
				
				backupNumber = prefs.getString("ST_ANTITHEFT_PREMIUM_BACKUPNUMBER", "");
			}
		}

		// Runs on every path, including the not-activated one, so preferences end up matching the
		// flags derived above and commited becomes true.
		commit(context);
	}

	/**
	 * Same derivation as init(Context), with two differences: enable comes from value instead of
	 * the device-admin check, and the license refresh is not skipped when already updated.
	 */
	public static void init(Context context, boolean value) {
		AutoUpdateLicenseExpiration.update(context);

		AccountTbl acc = new AccountTbl(context);
		boolean activated = (acc.typeAccount == 3 || acc.typeAccount == 4);
		// Lacks the activated test, but it is only read inside the activated branch, so the result
		// matches init(Context).
		boolean expired = (acc.typeAccount == 3);

		SharedPreferences prefs = CMCConfig.getPrefs(context);

		if (!activated) {
			enable = false;

			restore = false;
			clear = false;
			backup = false;
			autoBackup = false;
			track = false;
			alarm = false;
			lock = false;
			web = false;

			premiumClear = false;
			premiumTrack = false;
			premiumAlarm = false;
			premiumLock = false;
			premiumSIMLock = false;
			premiumSIMReport = false;
			premiumSIMDefault = false;
			premium = false;

		} else {
			enable = value;

			premium = prefs.getBoolean("ST_ANTITHEFT_PREMIUM", false);

			if (!enable) {
				restore = false;
				clear = false;
				backup = false;
				autoBackup = false;
				track = false;
				alarm = false;
				lock = false;
				web = false;

				premiumClear = false;
				premiumTrack = false;
				premiumAlarm = false;
				premiumLock = false;
				premiumSIMLock = false;
				premiumSIMReport = false;
				premiumSIMDefault = false;
				premium = false;

			} else {
				alarm = true;
				lock = true;
				web = true;

				track = prefs.getBoolean("ST_ANTITHEFT_NORMAL_TRACK", false)
						&& isGPSAvailable(context);

				autoBackup = prefs.getBoolean("ST_BACKUP_AUTO", false);
				backupIntervalIndex = prefs.getInt("ST_BACKUP_INTERVALINDEX",
						AutoBackupDataDialog.SIX_HOURS);
				try {
					backupInterval = AutoBackupDataDialog
							.getRepeatInterval(backupIntervalIndex);
				} catch (Exception e) {
					e.printStackTrace();
					backupInterval = 21600000;
				}

				backup = prefs.getBoolean("ST_ANTITHEFT_NORMAL_BACKUP", false);
				backupSms = prefs.getBoolean("ST_BACKUP_SMS", false);
				backupContact = prefs.getBoolean("ST_BACKUP_CONTACT", false);
				if (expired) {
					clear = false;
					restore = false;

				} else {
					clear = prefs.getBoolean("ST_ANTITHEFT_NORMAL_CLEAR",
							false);
					restore = prefs.getBoolean("ST_ANTITHEFT_NORMAL_RESTORE",
							false);
				}

				premiumLock = premiumAlarm = premiumSIMDefault = premium;
				premiumSIMReport = (premium && prefs.getBoolean(
						"ST_ANTITHEFT_PREMIUM_SIMREPORT", false));
				premiumSIMLock = (premium && prefs.getBoolean(
						"ST_ANTITHEFT_PREMIUM_SIMLOCK", false));
				premiumTrack = (premium
						&& prefs.getBoolean("ST_ANTITHEFT_PREMIUM_TRACK", false) && isGPSAvailable(context));
				premiumClear = (premium && prefs.getBoolean(
						"ST_ANTITHEFT_PREMIUM_CLEAR", false));
				
				backupNumber = prefs.getString("ST_ANTITHEFT_PREMIUM_BACKUPNUMBER", "");
			}
		}

		commit(context);
	}
	
	/**
	 * The dialog is asynchronous: changeConfig returns before the user answers, and the button
	 * listeners set track later. The continue button sets and stores track=true before the location
	 * settings screen is opened, so it does not depend on the user actually turning location on;
	 * the next init keeps it only if location is then available.
	 */
	private static void showLocationSettingDialog(final Context context) {
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {				
				// Only the in-memory flag changes. Nothing is saved, and commited is left as it
				// is.
				track = false;
			}
		};
		
		DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				track = true;
				try {
					// Saves just the track key at once, so the choice is kept even if the caller
					// never commits.
					commit(context, "ST_ANTITHEFT_NORMAL_TRACK");
				} catch (Exception e) {
					e.printStackTrace();
				}
				context.startActivity(new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS ));
			}
		};
		
		android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(context);
		dialog.setTitle(R.string.set_dialog_header_requirement)
		.setMessage(R.string.set_dialog_title_track_requirement)
		.setPositiveButton(R.string.gnr_next, continueListener)
		.setNegativeButton(R.string.gnr_cancel, cancelListener);
		dialog.show();
	}
	
	/**
	 * Changes one in-memory switch, named by its preference key, and marks the config uncommitted.
	 * Nothing is saved here, so apply or commit must follow. Single-feature keys take value as
	 * given, without checking enable, premium or the account type, so a premium sub-feature can be
	 * set true while premium is false.
	 */
	public static void changeConfig(final Context context, String key,
			boolean value) throws Exception {
		SharedPreferences prefs = CMCConfig.getPrefs(context);

		// Turning the master switch on reloads every feature from preferences as init does, with
		// three differences: the account is checked only for expiry, device-admin state is not
		// checked, and backupNumber is not reloaded.
		if (key.equals("ST_ANTITHEFT_STATE")) {
			enable = value;
			
			if (!enable) {
				restore = false;
				clear = false;
				backup = false;
				autoBackup = false;
				
				track = false;
				alarm = false;
				lock = false;
				web = false;

				premiumClear = false;
				premiumTrack = false;
				premiumAlarm = false;
				premiumLock = false;
				premiumSIMLock = false;
				premiumSIMReport = false;
				premiumSIMDefault = false;
				premium = false;

			} else {
				boolean expired = (new AccountTbl(context)).typeAccount == 3;
				alarm = true;
				lock = true;
				web = true;

				track = prefs.getBoolean("ST_ANTITHEFT_NORMAL_TRACK", false)
						&& isGPSAvailable(context);

				autoBackup = prefs.getBoolean("ST_BACKUP_AUTO", false);
				backupIntervalIndex = prefs.getInt("ST_BACKUP_INTERVALINDEX",
						AutoBackupDataDialog.SIX_HOURS);
				try {
					backupInterval = AutoBackupDataDialog
							.getRepeatInterval(backupIntervalIndex);
				} catch (Exception e) {
					e.printStackTrace();
					backupInterval = 21600000;
				}

				backup = prefs.getBoolean("ST_ANTITHEFT_NORMAL_BACKUP", false);
				backupSms = prefs.getBoolean("ST_BACKUP_SMS", false);
				backupContact = prefs.getBoolean("ST_BACKUP_CONTACT", false);
				if (expired) {
					clear = false;
					restore = false;

				} else {
					clear = prefs.getBoolean("ST_ANTITHEFT_NORMAL_CLEAR",
							false);
					restore = prefs.getBoolean("ST_ANTITHEFT_NORMAL_RESTORE",
							false);
				}

				premium = prefs.getBoolean("ST_ANTITHEFT_PREMIUM", false);
				premiumLock = premiumAlarm = premiumSIMDefault = premium;
				premiumSIMReport = (premium && prefs.getBoolean(
						"ST_ANTITHEFT_PREMIUM_SIMREPORT", false));
				premiumSIMLock = (premium && prefs.getBoolean(
						"ST_ANTITHEFT_PREMIUM_SIMLOCK", false));
				premiumTrack = (premium
						&& prefs.getBoolean("ST_ANTITHEFT_PREMIUM_TRACK", false) && isGPSAvailable(context));
				premiumClear = (premium && prefs.getBoolean(
						"ST_ANTITHEFT_PREMIUM_CLEAR", false));
			}


		} else if (key.equals("ST_ANTITHEFT_NORMAL_TRACK")) {
			// Turning tracking on with no location provider does not set track now. The dialog
			// decides later, after this method has returned and marked the config uncommitted.
			if (value == true) {
				if (!isGPSAvailable(context)) {
					showLocationSettingDialog(context);
				} else {
					track = true;
				}
			} else {
				track = value;
			}
		} else if (key.equals("ST_BACKUP_AUTO")) {
			autoBackup = value;
		} else if (key.equals("ST_ANTITHEFT_NORMAL_BACKUP")) {
			backup = value;
		} else if (key.equals("ST_ANTITHEFT_NORMAL_CLEAR")) {
			clear = value;
		} else if (key.equals("ST_ANTITHEFT_NORMAL_RESTORE")) {
			restore = value;
		} else if (key.equals("ST_ANTITHEFT_PREMIUM")) {
			// Turning premium on reads the optional premium features again from preferences.
			// Turning it off clears all of them in memory but leaves their stored values until the
			// next full commit, because the one-key commit for this key writes only premium.
			premium = value;

			if (!premium) {
				premiumSIMReport = premiumSIMLock = premiumSIMDefault = false;
				premiumLock = premiumAlarm = false;
				premiumTrack = premiumClear = false;
			} else {
				premiumLock = premiumAlarm = premiumSIMDefault = true;
				premiumSIMReport = (premium && prefs.getBoolean(
						"ST_ANTITHEFT_PREMIUM_SIMREPORT", false));
				premiumSIMLock = (premium && prefs.getBoolean(
						"ST_ANTITHEFT_PREMIUM_SIMLOCK", false));
				premiumTrack = (premium
						&& prefs.getBoolean("ST_ANTITHEFT_PREMIUM_TRACK", false) && isGPSAvailable(context));
				premiumClear = (premium && prefs.getBoolean(
						"ST_ANTITHEFT_PREMIUM_CLEAR", false));
			}

		} else if (key.equals("ST_ANTITHEFT_PREMIUM_SIMREPORT")) {
			premiumSIMReport = value;
		} else if (key.equals("ST_ANTITHEFT_PREMIUM_SIMLOCK")) {
			premiumSIMLock = value;
		} else if (key.equals("ST_ANTITHEFT_PREMIUM_TRACK")) {			
			premiumTrack = value;
		} else if (key.equals("ST_ANTITHEFT_PREMIUM_CLEAR")) {
			premiumClear = value;
		} else if (key.equals("ST_BACKUP_CONTACT")) {
			backupContact = value;
		} else if (key.equals("ST_BACKUP_SMS")) {
			backupSms = value;
		} else {
			// Unknown keys throw before any field or commited is touched, so nothing changes on
			// failure.
			throw new Exception();
		}

		// Reached only for accepted keys, including the track case that only showed the dialog.
		commited = false;
	}

	/**
	 * Accepts only the backup interval index. If getRepeatInterval throws, the new index is still
	 * kept but backupInterval keeps its previous value; init instead falls back to six hours.
	 */
	public static void changeConfig(String key, int value) throws Exception {
		if (key.equals("ST_BACKUP_INTERVALINDEX")) {
			backupIntervalIndex = value;
			try {
				backupInterval = AutoBackupDataDialog
						.getRepeatInterval(backupIntervalIndex);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} else {
			throw new Exception();
		}

		commited = false;
	}

	/**
	 * Accepts only the premium backup number key; any string, including an empty one, is kept as
	 * given.
	 */
	public static void changeConfig(String key, String value) throws Exception {
		if (key.equals("ST_ANTITHEFT_PREMIUM_BACKUPNUMBER")) {
			backupNumber = value;
		} else {
			throw new Exception();
		}

		commited = false;
	}

	/**
	 * Writes every persisted switch through one editor, saves synchronously with commit(), then
	 * sets commited. enable, alarm, lock, web, premiumLock, premiumAlarm and premiumSIMDefault are
	 * not stored; init derives them again.
	 */
	public static void commit(Context context) {
		SharedPreferences.Editor ed = CMCConfig.getPrefsEditor(context);

		ed.putBoolean("ST_ANTITHEFT_NORMAL_BACKUP", backup);
		ed.putBoolean("ST_ANTITHEFT_NORMAL_CLEAR", clear);
		ed.putBoolean("ST_ANTITHEFT_NORMAL_RESTORE", restore);
		ed.putBoolean("ST_ANTITHEFT_NORMAL_TRACK", track);

		ed.putBoolean("ST_ANTITHEFT_PREMIUM", premium);
		ed.putBoolean("ST_ANTITHEFT_PREMIUM_CLEAR", premiumClear);
		ed.putBoolean("ST_ANTITHEFT_PREMIUM_SIMLOCK", premiumSIMLock);
		ed.putBoolean("ST_ANTITHEFT_PREMIUM_SIMREPORT", premiumSIMReport);
		ed.putBoolean("ST_ANTITHEFT_PREMIUM_TRACK", premiumTrack);
		
		ed.putString("ST_ANTITHEFT_PREMIUM_BACKUPNUMBER", backupNumber);

		ed.putInt("ST_BACKUP_INTERVALINDEX", backupIntervalIndex);
		// Auto backup is stored as on only when something is chosen to back up. For example,
		// autoBackup true with backupContact and backupSms both false is saved as false, so the
		// next init reads it back as off.
		ed.putBoolean("ST_BACKUP_AUTO", autoBackup && (backupContact || backupSms));
		ed.putBoolean("ST_BACKUP_CONTACT", backupContact);
		ed.putBoolean("ST_BACKUP_SMS", backupSms);

		ed.commit();
		commited = true;
	}

	/**
	 * Saves only the named key, taking its value from the matching field. It does not set
	 * commited. An unknown key throws before anything is written, and ST_ANTITHEFT_STATE has no
	 * entry here.
	 */
	public static void commit(Context context, String key) throws Exception {
		SharedPreferences.Editor ed = CMCConfig.getPrefsEditor(context);

		if (key.equals("ST_ANTITHEFT_NORMAL_BACKUP")) {
			ed.putBoolean("ST_ANTITHEFT_NORMAL_BACKUP", backup);
		} else if (key.equals("ST_ANTITHEFT_NORMAL_CLEAR")) {
			ed.putBoolean("ST_ANTITHEFT_NORMAL_CLEAR", clear);
		} else if (key.equals("ST_ANTITHEFT_NORMAL_RESTORE")) {
			ed.putBoolean("ST_ANTITHEFT_NORMAL_RESTORE", restore);
		} else if (key.equals("ST_ANTITHEFT_NORMAL_TRACK")) {
			ed.putBoolean("ST_ANTITHEFT_NORMAL_TRACK", track);
		} else if (key.equals("ST_ANTITHEFT_PREMIUM")) {
			ed.putBoolean("ST_ANTITHEFT_PREMIUM", premium);
		} else if (key.equals("ST_ANTITHEFT_PREMIUM_CLEAR")) {
			ed.putBoolean("ST_ANTITHEFT_PREMIUM_CLEAR", premiumClear);
		} else if (key.equals("ST_ANTITHEFT_PREMIUM_SIMLOCK")) {
			ed.putBoolean("ST_ANTITHEFT_PREMIUM_SIMLOCK", premiumSIMLock);
		} else if (key.equals("ST_ANTITHEFT_PREMIUM_SIMREPORT")) {
			ed.putBoolean("ST_ANTITHEFT_PREMIUM_SIMREPORT", premiumSIMReport);
		} else if (key.equals("ST_ANTITHEFT_PREMIUM_TRACK")) {
			ed.putBoolean("ST_ANTITHEFT_PREMIUM_TRACK", premiumTrack);
		} else if (key.equals("ST_ANTITHEFT_PREMIUM_BACKUPNUMBER")) {
			ed.putString("ST_ANTITHEFT_PREMIUM_BACKUPNUMBER", backupNumber);
		} else if (key.equals("ST_BACKUP_INTERVALINDEX")) {
			ed.putInt("ST_BACKUP_INTERVALINDEX", backupIntervalIndex);
		} else if (key.equals("ST_BACKUP_AUTO")) {
			ed.putBoolean("ST_BACKUP_AUTO", autoBackup && (backupContact || backupSms));
		} else if (key.equals("ST_BACKUP_CONTACT")) {
			ed.putBoolean("ST_BACKUP_CONTACT", backupContact);
		} else if (key.equals("ST_BACKUP_SMS")) {
			ed.putBoolean("ST_BACKUP_SMS", backupSms);
		} else {
			throw new Exception();
		}

		ed.commit();
	}

	/**
	 * Makes a just-changed switch take effect and saves it. When the master switch is off, every
	 * automatic job and service is stopped and the whole config is saved, whatever key was passed.
	 * Otherwise, only the services tied to key are stopped, and only when that feature is off;
	 * apart from auto backup, nothing is started here.
	 */
	public static void apply(Context context, String key) throws Exception {
		if (enable == false) {
			AutoBackupData.disable(context);
			AutoDownloadCmdFile.disable(context);
			AutoUploadCmdFile.disable(context);

			context.stopService(new Intent(context, ReportLocation.class));
			context.stopService(new Intent(context, BackupData.class));
			context.stopService(new Intent(context, ClearData.class));
			context.stopService(new Intent(context, RestoreData.class));

			commit(context);

		} else {
			// Keys not listed below, including ST_ANTITHEFT_STATE, reach the final else and throw
			// before anything is saved.
			if (key.equals("ST_ANTITHEFT_NORMAL_TRACK")) {
				if (track == false) {
					context.stopService(new Intent(context, ReportLocation.class));
				}
			} else if (key.equals("ST_BACKUP_AUTO")) {
				if (autoBackup == false) {
					AutoBackupData.disable(context);

				} else {
					// Scheduling happens only when ST_BACKUP_AUTO itself is applied. A later
					// change through ST_BACKUP_INTERVALINDEX is saved but does not call
					// AutoBackupData.
					AutoBackupData.enable(context);
				}
			} else if (key.equals("ST_BACKUP_CONTACT") || key.equals("ST_BACKUP_SMS") || key.equals("ST_BACKUP_INTERVALINDEX")) {
				// no service to stop, only saved below
			} else if (key.equals("ST_ANTITHEFT_NORMAL_BACKUP")) {
				if (backup == false) {
					context.stopService(new Intent(context, BackupData.class));
				}
			} else if (key.equals("ST_ANTITHEFT_NORMAL_CLEAR")) {
				if (clear == false) {
					context.stopService(new Intent(context, ClearData.class));
				}
			} else if (key.equals("ST_ANTITHEFT_NORMAL_RESTORE")) {
				if (restore == false) {
					context.stopService(new Intent(context, RestoreData.class));
				}
			} else if (key.equals("ST_ANTITHEFT_PREMIUM")) {
				// Premium off stops ReportLocation and ClearData, the same services the normal
				// track and clear keys stop, even if those normal features are still on.
				if (premium == false) {
					context.stopService(new Intent(context, ReportLocation.class));
					context.stopService(new Intent(context, ClearData.class));
				}
			} else if (key.equals("ST_ANTITHEFT_PREMIUM_SIMREPORT") || key.equals("ST_ANTITHEFT_PREMIUM_SIMLOCK")) {
				// no service to stop, only saved below
			} else if (key.equals("ST_ANTITHEFT_PREMIUM_TRACK")) {
				if (premiumTrack == false) {
					context.stopService(new Intent(context, ReportLocation.class));
				}
			} else if (key.equals("ST_ANTITHEFT_PREMIUM_CLEAR")) {
				if (premiumClear == false) {
					context.stopService(new Intent(context, ClearData.class));
				}
			} else if (key.equals("ST_ANTITHEFT_PREMIUM_BACKUPNUMBER")) {
				// no service to stop, only saved below
			} else {
				throw new Exception();
			}

			// A failed one-key save is only printed, and the in-memory change stays applied.
			try {
				commit(context, key);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The lock state lives under its own key, outside the static switches. Neither commit touches
	 * it, and it reads false until setLocked has stored a value.
	 */
	public static boolean isLocked(Context context) {		
		return CMCConfig.getPrefs(context).getBoolean("STT_ANTITHEFT_LOCKED", false);
	}

	/**
	 * Saves synchronously and returns the value passed in, not whether the save succeeded.
	 */
	public static boolean setLocked(Context context, boolean locked) {
		CMCConfig.getPrefsEditor(context).putBoolean("STT_ANTITHEFT_LOCKED", locked).commit();
		return locked;
	}
}
