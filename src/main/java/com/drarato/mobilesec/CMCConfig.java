package com.drarato.mobilesec;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.drarato.mobilesec.database.tables.AccountTbl;
import com.drarato.mobilesec.database.tables.BlockedSmsTbl;
import com.drarato.mobilesec.database.tables.CloneInfoTbl;
import com.drarato.mobilesec.database.tables.DetectedTbl;
import com.drarato.mobilesec.database.tables.DeviceInfoTbl;
import com.drarato.mobilesec.database.tables.PersonalInfoTbl;
import com.drarato.mobilesec.database.tables.RecentSmsTbl;
import com.drarato.mobilesec.database.tables.ScanTbl;
import com.drarato.mobilesec.deviceadmin.controller.DeviceAdminController;
import com.drarato.mobilesec.filtering.model.BlacklistItem;
import com.drarato.mobilesec.firstrun.activities.AntiTheftActivate;
import com.drarato.mobilesec.firstrun.activities.LanguageChoose;
import com.drarato.mobilesec.helper.HashHelper;

/**
 * Constants and static helpers only. Its one mutable field is DEV_MODE; everything else is read
 * from or written to SharedPreferences.
 */
public final class CMCConfig {
    public static final String PREF_APP_NAME = "com.drarato.mobilesec";
    public static final String PREF_NAME = "CMC.MobileSecurity.pref";
    public static final int PREF_APP_VERSION = 19;

    public static final String PREF_LAUNCHER = "PREF_LAUNCHER";
    public static final String PREF_LANG = "PREF_LANG";
    public static final String PREF_LANG_EN = "en";
    public static final String PREF_LANG_VN = "vn";

    public static final String DB_NAME = "CMC.MobileSecurity.db";
    public static final int DB_VERSION = 6;

    public static final String SECRET = "SECRET_PLACEHOLDER";
    /**
     * The string values in this class act as preference keys or file names that outlive a run. A
     * constant may be renamed freely, but changing its value orphans anything already saved under
     * the old value.
     */
    public static final String ST_ANTITHEFT_STATE = "ST_ANTITHEFT_STATE";
    public static final String ST_ANTITHEFT_PREMIUM = "ST_ANTITHEFT_PREMIUM";
    public static final String STT_ANTITHEFT_LOCKED = "STT_ANTITHEFT_LOCKED";
    public static final String ST_ANTITHEFT_NORMAL_BACKUP = "ST_ANTITHEFT_NORMAL_BACKUP";
    public static final String ST_ANTITHEFT_NORMAL_RESTORE = "ST_ANTITHEFT_NORMAL_RESTORE";
    public static final String ST_ANTITHEFT_NORMAL_TRACK = "ST_ANTITHEFT_NORMAL_TRACK";
    public static final String ST_ANTITHEFT_NORMAL_CLEAR = "ST_ANTITHEFT_NORMAL_CLEAR";
    public static final String ST_ANTITHEFT_PREMIUM_TRACK = "ST_ANTITHEFT_PREMIUM_TRACK";
    public static final String ST_ANTITHEFT_PREMIUM_CLEAR = "ST_ANTITHEFT_PREMIUM_CLEAR";
    public static final String ST_ANTITHEFT_PREMIUM_SIMREPORT = "ST_ANTITHEFT_PREMIUM_SIMREPORT";
    public static final String ST_ANTITHEFT_PREMIUM_SIMLOCK = "ST_ANTITHEFT_PREMIUM_SIMLOCK";
    public static final String ST_ANTITHEFT_PREMIUM_BACKUPNUMBER = "ST_ANTITHEFT_PREMIUM_BACKUPNUMBER";
    public static final String SIM_REPORTED_STATE = "SIM_REPORTED_STATE";

    public static final String LANG_EN = "English";
    /**
     * Contains a non-ASCII character, so sources must be compiled as UTF-8 for this label to
     * display correctly.
     */
    public static final String LANG_VN = "Tiếng Việt";

    public static final String ST_AUTO_DISINFECTION_MODE = "ST_AUTO_DISINFECTION_MODE";
	
    public static final String ENGINE_FILE_CMC_APP = "CMCMobileSecurity.apk";
    public static final String ENGINE_FILE_CMC_SIG = "CMC.Sig.bin";
    public static final String ENGINE_FILE_CMC_HASH = "CMC.Hash.bin";
    public static final String ENGINE_FILE_CMC_DUMP = "CMC.Dump.bin";
    public static final String ENGINE_FILE_USER_EXCLUSION = "User.Exclusion.bin";
    public static final String ENGINE_FILE_USER_SMARTFILTER = "User.SmartFilter.bin";
    public static final String ENGINE_FILE_USER_DICTIONARY = "User.Dictionary.bin";
    public static final String ENGINE_FILE_USER_SPAMKEYWORD = "User.SpamKeyword.bin";

    public static final String ENGINE_MD5_CMC_APP = "ENGINE_MD5_CMC_APP";
    public static final String ENGINE_MD5_CMC_SIG = "ENGINE_MD5_CMC_SIG";
    public static final String ENGINE_MD5_CMC_HASH = "ENGINE_MD5_CMC_HASH";

    public static final int VERSION = 16;
    public static final String FILE_TRANFER_CACHE = "Tranfer.cache";
    public static final String QUARANTINE_CACHE = "quanrantine.cache";

    public static final String TAG = "CMC.MS";
    public static final String TAG_E = "CMC.Core";

    public static final String PREF_APP_STATE_ENABLE = "PREF_APP_STATE_ENABLE";
    public static final String APP_LAST_UPDATE_TIME = "APP_LAST_UPDATE_TIME";
    public static final String APP_PREV_UPDATE_TIME = "APP_PREV_UPDATE_TIME";
    public static final String APP_NEXT_VERSION = "APP_NEXT_VERSION";
    public static final String APP_CHECKED_TIME = "APP_CHECKED_TIME";
    public static final String SMS_RECENT_STATUS = "SMS_RECENT_STATUS";
		
    public static final String APPLICATION_START_AT_FIRST = "APPLICATION_START_AT_FIRST";

    public static final String NEW_DETECTED_POSITION_EXTRA = "NEW_DETECTED_POSITION_EXTRA";
    public static final String SCANNING_FILE_LIST_EXTRA = "SCANNING_FILE_LIST_EXTRA";
    public static final String SCANNING_TASK_ID = "SCANNING_TASK_ID";
    public static final String SCANNING_TYPE = "SCANNING_TYPE";


    public static final Class<?>[] DB_ATTACHED_CLASS = {
            BlacklistItem.class, CloneInfoTbl.class,
            RecentSmsTbl.class, AccountTbl.class, BlockedSmsTbl.class,
            DetectedTbl.class, DeviceInfoTbl.class, PersonalInfoTbl.class,
            ScanTbl.class
    };

    /*
        PREF_APP_STATE
    */
    public static final String TOTAL_CAPTURED_FILE = "TOTAL_CAPTURED_FILE";
    public static final String TOTAL_CAPTURED_SMS = "TOTAL_CAPTURED_SMS";
    public static final String TOTAL_SPAM_SMS = "TOTAL_SPAM_SMS";
    public static final String TOTAL_DETECTED_FILE = "TOTAL_DETECTED_FILE";

    /*
        User Setting State
     */
    public static final String ST_FILE_MONITOR_MODE = "ST_FILE_MONITOR_MODE";
    public static final String ST_FILE_MONITOR_LIST = "ST_FILE_MONITOR_LIST";
    public static final String ST_FILTER_STATE = "ST_FILTER_STATE";
    public static final String ST_FILTER_LEVEL = "ST_FILTER_LEVEL";
    public static final String ST_FILTER_NUMER = "ST_FILTER_NUMER";
    public static final String ST_FILTER_SMART = "ST_FILTER_SMART";
    public static final String ST_FILTER_KEYWORD = "ST_FILTER_KEYWORD";
    public static final String ST_PROTECTION_TIME = "ST_PROTECTION_TIME";
    public static final String ST_BACKUP_SMS = "ST_BACKUP_SMS";
    public static final String ST_BACKUP_CONTACT = "ST_BACKUP_CONTACT";
    public static final String ST_BACKUP_AUTO = "ST_BACKUP_AUTO";
    public static final String ST_BACKUP_INTERVALINDEX = "ST_BACKUP_INTERVALINDEX";

    public static final String SIG_VERSION = "SIG_VERSION";
    public static final String SIG_UPDATE_TIME = "SIG_UPDATE_TIME";
    public static final String SIG_CHECKED_TIME = "SIG_CHECKED_TIME";
    public static final String SIG_NEXT_VERSION = "SIG_NEXT_VERSION";

    public static final String POPUP_LAST_TIME = "POPUP_LAST_TIME";

    public static final String LICENSE_FILE = "license.lic";
    public static final String LICENSE_LAST_CHECKED_TIME = "LICENSE_LAST_CHECKED_TIME";
    public static final String UID_FILE = "uid.key";
    public static final String SUBMITTED_LICENSE_RESULT_FILE = "submitted.res";
    public static final String REMOTE_COMMAND_FILE = "command.xml";
    public static final String REMOTE_RESULT_FILE = "result.xml";
    public static final String LOCATION_FILE = "location.log";

    public static final String PHONE_NETWORKTYPE = "PHONE_NETWORKTYPE";
    public static final String PHONE_NETWORKOPERATOR = "PHONE_NETWORKOPERATOR";
    public static final String PHONE_NETWORKOPERATORNAME = "PHONE_NETWORKOPERATORNAME";
    public static final String PHONE_NETWORKCOUNTRYISO = "PHONE_NETWORKCOUNTRYISO";
    public static final String PHONE_SIMOPERATOR = "PHONE_SIMOPERATOR";
    public static final String PHONE_SIMOPERATORNAME = "PHONE_SIMOPERATORNAME";
    public static final String PHONE_SIMCOUNTRYISO = "PHONE_SIMCOUNTRYISO";
    public static final String PHONE_SUBSCRIBERID = "PHONE_SUBSCRIBERID";
    public static final String PHONE_SIMSERIALNUMBER = "PHONE_SIMSERIALNUMBER";
    public static final String PHONE_LINE1NUMBER = "PHONE_LINE1NUMBER";

    public static final String HASH_NEXT_VERSION = "HASH_NEXT_VERSION";

    /*
        Antitheft Backup
     */
    public static final String RESTORE_FILE_SMS = "restore.sms";
    public static final String RESTORE_FILE_CONTACT = "restore.contact";
    public static final String RESTORE_FILE_ZIP = "restore.zip";

    /*
        External storage dir
     */
    public static final String EXTERNAL_DIR = "CMCMobileSecurity";
    public static final String BLUETOOTH_DIR_REGEX = "bluetooth";
    public static final String DOWNLOAD_DIR_REGEX = "download";

    /*
        Antitheft
     */
    public static final Uri SMS_INBOX_URI = Uri.parse("content://sms");

    public static final String BACKUP_FILE_ZIP = "backup.zip";
    public static final String BACKUP_FILE_SMS_TOTAL = "total.sms";
    public static final String BACKUP_FILE_SMS_GET = "backup.sms";
    public static final String BACKUP_FILE_CONTACT_GET = "backup.contact";

    public static final String BACKUP_TIME_LAST_GET_SMS = "BACKUP_TIME_LAST_GET_SMS";
    public static final String BACKUP_TIME_LAST_PUSH = "BACKUP_TIME_LAST_PUSH";
    public static final String BACKUP_TIME_ALARM = "BACKUP_TIME_ALARM";

    public static final String BACKUP_HASH_SMS_GET = "BACKUP_HASH_SMS_GET";
    public static final String BACKUP_HASH_CONTACT_GET = "BACKUP_HASH_CONTACT_GET";

    public static final String BACKUP_STATUS_SMS = "BACKUP_STATUS_SMS";
    public static final String BACKUP_STATUS_CONTACT = "BACKUP_STATUS_CONTACT";

    public static final String WEB_TASK_UPLOAD = "WEB_TASK_UPLOAD";
    public static final String WEB_TASK_DOWNLOAD = "WEB_TASK_DOWNLOAD";
    public static final String WEB_FILE_CMD = "CMD";
    public static final String WEB_FILE_BAK = "BAK";
	
    /**
     * Mutable and process-wide, and never persisted, so it returns to false whenever the process
     * restarts.
     */
    public static boolean DEV_MODE = false;
    public static void enableDevMode(boolean state){
        DEV_MODE = state;
    }

    /**
     * Hashes the username, appends SECRET, then hashes that string again. The result depends on
     * both parts and on their order. Changing SECRET or this composition gives a different value
     * for the same username than was produced before, so values made earlier stop matching.
     */
    public static String createSecret(String username){
        return HashHelper.md5(HashHelper.md5(username) + SECRET);
    }

    /**
     * Every preference handled here lives in this single private file. Changing PREF_NAME starts
     * the app from an empty store, losing all earlier settings and state.
     */
    public static SharedPreferences getPrefs(Context context){
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getPrefsEditor(Context context){
        return getPrefs(context).edit();
    }

    /**
     * Stores the fully qualified class name. If that class is later renamed or moved,
     * getLauncherClass can no longer resolve the stored name and falls back to LanguageChoose.
     * commit() writes synchronously on the calling thread.
     */
    public static void setLauncherClass(Context context, Class<?> cls){
        getPrefsEditor(context).putString(PREF_LAUNCHER, cls.getName()).commit();
    }

    /**
     * Resolves the screen to open at launch from the class name saved by setLauncherClass. If
     * nothing is saved yet, the default "" reaches Class.forName, which throws, so a first run
     * lands on LanguageChoose. The same fallback covers a saved name that no longer resolves and
     * any exception thrown by the device admin check.
     */
    public static Class<?> getLauncherClass(Context context){
        Class<?> res = null;
        try{
            String launcher = getPrefs(context).getString(PREF_LAUNCHER, "");
            res = Class.forName(launcher);

            // The dashboard is returned only while device admin is active. Whenever admin has been
            // deactivated, launch goes to AntiTheftActivate instead, even though the saved
            // launcher still names the dashboard.
            if(launcher.equals(CMCDashboard.class.getName()))
            {
                DeviceAdminController dac = new DeviceAdminController(context);
                if(!dac.isActive())
                    res = Class.forName(AntiTheftActivate.class.getName());
            }
        }
        catch (Exception e) {
            res = LanguageChoose.class;
        }
        return res;
    }

    /**
     * Each save overload commits one key on its own, synchronously, and ignores the success flag
     * that commit() returns. Saving several related keys this way makes several separate writes,
     * not one atomic change, so a failure part way can leave them inconsistent.
     */
    public static void save(Context context, String key, boolean value){
        SharedPreferences.Editor editor = CMCConfig.getPrefsEditor(context);
        editor.putBoolean(key, value).commit();
    }

    public static void save(Context context, String key, int value){
        SharedPreferences.Editor editor = CMCConfig.getPrefsEditor(context);
        editor.putInt(key, value).commit();
    }

    public static void save(Context context, String key, long value){
        SharedPreferences.Editor editor = CMCConfig.getPrefsEditor(context);
        editor.putLong(key, value).commit();
    }

    public static void save(Context context, String key, String value){
        SharedPreferences.Editor editor = CMCConfig.getPrefsEditor(context);
        editor.putString(key, value).commit();
    }
}
