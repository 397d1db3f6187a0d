/*
 * Builds a summary of file-scan and SMS-filter counters and storage status, stored as one row of
 * its own table. The Context constructor reads all rows of that table. When at least one exists,
 * it keeps the first row's id and refreshes its counters from shared preferences. It takes the
 * last captured file from DetectedTbl rows with typeScan 2. It marks each storage area DETECTED
 * when a DETECTED record's path begins with one of that area's partitions, then saves. When no row
 * exists, it fills in defaults and storage info and inserts a new row. The no-argument constructor
 * only sets defaults and never touches storage.
 */
package com.drarato.mobilesec.database.tables;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.database.databasable.Databasable;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.utils.FileUtils;

import java.util.List;

public class CloneInfoTbl implements Databasable {
    public static String TABLE_NAME = "CloneInfoTbl";
    /**
     * Each column name matches a public field of the same name: INTEGER columns hold the numeric
     * fields and TEXT columns hold the strings.
     */
    public static String[][] TABLE_COLS = {
        { "id", "INTEGER PRIMARY KEY AUTOINCREMENT" },
        { "totalCaptured", "INTEGER" },
        { "totalDetected", "INTEGER" },
        { "lastCapturedFile", "TEXT" },
        { "lastCapturedFileStatus", "INTEGER" },
        { "systemStorageStatus", "INTEGER" },
        { "systemStorageInfo", "TEXT" },
        { "externalStorageStatus", "INTEGER" },
        { "externalStorageInfo", "TEXT" },
        { "totalCapturedSms", "INTEGER" },
        { "totalSpamSms", "INTEGER" } };
    
    public long id;
    public int totalCaptured;
    public int totalDetected;
    public String lastCapturedFile;
    /**
     * The three status fields hold DetectedTbl codes. The storage statuses are only ever set to
     * CLEAR or DETECTED here, while lastCapturedFileStatus copies whatever statusFile the captured
     * record has.
     */
    public int lastCapturedFileStatus;
    public int systemStorageStatus;
    public String systemStorageInfo;
    public int externalStorageStatus;
    public String externalStorageInfo;
    
    public int totalCapturedSms;
    public int totalSpamSms;
    
    /**
     * Only sets defaults, with no database or preference access: counters are 0, there is no last
     * file, statuses are CLEAR and info strings are empty; id stays 0.
     */
    public CloneInfoTbl() {
        totalCaptured = 0;
        totalDetected = 0;
        lastCapturedFile = null;
        lastCapturedFileStatus = DetectedTbl.CLEAR;
        systemStorageStatus = DetectedTbl.CLEAR;
        systemStorageInfo = "";
        externalStorageStatus = DetectedTbl.CLEAR;
        externalStorageInfo = "";
        totalCapturedSms = 0;
        totalSpamSms = 0;
    }
    
    @SuppressWarnings("unchecked")
    public CloneInfoTbl(Context context) {
        List<CloneInfoTbl> systemInfoList =
                DatabaseUtils.getSelectionList(
                        context,
                        CloneInfoTbl.class,
                        null,
                        null);
        
        // An existing row is refreshed rather than duplicated. Counters are reassigned from
        // preferences each time, so stored counter values are replaced, not added to.
        if (systemInfoList != null && systemInfoList.size() >= 1) {
            // Key of the stored row, which the save below updates
            id = systemInfoList.get(0).id;
            
            // Get latest data from SharedPreference & Databases
            SharedPreferences pref = CMCConfig.getPrefs(context);
            
            // Update total captured file
            totalCaptured = pref.getInt("TOTAL_CAPTURED_FILE", 0);
            // Update total detected file
            totalDetected = pref.getInt("TOTAL_DETECTED_FILE", 0);
            // Update last captured file
            List<DetectedTbl> capturedList =
                    DatabaseUtils.getSelectionList(
                            context,
                            DetectedTbl.class,
                            // Load captured record
                            "typeScan=2",
                            // Order by field `time'
                            DetectedTbl.TABLE_COLS[1][0]);
            // A null or empty result leaves lastCapturedFile null and lastCapturedFileStatus
            // CLEAR.
            DetectedTbl lastCaptured =
                    (capturedList != null && capturedList.size() > 0) ?
                            capturedList.get(0) : null;
            // Get name of last captured file
            lastCapturedFile =
                    lastCaptured == null ?
                            null : lastCaptured.nameApp;
            // Get status of last captured file
            lastCapturedFileStatus =
                    lastCaptured == null ?
                            DetectedTbl.CLEAR : lastCaptured.statusFile;
            // Update total captured SMS
            totalCapturedSms = pref.getInt("TOTAL_CAPTURED_SMS", 0);
            // Update total spam SMS captured
            totalSpamSms = pref.getInt("TOTAL_SPAM_SMS", 0);
            
            // Update system storage status
            // Get list of detected files
            List<DetectedTbl> detectedList =
                    DatabaseUtils.getSelectionList(
                            context,
                            DetectedTbl.class,
                            // Load detected record
                            DetectedTbl.TABLE_COLS[4][0] +
                                    "=" + DetectedTbl.DETECTED,
                            null);
            // Get list of system storage partition
            List<String> systemPartitionList = FileUtils.getSystemPartitions();
            // Storage info is computed from the partition list even when the status check below is
            // skipped.
            systemStorageInfo = FileUtils.getStorageInfo(
                    context,
                    systemPartitionList);
            // Only records whose statusFile is DETECTED (value 2) are in detectedList, so
            // QUARANTINED or DELETED files never flag a storage area. A null or empty partition
            // list, or no DETECTED record, yields CLEAR.
            if (systemPartitionList != null &&
                    systemPartitionList.size() >= 1 &&
                    detectedList != null && detectedList.size() >= 1) {
                // Check status of system file
                systemStorageStatus = DetectedTbl.CLEAR;
                // check each file status
                for (int i = 0; i < detectedList.size(); i++) {
                    // No need to continue if there is a file has been detected
                    if (systemStorageStatus != DetectedTbl.CLEAR)
                        break;
                    // Get a detected record
                    DetectedTbl detectedItem = detectedList.get(i);
                    // This is a string prefix test. For example, a record at /system/app/a.apk and
                    // a partition /system give DETECTED; the inner break and the outer status
                    // check then stop both loops at the first match.
                    for (int j = 0; j < systemPartitionList.size(); j++) {
                        if (detectedItem.pathFile.startsWith(
                                systemPartitionList.get(j))) {
                            systemStorageStatus = DetectedTbl.DETECTED;
                            break;
                        }
                    }
                }
            } else {
                systemStorageStatus = DetectedTbl.CLEAR;
            }
            
            // Update external file storage info
            // Get list of external storage partition
            List<String> externalPartitionList =
                    FileUtils.getExternalPartitions();
            externalStorageInfo = FileUtils.getStorageInfo(
                    context,
                    externalPartitionList);
            if (externalPartitionList != null &&
                    externalPartitionList.size() >= 1 &&
                    detectedList != null && detectedList.size() >= 1) {
                // Check status of external file
                externalStorageStatus = DetectedTbl.CLEAR;
                // check each file status
                for (int i = 0; i < detectedList.size(); i++) {
                    // No need to continue if there is a file has been detected
                    if (externalStorageStatus != DetectedTbl.CLEAR)
                        break;
                    // Get a detected record
                    DetectedTbl detectedItem = detectedList.get(i);
                    // Same scan as the system check, but against external partitions. The
                    // detectedList fetched once above is reused, so both areas are judged from one
                    // query.
                    for (int j = 0; j < externalPartitionList.size(); j++) {
                        if (detectedItem.pathFile.startsWith(
                                externalPartitionList.get(j))) {
                            externalStorageStatus = DetectedTbl.DETECTED;
                            break;
                        }
                    }
                }
            } else {
                externalStorageStatus = DetectedTbl.CLEAR;
            }
            
            // Save database
            DatabaseUtils.update(context, this);
            
        } else {
            // On first run the counters start at 0 instead of being read from preferences. Both
            // storage statuses are CLEAR without consulting DetectedTbl.
            totalCaptured = 0;
            totalDetected = 0;
            lastCapturedFile = null;
            lastCapturedFileStatus = DetectedTbl.CLEAR;
            List<String> listSysPartition = FileUtils.getSystemPartitions();
            systemStorageInfo = FileUtils.getStorageInfo(
                    context,
                    listSysPartition);
            List<String> listExtPartition = FileUtils.getExternalPartitions();
            externalStorageInfo = FileUtils.getStorageInfo(
                    context,
                    listExtPartition);
            systemStorageStatus = DetectedTbl.CLEAR;
            externalStorageStatus = DetectedTbl.CLEAR;
            
            totalCapturedSms = 0;
            totalSpamSms = 0;
            
            // This becomes the first row, which later Context constructions find and refresh
            // instead of inserting again.
            DatabaseUtils.insert(context, this);
        }
    }
}
