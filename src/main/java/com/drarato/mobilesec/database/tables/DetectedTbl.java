/*
 * Represents one scanned file and what was done about it, keyed by the CRC32 of its path. The path
 * constructor fills a CLEAR record from a file on disk. update(context, malwareName) then chooses
 * CLEAR, DETECTED, QUARANTINED or DELETED from the auto-disinfection preference. It stores the
 * record, reusing the row with the same crc32FilePath or inserting a new one. quarantineDetected,
 * restoreQuarantined and delete move an existing record between those states later, and
 * restoreQuarantined finishes by calling delete. The hex form of crc32FilePath names the
 * quarantine copy in internal storage, so a given path always maps to the same copy name.
 */
package com.drarato.mobilesec.database.tables;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.database.databasable.Databasable;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.helper.FileHelper;
import com.drarato.mobilesec.utils.FileUtils;
import com.drarato.mobilesec.utils.PackageManagerUtils;

import java.io.File;
import java.util.List;
import java.util.zip.CRC32;

/*
 * 
 * This class is used to hold information of detected threats
 * 
 */
public class DetectedTbl implements Databasable {
    /**
     * Status codes stored in statusFile. CLEAR is set by the path constructor, and by update when
     * no malware name is given.
     */
    public static final int CLEAR = 1;
    /**
     * Allow user delete & quarantine safe
     */
    public static final int DETECTED = 2;
    /**
     * Allow user restore file
     */
    public static final int QUARANTINED = 3;
    /**
     * Don't allow user any operator.
     */
    public static final int DELETED = 4;
    
    public static String TABLE_NAME = "DetectedTbl";
    /**
     * Row order matters: other code reads TABLE_COLS[1][0] (time), [4][0] (statusFile) and [6][0]
     * (crc32FilePath) as column names, so reordering rows changes those queries.
     */
    public static String[][] TABLE_COLS = {
        { "id", "INTEGER PRIMARY KEY AUTOINCREMENT" },
        { "time", "INTEGER NOT NULL" },
        { "idScan", "INTEGER NOT NULL" },
        { "typeScan", "INTEGER NOT NULL" },
        { "statusFile", "INTEGER NOT NULL" },
        { "sizeFile", "INTEGER" },
        { "crc32FilePath", "INTEGER" },
        { "pathFile", "TEXT NOT NULL" },
        { "pathQuarantine", "TEXT" },
        { "nameApp", "TEXT" },
        { "nameMalware", "TEXT" } };
    
    public long id;
    public long time;
    public long idScan;
    public int typeScan;
    public int statusFile;
    public long sizeFile;
    /**
     * Unsigned CRC32 of the path bytes, from 0 to 4294967295. Long.toHexString turns it into at
     * most eight hex digits with no leading zeros; for example, 255 becomes ff.
     */
    public long crc32FilePath;
    public String pathFile;
    /**
     * Set only together with QUARANTINED, to the internal path of the copy.
     */
    public String pathQuarantine;
    public String nameApp;
    public String nameMalware;
    
    public DetectedTbl() {
        // Nothing to do, just default constructor.
    }
    
    /**
     * The context is used only to look up the archive's package name.
     */
    public DetectedTbl(Context context, long idScan, int typeScan,
            String filePath) {
        super();
        this.time = System.currentTimeMillis();
        CRC32 crc32 = new CRC32();
        // String.getBytes uses the platform default charset, so for non-ASCII paths the checksum
        // depends on that charset.
        crc32.update(filePath.getBytes());
        this.crc32FilePath = crc32.getValue();
        this.idScan = idScan;
        this.typeScan = typeScan;
        this.statusFile = DetectedTbl.CLEAR;
        File f = new File(filePath);
        this.nameApp = PackageManagerUtils.getArchivePackageName(
                context,
                filePath);
        // Falls back to the plain file name when the file yields no package name.
        this.nameApp = this.nameApp != null ? this.nameApp : f.getName();
        // File.length returns 0 for a missing file, so sizeFile is 0 in that case.
        this.sizeFile = f.length();
        this.pathFile = filePath;
        this.nameMalware = null;
        
    }
    
    /*
     * This function will check to delete or delete and quarantine or leave
     * this detected alone according with user setting. After that, it will
     * update status of a detected or captured record in database.
     * 
     * @param Context context
     * 
     * @output update on database
     */
    public void update(Context context, String malwareName) {
        // A null name clears the record and leaves nameMalware as it was.
        if (malwareName == null) {
            statusFile = CLEAR;
        } else {
            nameMalware = malwareName;
            // Get Shared Preference
            SharedPreferences pref = CMCConfig.getPrefs(context);
            // Check whether setting is delete INFECTIONS
            boolean isDelete =
                    (pref.getInt(
                            "ST_AUTO_DISINFECTION_MODE",
                            R.string.set_protection_title_disinfection_off) ==
                    R.string.set_protection_title_delete);
            
            // Check whether setting is delete and quarantine INFECTIONS
            boolean isQuarantine =
                    (pref.getInt(
                            "ST_AUTO_DISINFECTION_MODE",
                            R.string.set_protection_title_disinfection_off) ==
                    R.string.set_protection_title_quarantine);
            if (isDelete || isQuarantine) {
                File detectedFile = new File(pathFile);
                // Check detected file and default storage
                if (detectedFile != null && detectedFile.exists()) {
                    // Quarantine needs a writable file and a successful copy to internal storage
                    // under the hex CRC name. Otherwise the file stays where it is and is marked
                    // DETECTED.
                    if (isQuarantine) {
                        // Check storage can be written data
                        if (detectedFile.canWrite()) {
                            // Try to move the file to safe storage
                            if (FileUtils.copyFromExternalToInternal(
                                    context,
                                    detectedFile.getAbsolutePath(),
                                    Long.toHexString(crc32FilePath))) {
                                statusFile = QUARANTINED;
                                pathQuarantine =
                                        FileHelper.getInternalFilePath(
                                                context,
                                                Long.toHexString(crc32FilePath));
                            } else {
                                statusFile = DETECTED;
                            }
                        } else {
                            statusFile = DETECTED;
                        }
                    } else {
                        // Delete mode only marks DELETED here; the file itself is removed in the
                        // step below.
                        if (detectedFile.canWrite()) {
                            statusFile = DELETED;
                        } else {
                            statusFile = DETECTED;
                        }
                    }
                    
                    // The original is removed only after the status is decided. If removal fails,
                    // the code tries to delete the quarantine copy, and the status falls back to
                    // DETECTED whether or not that cleanup throws.
                    if (statusFile == QUARANTINED || statusFile == DELETED) {
                        if (!detectedFile.delete()) {
                            try {
                                File fileRemove = new File(pathQuarantine);
                                fileRemove.delete();
                            } catch (Exception ex) {
                                // do nothing
                            } finally {
                                statusFile = DETECTED;
                            }
                        }
                    } else {
                        // Reached only when a quarantine or write check failed; those branches
                        // have already set DETECTED.
                        statusFile = DETECTED;
                    }
                } else {
                    // A path that no longer exists is recorded as DELETED in either mode.
                    statusFile = DELETED;
                }
            } else {
                // When disinfection is off, which is also the preference default, or any other
                // value is stored, the file is left in place and marked DETECTED.
                statusFile = DETECTED;
            }
            
        }
        
        // Insert or update new detected file in database
        List<DetectedTbl> detectedList =
                DatabaseUtils
                        .getSelectionList(
                                context,
                                DetectedTbl.class,
                                DetectedTbl.TABLE_COLS[6][0] +
                                        "=" + crc32FilePath,
                                null);
        // Upsert by path checksum. Scanning the same path twice reuses the first matching row's
        // id, so the second call updates that row instead of adding another.
        if (detectedList != null && detectedList.size() != 0) {
            this.id = detectedList.get(0).id;
            DatabaseUtils.update(context, this);
        } else {
            DatabaseUtils.insert(context, this);
        }
    }
    
    /**
     * Quarantine DETECTED file.
     * 
     * @param Context context : Input
     * @return true, if quarantine successfully, while false in opponent case
     */
    public boolean quarantineDetected(Context context) {
        // Only a DETECTED record is acted on. Any other status returns false and writes nothing.
        boolean result = false;
        if (this.statusFile == DETECTED) {
            File detectedFile = new File(this.pathFile);
            if (detectedFile != null && detectedFile.exists()) {
                // Check storage can be written data
                if (detectedFile.canWrite()) {
                    // Try to move the file to safe storage
                    if (FileUtils.copyFromExternalToInternal(
                            context,
                            detectedFile.getAbsolutePath(),
                            Long.toHexString(this.crc32FilePath))) {
                        this.statusFile = QUARANTINED;
                        this.pathQuarantine =
                                FileHelper.getInternalFilePath(context,
                                        Long.toHexString(this.crc32FilePath));
                        result = true;
                        // Success needs both the copy and the removal of the original. If removal
                        // fails, the code deletes the copy, sets the status back to DETECTED and
                        // reports false.
                        if (!detectedFile.delete()) {
                            try {
                                File fileRemove =
                                        new File(this.pathQuarantine);
                                fileRemove.delete();
                            } catch (Exception ex) {
                                // do nothing
                            } finally {
                                this.statusFile = DETECTED;
                                result = false;
                            }
                        }
                        
                    } else {
                        this.statusFile = DETECTED;
                    }
                } else {
                    this.statusFile = DETECTED;
                }
            } else {
                // A missing source file is recorded as DELETED, and false is returned.
                this.statusFile = DELETED;
                Log.e("quarantineDetected", "File's NOT EXISTED");
            }
            
            // Every outcome for a DETECTED record is saved, including failures.
            DatabaseUtils.update(context, this);
        }
        return result;
    }
    
    /**
     * Restore quarantined.
     * 
     * @param context : Input
     * @return true, if restore successfully, while false in opponent case
     */
    public boolean restoreQuarantined(Context context) {
        boolean result = false;
        // Any other status returns at once, with no database write.
        if (this.statusFile != QUARANTINED) {
            Log.i("restoreQuarantined", "status is not QUARANTINED: " +
                    this.statusFile);
            return false;
        }
        // pathQuarantine is used only for the existence check. The copy itself is read back by its
        // hex CRC name.
        File quaratinedFile = new File(this.pathQuarantine);
        if (quaratinedFile != null && quaratinedFile.exists()) {
            if (FileUtils.copyFromInternalToExternal(
                    context,
                    Long.toHexString(this.crc32FilePath),
                    this.pathFile)) {
                // After a successful copy, delete(context) sees QUARANTINED and removes the
                // internal copy; its result becomes the return value.
                result = delete(context);
            } else {
                Log.i("restoreQuarantined", "copy file failed");
                Log.i("restoreQuarantine", "CRC32: " +
                        Long.toHexString(this.crc32FilePath));
                Log.i("restoreQuarantine", "SRC file path: " +
                        quaratinedFile.getAbsolutePath());
                Log.i("restoreQuarantine", "DES file path:" + this.pathFile);
            }
        } else {
            // A vanished quarantine copy leaves nothing to restore, so the record becomes DELETED.
            this.statusFile = DELETED;
            Log.e("restoreQuarantined", "File's NOT EXISTED");
        }
        // The status is saved on every path past the QUARANTINED check, including a failed copy,
        // where the status is unchanged.
        DatabaseUtils.update(context, this);
        return result;
    }
    
    /**
     * Delete quarantined or detected file
     * 
     * @param context
     * @return true, if delete successfully, while false in opponent case
     */
    public boolean delete(Context context) {
        try {
            String filePath = null;
            // The file to remove depends on the status: the internal copy for QUARANTINED, the
            // original for DETECTED. CLEAR and DELETED give no path and return false.
            if (this.statusFile == QUARANTINED) {
                filePath = this.pathQuarantine;
            } else if (this.statusFile == DETECTED) {
                filePath = this.pathFile;
            }
            
            if (filePath != null) {
                File fileInfo = new File(filePath);
                if (fileInfo != null && fileInfo.exists()) {
                    // A read-only file returns false and leaves both the status and the database
                    // untouched.
                    if (fileInfo.canWrite()) {
                        if (fileInfo.delete()) {
                            this.statusFile = DELETED;
                            // Captured records are kept, others are removed
                            if (this.typeScan == 2) {
                                DatabaseUtils.update(context, this);
                            } else {
                                DatabaseUtils.delete(context, this);
                            }
                            return true;
                        } else {
                            Log.e("delete", "Delete file failed");
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    // A file that is already gone counts as deleted. The status becomes DELETED,
                    // the same keep-or-remove rule by typeScan applies, and the method returns
                    // true.
                    this.statusFile = DELETED;
                    
                    if (this.typeScan == 2) {
                        DatabaseUtils.update(context, this);
                    } else {
                        DatabaseUtils.delete(context, this);
                    }
                    return true;
                }
            } else {
                Log.i("delete", "Unknown file status");
                return false;
            }
        } catch (Exception ex) {
            // Any exception thrown above gives false, and statusFile may already have been set to
            // DELETED on this object.
            Log.i("delete", "exception: " + ex.getMessage());
            return false;
        }
    }
}
