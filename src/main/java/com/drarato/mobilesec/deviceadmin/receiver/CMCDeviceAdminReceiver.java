/*
 * Handles the device admin lifecycle and password broadcasts for the anti-theft feature. Enabling
 * or disabling the admin flips the stored anti-theft state, switches the command download, upload
 * and action receivers on or off together, and refreshes whichever settings screen instance is
 * live for the SIM region. A request to disable first locks the device through RemoteUtils and
 * returns the text for the system confirmation dialog. A successful password entry while the
 * anti-theft lock is set unlocks the device, calls CMCLauncher.setStart when the SIM changed, and
 * may start one background phone-number report, whose outcome is saved to preferences.
 */
package com.drarato.mobilesec.deviceadmin.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.CMCLauncher;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.remote.receiver.ActionReceiver;
import com.drarato.mobilesec.remote.utils.RemoteUtils;
import com.drarato.mobilesec.setting.configs.AntiTheftConfigs;
import com.drarato.mobilesec.setting.layouts.AntiTheftNormalSettings;
import com.drarato.mobilesec.setting.layouts.AntiTheftVietnamSettings;
import com.drarato.mobilesec.sim.features.SimFeatures;
import com.drarato.mobilesec.web.services.AutoDownloadCmdFile;
import com.drarato.mobilesec.web.services.AutoUploadCmdFile;
import com.drarato.mobilesec.web.utils.WebUtils;

public class CMCDeviceAdminReceiver extends DeviceAdminReceiver {
    private static final String TAG = "CMC Device Admin";
    
    public static final int STATE_PROMT = 0;
    public static final int STATE_WAIT = 1;
    public static final int STATE_UNLOCKED = 2;
    public static final int STATE_LOCK = 3;
    
    public static int state = STATE_PROMT;
    
    void showToast(Context context, CharSequence msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        showToast(context, TAG + context.getString(R.string.gnr_on));
        // A failing config write is only printed, so the services below are still switched on even
        // if the stored state was not updated.
        try {
            AntiTheftConfigs.changeConfig(context, "ST_ANTITHEFT_STATE", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AutoDownloadCmdFile.enable(context);
        AutoUploadCmdFile.enable(context);
        ActionReceiver.enable(context);
        
        // Only the settings screen for the current SIM region is refreshed, and only when its
        // static instance is non-null, that is, when such a screen exists.
        if (SimFeatures.isVietnam(context)) {
            if (AntiTheftVietnamSettings.instance != null) {
                AntiTheftVietnamSettings.instance.init();
            }
        } else {
            if (AntiTheftNormalSettings.instance != null) {
                AntiTheftNormalSettings.instance.init();
            }
        }
    }
    
    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // The lock is applied before the dialog text is returned, so the device is already locked
        // while the user sees the warning.
        RemoteUtils.lockDevice(context);
        return context.getString(R.string.dialog_antitheft_disable);
    }
    
    @Override
    public void onDisabled(Context context, Intent intent) {
        showToast(context, TAG + context.getString(R.string.gnr_off));
        try {
            // Same pattern as onEnabled: a config failure is printed and the services are still
            // disabled.
            AntiTheftConfigs.changeConfig(context, "ST_ANTITHEFT_STATE", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AutoDownloadCmdFile.disable(context);
        AutoUploadCmdFile.disable(context);
        ActionReceiver.disable(context);
        
        if (SimFeatures.isVietnam(context)) {
            if (AntiTheftVietnamSettings.instance != null) {
                AntiTheftVietnamSettings.instance.init();
            }
        } else {
            if (AntiTheftNormalSettings.instance != null) {
                AntiTheftNormalSettings.instance.init();
            }
        }
    }
    
    @Override
    public void onPasswordChanged(Context context, Intent intent) {
    }
    
    @Override
    public void onPasswordFailed(Context context, Intent intent) {
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        // Nothing happens unless the anti-theft lock is set, so ordinary unlocks leave the SIM
        // checks and the report untouched.
        if (AntiTheftConfigs.isLocked(context)) {
            RemoteUtils.unlockDevice(context);
            if (SimFeatures.isChanged(context)) {
                CMCLauncher.setStart(context);
            }
            
            if (SimFeatures.needReport(context)) {
                // Allows one report at a time: a new task starts only when none exists yet or the
                // previous one is FINISHED, so a PENDING or RUNNING task blocks a second one.
                if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
                    task = new ReportPhoneNumberTask(context);
                    task.execute();
                }
            }
        }
    }
    
    

    /**
     * Static so it is shared across receiver objects, because the platform creates a new receiver
     * instance for each broadcast.
     */
    private static ReportPhoneNumberTask task;
    
    private class ReportPhoneNumberTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        
        public ReportPhoneNumberTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            // With premiumSIMReport set, no network call is made and the report counts as done;
            // otherwise WebUtils.reportPhoneNumber decides the result.
            if (AntiTheftConfigs.premiumSIMReport) {
                Log.e("ReportPhoneNumberTask", "report over sms");
                return true;
            } else {
                Log.i("ReportPhoneNumberTask", "report over internet");
                return WebUtils.reportPhoneNumber(this.context);
            }   
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread after doInBackground and records the outcome as
            // SIM_REPORTED_STATE, true on success and false on failure.
            if (result) {
                CMCConfig.save(context, "SIM_REPORTED_STATE", true);
                Log.i("ReportPhoneNumberTask", "done");
            } else {
                CMCConfig.save(context, "SIM_REPORTED_STATE", false);
                Log.e("ReportPhoneNumberTask", "failed");
            }
            super.onPostExecute(result);
        }
    }
}
