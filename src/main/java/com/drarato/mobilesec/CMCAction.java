package com.drarato.mobilesec;

/**
 * Intent action names shared between components of this app. Each value starts with the package
 * name so it cannot clash with actions declared by other apps or by the platform. Matching uses
 * the string, not the constant name. Any sender, receiver or intent filter that spells the value
 * out must change together with it. A mismatch raises no error; the intent simply reaches nobody.
 * Keep every value unique within this class, since two constants with the same string cannot be
 * told apart by a receiver.
 */
public class CMCAction {
    /**
     * Action for reveive location
     */
    public static final String RECEIVE_LOCATION = "com.drarato.mobilesec.RECEIVE_LOCATION";

    /**
     * Action for send location
     */
    public static final String SEND_LOCATION = "com.drarato.mobilesec.SEND_LOCATION";

    /**
     * Action for upload command file
     */
    public static final String UPLOAD_CMD_FILE = "com.drarato.mobilesec.UPLOAD_CMD_FILE";

    /**
     * Action for download command file
     */
    public static final String DOWNLOAD_CMD_FILE = "com.drarato.mobilesec.DOWNLOAD_CMD_FILE";

    /**
     * Action for upload bak file
     */
    public static final String UPLOAD_BAK_FILE = "com.drarato.mobilesec.UPLOAD_BAK_FILE";

    /**
     * Action for download bak file
     */
    public static final String DOWNLOAD_BAK_FILE = "com.drarato.mobilesec.DOWNLOAD_BAK_FILE";

    /**
     * Action for backup contact
     */
    public static final String BACKUP_CONTACT = "com.drarato.mobilesec.BACKUP_CONTACT";

    /**
     * Action for backup sms
     */
    public static final String BACKUP_SMS = "com.drarato.mobilesec.BACKUP_SMS";

    /**
     * Action for clear contact
     */
    public static final String CLEAR_CONTACT = "com.drarato.mobilesec.CLEAR_CONTACT";

    /**
     * Action for clear sms
     */
    public static final String CLEAR_SMS = "com.drarato.mobilesec.CLEAR_SMS";

    /**
     * Action for restore contact
     */
    public static final String RESTORE_CONTACT = "com.drarato.mobilesec.RESTORE_CONTACT";

    /**
     * Action for restore sms
     */
    public static final String RESTORE_SMS = "com.drarato.mobilesec.RESTORE_SMS";

    /**
     * Action for remote service start confirmation
     */
    public static final String REMOTE_STARTING = "com.drarato.mobilesec.REMOTE_STARTING";

    /**
     * Action for remote service started
     */
    public static final String REMOTE_STARTED = "com.drarato.mobilesec.REMOTE_STARTED";

    /**
     * Action for LOCATE_DONE
     */
    public static final String LOCATE_DONE = "com.drarato.mobilesec.LOCATE_DONE";

    /**
     * Action for result written
     */
    public static final String RESULT_WRITTEN = "com.drarato.mobilesec.RESULT_WRITTEN";

    /**
     * Action for result updated
     */
    public static final String RESULT_UPDATED = "com.drarato.mobilesec.RESULT_UPDATED";

    /**
     * Action for backup done
     */
    public static final String BACKUP_DONE = "com.drarato.mobilesec.BACKUP_DONE";

    /**
     * Action when renewing process done
     */
    public static final String RENEWING_DONE = "com.drarato.mobilesec.RENEWING_DONE";

    /**
     * Action when packing process done
     */
    public static final String PACKING_DONE = "com.drarato.mobilesec.PACKING_DONE";

    /**
     * Action when unpacking process done
     */
    public static final String UNPACKING_DONE = "com.drarato.mobilesec.UNPACKING_DONE";

    /**
     * Action when clear process done
     */
    public static final String CLEAR_DONE = "com.drarato.mobilesec.CLEAR_DONE";

    /**
     * Action when restore process done
     */
    public static final String RESTORE_DONE = "com.drarato.mobilesec.RESTORE_DONE";

    /**
     * Action when gathering info process done
     */
    public static final String TRACK_DONE = "com.drarato.mobilesec.TRACK_DONE";
}
