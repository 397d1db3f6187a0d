/*
 * Entry activity that shows over the lock screen and applies the preferred language. On its first
 * resume it locks the device when anti-theft locking is on and the SIM has changed; otherwise it
 * opens the configured launcher activity.
 */
package com.drarato.mobilesec;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.drarato.mobilesec.language.LanguageUtils;
import com.drarato.mobilesec.remote.utils.RemoteUtils;
import com.drarato.mobilesec.setting.configs.AntiTheftConfigs;
import com.drarato.mobilesec.sim.features.SimFeatures;

public class CMCLauncher extends Activity {
	private boolean done = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LanguageUtils.setLocale(this, LanguageUtils.getPrefLanguage(this));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
			| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
			| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
			| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
		);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}

	@Override
	protected void onResume() {
		// The first resume does the work. The next resume, after returning here, closes this
		// activity.
		if(this.done) {
			finish();
		} else {
			done = true;
			// The configs are loaded once so that lock is read from stored settings.
			if (!AntiTheftConfigs.commited) AntiTheftConfigs.init(this);
			if(AntiTheftConfigs.lock && SimFeatures.isChanged(this)) {
				RemoteUtils.lockDevice(this);
			} else {
				Intent launcherIntent = new Intent(this, CMCConfig.getLauncherClass(this));
				startActivity(launcherIntent);
			}
		}
		super.onResume();
	}

	public static void setStart(Context context) {
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.drarato.mobilesec");
		// RTC_WAKEUP takes a wall-clock time, so a trigger 1000 ms after the epoch has already
		// passed and the alarm fires at once, relaunching the package's launch activity.
		PendingIntent alarmIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmMgr.set(AlarmManager.RTC_WAKEUP, 1000, alarmIntent);
	}

}
