/*
 * Reinstalls detected package archives one at a time by copying each one to a .apk file in the
 * malware directory and opening the system installer on that copy. A single Handler drives the
 * install Runnable. Each pass either starts the next item or, while a STILL_RUNNING_CODE marker is
 * still queued, reschedules itself until cancelCount rechecks are used up. A PACKAGE_ADDED
 * receiver that matches the current package name marks the record DELETED, removes the copy and
 * advances index. The fields index, item, packageName, apkPath and filePath carry the current item
 * between the Runnable and the receiver. When the list is exhausted, any open detected or jail
 * fragment is reloaded and processingTask.isRunning is cleared.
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

public class InstallController {

    private String tag = getClass().getSimpleName();

    private ProcessingTask processingTask;
    private Context context;
    private List<DetectedTbl> installList;
    private int repeatCount;
    private Handler handler;
    private int index;
    private DetectedTbl item;

    /**
     * When set, the source file is also removed after a successful install, and a failed copy
     * deletes the record instead of marking it DELETED.
     */
    private boolean deleteOnInstalled;
    /**
     * Message code used only as a marker. While it is still in the queue, the 15-second installer
     * window is open.
     */
    private static final int STILL_RUNNING_CODE = -1;

    private BroadcastReceiver receiver;
    private IntentFilter filter;

    private String packageName;
    private String apkPath;
    private String filePath;

    /**
     * Maximum rechecks per item. It is also checked before starting an item, so a cancelCount of 0
     * skips every item without installing it.
     */
    private int cancelCount;
    /**
     * The first recheck after launching comes at 5 s and later ones every 3 s. Each move to a new
     * item resets it to 5000.
     */
    private int repeatDelay;

    public InstallController(boolean deleteOnInstalled, int cancelCount, Context context, ProcessingTask processingTask, List<DetectedTbl> installList) {
        this.cancelCount = cancelCount;
        this.repeatCount = 0;
        this.repeatDelay = 5000;

        this.deleteOnInstalled = deleteOnInstalled;
        this.context = context;
        this.processingTask = processingTask;
        this.index = 0;
        this.installList = installList;
        this.handler = new Handler();
        // new Handler() binds to the calling thread's Looper, so construction must happen on a
        // thread that has one. The first pass runs after the constructor returns.
        this.handler.post(install);
    }

    private Runnable install = new Runnable() {
        @Override
        public void run() {
            // Example with cancelCount 3: launched at 0 s with the marker due at 15 s, rechecks at
            // 5, 8 and 11 s raise repeatCount to 3. At 14 s the marker is still queued, so the
            // item is canceled.
            if (handler.hasMessages(STILL_RUNNING_CODE)) {
                if (repeatCount < cancelCount) {
                    handler.postDelayed(install, repeatDelay);
                    repeatCount++;
                } else {
                    Log.i(tag, "canceled: " +packageName);
                    stopReceiver();

                    repeatCount = 0;
                    repeatDelay = 5000;
                    index++;
                    // Clearing all callbacks and messages drops the marker and any pending
                    // recheck, so the next pass sees a fresh state.
                    handler.removeCallbacksAndMessages(null);
                    handler.post(install);
                }
            } else {
                // Each new pass unregisters first. The receiver is registered again only when an
                // installer is actually launched.
                stopReceiver();
                if (index < installList.size()) {
                    // If the marker has expired and rechecks remain, the same item is started
                    // again, because index is unchanged.
                    if (repeatCount < cancelCount) {

                        item = installList.get(index);

                        // The copy is named after the item's crc32 in hex; for example 0x1A2B
                        // gives "1a2b.apk".
                        apkPath = PackageManagerUtils.getCMCMalwareDir() + "/" + Long.toHexString(item.crc32FilePath) +".apk";
                        // QUARANTINED items are read from internal storage under the same hex
                        // name.
                        if (item.statusFile == DetectedTbl.QUARANTINED){
                            filePath = FileHelper.getInternalFilePath(context, Long.toHexString(item.crc32FilePath));
                        } else {
                            filePath = item.pathFile;
                        }

                        Log.i(tag, "filePath: " + filePath);

                        PackageManager pm = context.getPackageManager();
                        // A null result means the file is not a readable package archive.
                        PackageInfo info = pm.getPackageArchiveInfo(filePath, 0);
                        // A file that is no package archive cannot be installed: it is skipped and
                        // its record left as it is.
                        if (info == null) {
                            repeatCount = 0;
                            repeatDelay = 5000;
                            index++;
                            handler.removeCallbacksAndMessages(null);
                            handler.post(install);
                            return;
                        }
                        packageName = info.packageName;

                        Log.e(tag, "new running: " + packageName);

                        // The installer is opened on the copy, so the source file stays untouched
                        // until the install succeeds.
                        if (FileUtils.copyFile(filePath, apkPath)){
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            startReceiver();
                            context.startActivity(intent);

                            // The marker bounds the wait at 15 s. The recheck posted next uses the
                            // current delay of 5 s.
                            handler.sendEmptyMessageDelayed(STILL_RUNNING_CODE, 15*1000); // 15s
                            handler.postDelayed(install, repeatDelay);

                            // Any later rechecks for this item come every 3 s.
                            repeatDelay = 3000;
                        } else {
                            Log.e(tag, "failed: " +packageName);
                            if (deleteOnInstalled) {
                                item.delete(context);
                            } else {
                                item.statusFile = DetectedTbl.DELETED;
                                DatabaseUtils.update(context, item);
                            }

                            repeatCount = 0;
                            repeatDelay = 5000;
                            index++;
                            handler.removeCallbacksAndMessages(null);
                            handler.post(install);
                        }
                    } else {
                        Log.e(tag, "canceled: " +packageName);

                        repeatCount = 0;
                        repeatDelay = 5000;
                        index++;
                        handler.removeCallbacksAndMessages(null);
                        handler.post(install);
                    }
                } else {
                    Log.e(tag, "finish");

                    // Open history screens reload so they show the updated statuses.
                    if (DetectedFragment.instance != null)
                        DetectedFragment.instance.onLoadTask(context);

                    if (JailFragment.instance != null)
                        JailFragment.instance.onLoadTask(context);

                    handler.removeCallbacksAndMessages(null);

                    // Tells the owning task that the batch has finished.
                    if (processingTask != null)
                        processingTask.isRunning = false;
                }
            }
        }
    };

    private void startReceiver(){
        // The receiver and filter are built once and reused for every item. Registration is undone
        // by stopReceiver on the next pass.
        if (receiver == null){
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String packageName = intent.getDataString();
                    // getDataString has the form "package:<name>", so the prefix is stripped
                    // before comparing.
                    packageName = packageName.substring("package:".length());

                    // Broadcasts for other packages are ignored. The current item waits until a
                    // match arrives or the rechecks run out.
                    if (packageName.equals(InstallController.this.packageName)) {

                        Log.i("Install","Successfully: " + InstallController.this.packageName);

                        // The temporary .apk is always removed, but the source file is removed
                        // only when deleteOnInstalled is set.
                        new File(apkPath).delete();
                        if (deleteOnInstalled) {
                            new File(filePath).delete();
                        }

                        item.statusFile = DetectedTbl.DELETED;
                        DatabaseUtils.update(context, item);

                        repeatCount = 0;
                        repeatDelay = 5000;
                        index++;
                        handler.removeCallbacksAndMessages(null);
                        handler.post(install);
                    }
                }
            };
        }

        if (filter == null){
            filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            filter.setPriority(Integer.MAX_VALUE);
        }

        try {
            // A registration failure is only printed. The launch still goes ahead, and the item
            // then ends through the recheck path.
            context.registerReceiver(receiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered. That exception is caught here, so calling this on every pass is
            // harmless.
            if (receiver != null)
                context.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
