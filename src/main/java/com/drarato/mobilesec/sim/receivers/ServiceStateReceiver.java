package com.drarato.mobilesec.sim.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drarato.mobilesec.remote.utils.RemoteUtils;
import com.drarato.mobilesec.setting.configs.AntiTheftConfigs;
import com.drarato.mobilesec.sim.features.SimFeatures;
import com.drarato.mobilesec.web.services.AutoReportPhoneNumber;

/**
 * The SIM monitor: on a service or SIM state change it checks the SIM against the stored one. A
 * changed SIM locks the device when the anti-theft lock is on, and its number is reported.
 */
public class ServiceStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!AntiTheftConfigs.commited) AntiTheftConfigs.init(context);
		
		if (SimFeatures.isChanged(context)) {
			if (AntiTheftConfigs.lock)
				RemoteUtils.lockDevice(context);
			// isChanged has cleared SIM_REPORTED_STATE, so the number is reported again
			AutoReportPhoneNumber.enable(context);
		}
	}
}
