/*
 * Wraps the platform DevicePolicyManager for this app's own device admin component: it reports
 * whether that admin is active, builds the intent that asks the user to enable it, and sets,
 * clears or applies the screen lock. The constructor resolves the services, the admin component,
 * preferences, the account record and two strings once, and every later call reuses them. Clearing
 * the password runs before the admin is removed, because resetPassword acts only while the admin
 * is still active.
 */
package com.drarato.mobilesec.deviceadmin.controller;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.database.tables.AccountTbl;
import com.drarato.mobilesec.deviceadmin.receiver.CMCDeviceAdminReceiver;

@SuppressLint("NewApi") public class DeviceAdminController {
    // device admin
    DevicePolicyManager mDPM;
    ActivityManager mAM;
    ComponentName mDeviceAdmin;
    SharedPreferences prefs;
    
    String explainLockOption;
    String defaultPassword;
    
    AccountTbl account;
    
    static final int mPasswordQualityValues = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;

    public static final int RESULT_ENABLE = 1;

    public DeviceAdminController(Context context) {
        mDPM = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        mAM = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        mDeviceAdmin = new ComponentName(context,
                CMCDeviceAdminReceiver.class);
        prefs = CMCConfig.getPrefs(context);
        
        account = new AccountTbl(context);
        
        explainLockOption = context.getString(R.string.set_antitheft_explain_lock);
        defaultPassword = context.getString(R.string.cmc_password);
        
    }

    public boolean isActive() {
        return mDPM.isAdminActive(mDeviceAdmin);
    }

    /**
     * Returns the intent rather than starting it, so the caller must launch it; the explanation
     * string loaded in the constructor is shown on the system consent screen.
     */
    public Intent enableDeviceAdmin() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                mDeviceAdmin);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                explainLockOption);
        return intent;
    }

    /**
     * The order matters: once removeActiveAdmin runs, isActive is false and resetPassword would
     * skip clearing the lock.
     */
    public void removeDeviceAdmin() {
        resetPassword();
        mDPM.removeActiveAdmin(mDeviceAdmin);
    }
    
    /**
     * Picks the lock password by account type. Types 3 and 4 use the account's stored password,
     * and every other type uses the cmc_password string; for example typeAccount 4 locks with
     * account.Password. The admin must already be active, as nothing is checked here.
     */
    public void setPassword() {
        switch ((int) account.typeAccount) {
        // account types that carry their own password
        case 3:
        case 4:
            mDPM.resetPassword(account.Password, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
            break;

        default:
            mDPM.resetPassword(defaultPassword, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
            break;
        }
    }
    
    public void resetPassword() {
        if (isActive()) {
            // An empty string removes the lock password; the isActive guard keeps the call from
            // running without admin rights.
            mDPM.resetPassword("", DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
        }
    }

    public void forceLock() {
        if (isActive()) {
            mDPM.lockNow();
        }
    }

    /**
     * Reads the SDK level by reflection: SDK_INT first, then the string field SDK parsed as an
     * integer, and 0 if both lookups throw.
     */
    public static int getApiLevel() {
        int apiLevel;
        try {
            apiLevel = (Integer) android.os.Build.VERSION.class.getDeclaredField(
                    "SDK_INT").get(null);
        } catch (Exception e) {
            try {
                apiLevel = Integer.valueOf((String) android.os.Build.VERSION.class
                        .getDeclaredField("SDK").get(null));
            } catch (Exception e1) {
                apiLevel = 0;
            }
        }

        return apiLevel;
    }
}
