package com.drarato.mobilesec.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.filtering.receiver.BlacklistReceiver;
import com.drarato.mobilesec.filtering.receiver.CommandReceiver;
import com.drarato.mobilesec.filtering.receiver.KeywordReceiver;
import com.drarato.mobilesec.filtering.receiver.SmartReceiver;
import com.drarato.mobilesec.filtering.receiver.SmsReceiver;
import com.drarato.mobilesec.helper.HashHelper;
import com.drarato.mobilesec.network.receiver.NetworkStateReceiver;
import com.drarato.mobilesec.protection.activities.ProtectionActivity;
import com.drarato.mobilesec.protection.receivers.BootActionReceiver;
import com.drarato.mobilesec.protection.receivers.PackageReceiver;
import com.drarato.mobilesec.protection.receivers.StorageActionReceiver;
import com.drarato.mobilesec.remote.receiver.ActionReceiver;
import com.drarato.mobilesec.sim.receivers.ServiceStateReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PackageManagerUtils {
	
	// Get package name of archive app in full path; falls back to the given path if it can't be parsed
	public static String getArchivePackageName(Context context, String apkPath) {
		if (apkPath == null) return null;
		String packageName = apkPath;
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath, 0);
		if (packageInfo != null) packageName = packageInfo.packageName;
		return packageName;
	}
	
	// Get package name of archive app in full path; falls back to the given path if it can't be parsed
	public static String getPackageName(Context context, String apkPath) {
		String packageName = null;
		if (apkPath != null) {
			packageName = apkPath;
			PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
			if (packageInfo != null) {
				if (packageInfo.applicationInfo == null) {
					packageName = null;
				} else {
					packageName = packageInfo.applicationInfo.packageName;
				}
			}
		}
		return packageName;
	}
	
	public static boolean isPackageInstalled(Context context, String packageName) {
		boolean isInstalled = false;
		if (packageName != null) {
			PackageManager packageManager = context.getPackageManager();
			try {
				packageManager.getPackageInfo(packageName, 0);
				isInstalled = true;
			} catch (Exception e) {
				isInstalled = false;
			}
		}
		return isInstalled;
	}
	
	public static boolean isInstallingUnknownAppsAllowed(Context context) {
		int intSettings = Settings.Secure.getInt(context.getContentResolver(), 
				Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
		return intSettings > 0;
	}
	
	public static ArrayList<String> getInstalledAppFile(Context context) {
		ArrayList<String> filePathList = new ArrayList<String>();
		PackageManager packageMan = context.getPackageManager();
		List<ApplicationInfo> appInfoList = packageMan.getInstalledApplications(0);
		for (ApplicationInfo appInfo : appInfoList) {
			filePathList.add(appInfo.publicSourceDir);
		}
		return filePathList;
	}
	
	public static boolean isDefaultInstaller(Context context) {
		boolean isDefaultInstaller = false;
		IntentFilter browseFilter = new IntentFilter(Intent.ACTION_VIEW);
		try {
			browseFilter.addDataScheme("file");
			browseFilter.addDataType("application/vnd.android.package-archive");
		} catch (Exception e) {
			Log.e("isDefaultInstaller", "" + e.getMessage());
			return isDefaultInstaller;
		}
		List<IntentFilter> intentList = new ArrayList<IntentFilter>();
		intentList.add(browseFilter);
		List<ComponentName> acts = new ArrayList<ComponentName>();
		context.getPackageManager().getPreferredActivities(intentList, acts, null);
		String ourPackageName = context.getPackageName();
		// check whether one of our activities is the preferred handler
		for(ComponentName a : acts) {
			if(ourPackageName.equals(a.getPackageName())) {
				isDefaultInstaller = true;
				break;
			}
		}
		return isDefaultInstaller;
	}
	
	public static void startAppDetailsActivity(Context context) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		int apiVersion = android.os.Build.VERSION.SDK_INT;
		if (apiVersion >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:" + context.getPackageName()));
		} else {
			final String appPkgName = (apiVersion == android.os.Build.VERSION_CODES.FROYO ? "pkg" : 
				"com.android.settings.ApplicationPkgName");
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			intent.putExtra(appPkgName, context.getPackageName());
		}
		context.startActivity(intent);
	}
	
	public static void startAppDetailsActivity(Context context, String packageName) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		int apiVersion = android.os.Build.VERSION.SDK_INT;
		if (apiVersion >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:" + packageName));
		} else {
			final String appPkgName = (apiVersion == android.os.Build.VERSION_CODES.FROYO ? "pkg" : 
				"com.android.settings.ApplicationPkgName");
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			intent.putExtra(appPkgName, packageName);
		}
		context.startActivity(intent);
	}
	
	public static void activateApplication(Context context) {
		PackageManager packageManager = context.getPackageManager();
		boolean isActivated = CMCConfig.getPrefs(context).getBoolean("PREF_APP_STATE_ENABLE", false);
		if (isActivated) {
			// Stop Sim receiver
			enableSimMonitor(context, false);
		} else {
			// Start Sim receiver
			enableSimMonitor(context, true);
			// Start Protection Activity
			ComponentName protectionActivity = new ComponentName(context, ProtectionActivity.class);
			packageManager.setComponentEnabledSetting(protectionActivity, 
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			// Start Package Receiver
			ComponentName packageRec = new ComponentName(context, PackageReceiver.class);
			packageManager.setComponentEnabledSetting(packageRec, 
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			// Start Boot Receiver
			ComponentName bootRec = new ComponentName(context, BootActionReceiver.class);
			packageManager.setComponentEnabledSetting(bootRec, 
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			// Start Storage Receiver
			ComponentName storageRec = new ComponentName(context, StorageActionReceiver.class);
			packageManager.setComponentEnabledSetting(storageRec, 
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			// Start SIM Receiver
			ComponentName serviceStateReceiver = new ComponentName(context, ServiceStateReceiver.class);
			packageManager.setComponentEnabledSetting(serviceStateReceiver, 
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			// Start SMS Receiver
			ComponentName smsReceiver = new ComponentName(context, SmsReceiver.class);
			packageManager.setComponentEnabledSetting(smsReceiver, 
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			// Start Network Receiver
			ComponentName networkReceiver = new ComponentName(context, NetworkStateReceiver.class);
			packageManager.setComponentEnabledSetting(networkReceiver, 
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			// Start Action Receiver
			ComponentName actionReceiver = new ComponentName(context, ActionReceiver.class);
			packageManager.setComponentEnabledSetting(actionReceiver, 
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			CMCConfig.getPrefsEditor(context).putBoolean("PREF_APP_STATE_ENABLE", true).commit();
		}
	}
	
	public static void enableSimMonitor(Context context, boolean enabled) {
		int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : 
			PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		try {
			PackageManager packageManager = context.getPackageManager();
			ComponentName serviceStateReceiver = new ComponentName(context, ServiceStateReceiver.class);
			packageManager.setComponentEnabledSetting(serviceStateReceiver, 
					state, PackageManager.DONT_KILL_APP);
		} catch (Exception e) {
			Log.e("enableSimMonitor", "Exception: " + e.getMessage());
		}
	}
	
	public static void fixServiceStateReceiver(Context context) {
		PackageManager packageManager = context.getPackageManager();
		ComponentName serviceStateReceiver = new ComponentName(context, ServiceStateReceiver.class);
		int state = packageManager.getComponentEnabledSetting(serviceStateReceiver);
		boolean isActivated = CMCConfig.getPrefs(context).getBoolean("PREF_APP_STATE_ENABLE", false);
		if (isActivated && state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
			packageManager.setComponentEnabledSetting(serviceStateReceiver, 
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		} else if (!isActivated && state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED){
			packageManager.setComponentEnabledSetting(serviceStateReceiver, 
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}
	}
	
	public static void fixSmsReceiver(Context context) {
		PackageManager packageManager = context.getPackageManager();
		ComponentName commandReceiver = new ComponentName(context, CommandReceiver.class);
		ComponentName blacklistReceiver = new ComponentName(context, BlacklistReceiver.class);
		ComponentName keywordReceiver = new ComponentName(context, KeywordReceiver.class);
		ComponentName smartReceiver = new ComponentName(context, SmartReceiver.class);
		ComponentName smsReceiver = new ComponentName(context, SmsReceiver.class);
		int smsReceiverState = packageManager.getComponentEnabledSetting(smsReceiver);
		if (smsReceiverState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
			packageManager.setComponentEnabledSetting(commandReceiver, 
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			packageManager.setComponentEnabledSetting(blacklistReceiver, 
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			packageManager.setComponentEnabledSetting(keywordReceiver, 
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			packageManager.setComponentEnabledSetting(smartReceiver, 
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		} else {
			packageManager.setComponentEnabledSetting(commandReceiver, 
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			packageManager.setComponentEnabledSetting(blacklistReceiver, 
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			packageManager.setComponentEnabledSetting(keywordReceiver, 
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			packageManager.setComponentEnabledSetting(smartReceiver, 
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}
	}
	
	public static void installCMCApp(Context context) {
		CMCConfig.getPrefsEditor(context).putLong("APP_LAST_UPDATE_TIME", 
				System.currentTimeMillis()).commit();
		String apkPath = getCMCAppDir() + File.separator + "CMCMobileSecurity.apk";
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri pathUri = Uri.fromFile(new File(apkPath));
		intent.setDataAndType(pathUri, "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PackageManager packageMan = context.getPackageManager();
		ComponentName protectComp = new ComponentName(context, ProtectionActivity.class);
		// Disable Protection Activity
		packageMan.setComponentEnabledSetting(protectComp, 
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		// Install App
		context.startActivity(intent);
		// Enable Protection Activity
		packageMan.setComponentEnabledSetting(protectComp, 
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}
	
	public static String getCMCAppMd5(Context context) {
		String appMd5 = null;
		SharedPreferences sharedPref = CMCConfig.getPrefs(context);
		long lastUpdateTime = sharedPref.getLong("APP_LAST_UPDATE_TIME", 0);
		long prevUpdateTime = sharedPref.getLong("APP_PREV_UPDATE_TIME", -1);
		PackageManager packageManager = context.getPackageManager();
		PackageInfo info = null;
		try {
			info = packageManager.getPackageInfo("com.drarato.mobilesec", 0);
		} catch (Exception e) {
			Log.e("getCMCAppMd5", "exception: " + e.getMessage());
			return appMd5;
		}
		if (lastUpdateTime != prevUpdateTime) {
			byte[] appData = FileUtils.readByte(info.applicationInfo.sourceDir);
			appMd5 = HashHelper.md5(appData);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("ENGINE_MD5_CMC_APP", appMd5);
			editor.putLong("APP_PREV_UPDATE_TIME", lastUpdateTime);
			editor.commit();
		} else {
			appMd5 = sharedPref.getString("ENGINE_MD5_CMC_APP", null);
		}
		return appMd5;
	}
	
	public static String getCMCExternalDir() {
		String dirPath = null;
		// Check to see if external storage is mounted
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Log.e("getCMCExternalDir", "Storage's NOT MOUNTED");
			return dirPath;
		}
		File appsExternal = Environment.getExternalStorageDirectory();
		File dirFile = new File(appsExternal.getAbsolutePath() + "/CMCMobileSecurity");
		if (dirFile.exists()) {
			dirPath = dirFile.getAbsolutePath();
		} else {
			if (dirFile.mkdir()) {
				dirPath = dirFile.getAbsolutePath();
			} else {
				Log.e("getCMCExternalDir", "Create dir failed");
			}
		}
		return dirPath;
	}
	
	public static String getCMCAppDir() {
		String dirPath = null;
		String cmcExternalDir = getCMCExternalDir();
		if (cmcExternalDir == null) return dirPath;
		File dirFile = new File(cmcExternalDir + "/.app");
		if (dirFile.exists()) {
			dirPath = dirFile.getAbsolutePath();
		} else {
			if (dirFile.mkdir()) {
				dirPath = dirFile.getAbsolutePath();
			} else {
				Log.e("getCMCAppDir", "Create dir failed");
			}
		}
		return dirPath;
	}
	
	public static String getCMCMalwareDir() {
		String dirPath = null;
		String cmcExternalDir = getCMCExternalDir();
		if (cmcExternalDir == null) return dirPath;
		File dirFile = new File(cmcExternalDir + "/.malware");
		if (dirFile.exists()) {
			dirPath = dirFile.getAbsolutePath();
		} else {
			if (dirFile.mkdir()) {
				dirPath = dirFile.getAbsolutePath();
			} else {
				Log.e("getCMCMalwareDir", "Create dir failed");
			}
		}
		return dirPath;
	}
	
	public static String getCMCRemoteDir() {
		String dirPath = null;
		String cmcExternalDir = getCMCExternalDir();
		if (cmcExternalDir == null) return dirPath;
		File dirFile = new File(cmcExternalDir + "/.remote");
		if (dirFile.exists()) {
			dirPath = dirFile.getAbsolutePath();
		} else {
			if (dirFile.mkdir()) {
				dirPath = dirFile.getAbsolutePath();
			} else {
				Log.e("getCMCRemoteDir", "Create dir failed");
			}
		}
		return dirPath;
	}
}
