/*
 * Drives the removal of installed packages named by detected archive files, one at a time, through
 * the system uninstall screen. Each pass of the uninstall Runnable checks the archive and confirms
 * the package is installed. It then launches ACTION_DELETE and queues a 10-second
 * STILL_RUNNING_CODE marker, and rechecks until a PACKAGE_REMOVED broadcast advances index or
 * cancelCount rechecks are used up. Packages that are no longer installed have their records
 * settled at once, without a prompt. The Runnable and the receiver share index, item and
 * packageName, and the cache name links the copy made before launch to the rename done after
 * removal.
 */
package com.drarato.mobilesec.packages.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.drarato.mobilesec.CMCNotification;
import com.drarato.mobilesec.database.tables.DetectedTbl;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.helper.FileHelper;
import com.drarato.mobilesec.history.fragments.DetectedFragment;
import com.drarato.mobilesec.history.fragments.JailFragment;
import com.drarato.mobilesec.packages.tasks.ProcessingTask;
import com.drarato.mobilesec.utils.FileUtils;
import com.drarato.mobilesec.utils.PackageManagerUtils;

import java.io.File;
import java.util.List;

/**
 * Uninstalls the listed packages one at a time. When quarantine is set, the APK is copied to a
 * cache file first. On PACKAGE_REMOVED, the cache is either renamed into the jail under the item's
 * hex name (QUARANTINED), or the record is updated or deleted.
 */
public class UninstallController {

    private String tag = getClass().getSimpleName();

    private ProcessingTask processingTask;
    private Context context;
    private List<DetectedTbl> uninstallList;
    /**
     * Counts rechecks of the current item and is reset whenever index advances.
     */
    private int repeatCount = 0;
    private Handler handler = new Handler();
    private int index;
    private DetectedTbl item;

    private boolean quarantine;
    /**
     * Marker code; its presence in the queue means the 10-second uninstall window is still open.
     */
    private static final int STILL_RUNNING_CODE = -1;

    private BroadcastReceiver receiver;
    /**
     * Like the receiver, the filter is per controller and is built once per instance.
     */
    private IntentFilter filter;

    private String packageName;
    /**
     * Checked both while waiting and before starting an item, so a value of 0 skips every item.
     */
    private int cancelCount;
    /**
     * 5 s for the first recheck after a launch, then 3 s.
     */
    private int repeatDelay;

    public UninstallController(boolean quarantine, int cancelCount, Context context, ProcessingTask processingTask, List<DetectedTbl> uninstallList) {
        this.cancelCount = cancelCount;
        this.repeatDelay = 5000;

        this.context = context;
        this.processingTask = processingTask;
        this.index = 0;

        this.quarantine = quarantine;

        this.uninstallList = uninstallList;
        this.handler = new Handler();
        // The Handler binds to the constructing thread's Looper, and the first pass runs there.
        this.handler.post(uninstall);
    }

    private Runnable uninstall = new Runnable() {
        @Override
        public void run() {
            // Example with cancelCount 1: launched at 0 s with the marker due at 10 s, the 5 s
            // recheck sets repeatCount to 1. At 8 s the marker is still present, so the item is
            // canceled.
            if (handler.hasMessages(STILL_RUNNING_CODE)) {
                if (repeatCount < cancelCount) {
                    handler.postDelayed(uninstall, repeatDelay);
                    repeatCount++;
                } else {
                    Log.i(tag, "canceled: " +packageName);
                    stopReceiver();

                    repeatCount = 0;
                    repeatDelay = 5000;
                    index++;
                    handler.removeCallbacksAndMessages(null);
                    handler.post(uninstall);
                }
            } else {
                // Unregister before every fresh pass. The receiver is registered again only when a
                // prompt is launched.
                stopReceiver();
                if (index < uninstallList.size()) {
                    if (repeatCount < cancelCount) {

                        item = uninstallList.get(index);

                        // A missing file, or one that is no package archive, is skipped without
                        // touching its record.
                        File virusFile = new File(item.pathFile);
                        if (!virusFile.exists() || context.getPackageManager().getPackageArchiveInfo(item.pathFile, 0) == null){
                            Log.i(tag, item.pathFile + " is NOT EXISTED");
                            repeatCount = 0;
                            repeatDelay = 5000;
                            index++;
                            handler.removeCallbacksAndMessages(null);
                            handler.post(uninstall);
                        } else {
                            PackageManager pm = context.getPackageManager();
                            PackageInfo info = pm.getPackageArchiveInfo(item.pathFile, 0);
                            packageName = info.packageName;

                            Log.e(tag, "new running: " + packageName);

                            // The uninstall prompt opens only for a package that is currently
                            // installed.
                            if (PackageManagerUtils.isPackageInstalled(context, packageName)){

                                if (quarantine){//copy the apk and move to jail !
                                    // An old cache is removed first, so the rename after removal
                                    // picks up this item's copy.
                                    File cacheFile = new File(FileHelper.getInternalFilePath(context, "quanrantine.cache"));
                                    if (cacheFile != null && cacheFile.exists() && cacheFile.canWrite()) {
                                        cacheFile.delete();
                                    }
                                    // A failed copy is only logged and the uninstall still
                                    // proceeds. The later rename can then fail, leaving the item
                                    // to end through the recheck path.
                                    boolean copy = FileUtils.copyFromExternalToInternal(context, uninstallList.get(index).pathFile, "quanrantine.cache");
                                    if (!copy){
                                        Log.i(tag, "copy "+packageName+"  failed. DELETE!");
                                    }else {
                                        Log.i(tag, "copy "+packageName+" successfully!");
                                    }
                                }else{
                                    Log.i(tag, "Package name: "+packageName);
                                }
                                // ACTION_DELETE expects a URI of the form "package:<name>".
                                Uri packageURI = Uri.parse("package:" + packageName);
                                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                                uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                startReceiver();
                                context.startActivity(uninstallIntent);

                                // The marker bounds the wait at 10 s, and the recheck posted next
                                // comes after the current delay.
                                handler.sendEmptyMessageDelayed(STILL_RUNNING_CODE, 10*1000); // 10s
                                handler.postDelayed(uninstall, repeatDelay);

                                repeatDelay = 3000;
                            } else {

                                // The package is already gone, so the record is settled now and
                                // the list moves on without a prompt.
                                Log.i(tag, packageName + " is NOT EXISTED");

                                // Records of a REALTIME_SCAN are kept and marked DELETED, and all
                                // others are deleted. The receiver applies the same rule after a
                                // removal.
                                if (item.typeScan == CMCNotification.REALTIME_SCAN){
                                    item.statusFile = DetectedTbl.DELETED;
                                    DatabaseUtils.update(context, item);
                                } else {
                                    DatabaseUtils.delete(context, item);
                                }

                                repeatCount = 0;
                                repeatDelay = 5000;
                                index++;
                                handler.removeCallbacksAndMessages(null);
                                handler.post(uninstall);
                            }
                        }
                    } else {
                        Log.e(tag, "canceled: " +packageName);

                        repeatCount = 0;
                        repeatDelay = 5000;
                        index++;
                        handler.removeCallbacksAndMessages(null);
                        handler.post(uninstall);
                    }
                } else {
                    Log.e(tag, "finish");

                    if (DetectedFragment.instance != null)
                        DetectedFragment.instance.onLoadTask(context);

                    if (JailFragment.instance != null)
                        JailFragment.instance.onLoadTask(context);

                    handler.removeCallbacksAndMessages(null);

                    if (processingTask != null)
                        processingTask.isRunning = false;
                }
            }
        }
    };

    private void startReceiver(){
        if (receiver == null){
            receiver = new BroadcastReceiver() {
                @Override

                public void onReceive(Context context, Intent intent) {
                    String packageName = intent.getDataString();

                    // The data string reads "package:<name>", so the prefix is stripped before
                    // comparing.
                    packageName = packageName.substring("package:".length());
                    Log.e(tag, "removedPackage: "+packageName);

                    // Only a failed rename sets this false. In that case the Runnable is not
                    // reposted here and the item runs out through the rechecks.
                    boolean success = true;
                    if (packageName.equals(UninstallController.this.packageName)) {
                        if (quarantine) {
                            // pathQuarantine is set on the in-memory item before the rename, but
                            // it is written to the database only if the rename succeeds.
                            item.pathQuarantine = FileHelper.getInternalFilePath(context, Long.toHexString(item.crc32FilePath));

                            File oldFile = new File(FileHelper.getInternalFilePath(context, "quanrantine.cache"));
                            // The jail name is the item's crc32 in hex, the same name
                            // InstallController reads back for QUARANTINED items.
                            File newFile = new File(FileHelper.getInternalFilePath(context, Long.toHexString(item.crc32FilePath)));
                            if (oldFile.renameTo(newFile)){
                                Log.i(tag, "move "+packageName+" to Jail successfully!");
                                item.statusFile = DetectedTbl.QUARANTINED;
                                DatabaseUtils.update(context, item);
                            } else {
                                Log.i(tag, "move "+packageName+" to Jail failed!");
                                success = false;
                            }

                        } else {
                            Log.i(tag, "delete "+packageName+" successfully!");
                            if (item.typeScan == CMCNotification.REALTIME_SCAN){
                                item.statusFile = DetectedTbl.DELETED;
                                DatabaseUtils.update(context, item);
                            } else {
                                DatabaseUtils.delete(context, item);
                            }
                        }

                        if (success){
                            Log.i(tag, "uninstall "+packageName+" successfully!");

                            // repeatDelay is not reset on this path, so the next item's first
                            // recheck follows the 3 s value left by the previous launch.
                            repeatCount = 0;
                            index++;
                            handler.removeCallbacksAndMessages(null);
                            handler.post(uninstall);
                        }
                    }
                }
            };
        }

        // Built once and reused, matching only removals delivered with the "package" data scheme.
        if (filter == null){
            filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
            filter.addDataScheme("package");
            filter.setPriority(Integer.MAX_VALUE);
        }

        try {
            if (receiver != null){
                context.registerReceiver(receiver, filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered. That exception is caught here, so every pass can call this safely.
            if (receiver != null)
                context.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
