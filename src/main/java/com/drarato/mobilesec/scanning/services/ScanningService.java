package com.drarato.mobilesec.scanning.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.drarato.mobilesec.CMCNotification;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.database.tables.CloneInfoTbl;
import com.drarato.mobilesec.history.fragments.StatisticsFragment;
import com.drarato.mobilesec.scanning.logic.ScanningTask;
import com.drarato.mobilesec.scanning.logic.ScanningTaskCallback;
import com.drarato.mobilesec.scanning.logic.ScanningTaskCollection;
import com.drarato.mobilesec.scanning.logic.ScanningTaskStatus;
import com.drarato.mobilesec.utils.PackageManagerUtils;

import java.util.ArrayList;

/**
 * Started service that runs one ScanningTask for the requested scan type. It reports progress to
 * the notification, and to StatisticsFragment when that fragment exists, then stops itself when
 * the scan ends.
 */
public class ScanningService extends Service {

    private CMCNotification notiController;
    private String tag = getClass().getSimpleName();
    private ScanningTask task;
    private ArrayList<String> fileScans;
    private int scanType;
    private String infectedString;
    private String isMalwareString;
    private String clearString;
    private String isSafeString;
    private String stoppedString;

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound. It is only driven through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The result strings are resolved once here, so the scan callbacks can build notification
        // text from these fields.
        infectedString = getString(R.string.scn_result_infected);
        isMalwareString = getString(R.string.noti_detail_malware);
        clearString = getString(R.string.scn_result_clear);
        isSafeString = getString(R.string.noti_detail_safe);
        stoppedString = getString(R.string.scn_result_stop);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // The system can redeliver a null intent when it restarts the service. With no file list
        // or type to work from, only this start request is stopped.
        if (intent != null) {
            fileScans = intent
                    .getStringArrayListExtra("SCANNING_FILE_LIST_EXTRA");
            // When the extra is missing, the type defaults to REALTIME_SCAN. That is the branch that
            // names an archive package in the final notification.
            scanType = intent.getIntExtra("SCANNING_TYPE", CMCNotification.REALTIME_SCAN);

            notiController = new CMCNotification(
                    getApplicationContext(), scanType);
            startScanning();
        } else {
            Log.i(tag, "startId: " + startId);
            stopSelf(startId);
        }
    }

    private void startScanning() {
        // The callbacks keep the type and notification of this start; a later start sets the
        // fields anew while this scan runs.
        final int scanType = this.scanType;
        final CMCNotification notiController = this.notiController;
        ScanningTaskCallback callback = new ScanningTaskCallback() {
            @Override
            public void onPreTraversal(ScanningTaskStatus status) {
            }

            @Override
            public void onPreScan(ScanningTaskStatus status) {
            }

            @Override
            public void onPostScan(ScanningTaskStatus status) {
                // A scan that reached no file has no current file; it is finished all the same, so
                // the task slot is freed and the service stopped.
                if (status != null) {
                    if (status.state == ScanningTaskStatus.State.COMPLETED) {
                        if (StatisticsFragment.instance != null) {
                            StatisticsFragment.instance.scanningFileView
                                    .setText(getString(R.string.scn_completed));
                            StatisticsFragment.instance.totalScannedView.setText(Integer.toString(status.numScanned));
                            StatisticsFragment.instance.totalDetectedView.setText(Integer.toString(status.numThreat));
                            //update ket qua
                            StatisticsFragment.instance.setFinishStatus();
                        }
                        // For REALTIME_SCAN the detail line begins with the package name read from
                        // the last scanned file's archive. Other types show only the infected or
                        // clear text.
                        if (scanType == CMCNotification.REALTIME_SCAN && status.currentFile != null) {

                            String pkName = PackageManagerUtils.getArchivePackageName(ScanningService.this,
                                    status.currentFile.getAbsolutePath());

                            String detailString = String.format("%s %s", pkName,
                                    status.numThreat > 0 ? isMalwareString
                                            : isSafeString);
                            notiController.finishNotification("", detailString,
                                    status.numScanned, status.numThreat);
                        } else {
                            String detailString = status.numThreat > 0 ? infectedString
                                    : clearString;
                            notiController.finishNotification("", detailString,
                                    status.numScanned, status.numThreat);
                        }
                    }
                    // The slot for this scan type is freed for any final state, not only
                    // COMPLETED, so a later start of the same type can push a new task.
                    ScanningTaskCollection.freeTask(scanType);
                    stopSelf();
                }
            }

            @Override
            public void onStopScan(ScanningTaskStatus status) {
                // Only STOPPED produces the "stopped" notification and the fragment finish update.
                if (status.state == ScanningTaskStatus.State.STOPPED) {
                    // stoppedString is used as a format with one %s, which receives the infected
                    // or clear text.
                    String detailString = String.format(stoppedString,
                            status.numThreat > 0 ? infectedString
                                    : clearString);
                    notiController.finishNotification("", detailString,
                            status.numScanned, status.numThreat);
                    if (StatisticsFragment.instance != null) {
                        StatisticsFragment.instance.setFinishStatus();
                    }
                }
                new CloneInfoTbl(getApplicationContext());
                // The slot is released before stopSelf, as in onPostScan, so the type is free
                // again once the service goes away.
                ScanningTaskCollection.freeTask(scanType);
                stopSelf();
            }

            @Override
            public void onResumeScan(ScanningTaskStatus status) {

            }

            @Override
            public void onPreScanItem(ScanningTaskStatus status) {
            }

            @Override
            public void onPostScanItem(ScanningTaskStatus status) {
            }

            @Override
            public void onTimer(ScanningTaskStatus status, long timerIndex) {
                if (status.currentFile != null) {
                    // The UI and notification refresh on every tenth tick only (timerIndex 0, 10,
                    // 20, ...). DEFAULT, SMS and REALTIME_SCAN never refresh from the timer.
                    if (timerIndex % 10 < 1 && scanType != CMCNotification.REALTIME_SCAN && scanType != CMCNotification.DEFAULT && scanType != CMCNotification.SMS) {
                        if (StatisticsFragment.instance != null) {
                            StatisticsFragment.instance.setViewVisible();
                            // Only the system, extra, custom and full scans change the icon. Any
                            // other type keeps whatever image the view already shows.
                            switch (scanType) {
                                case CMCNotification.SYSTEM_SCAN:
                                    StatisticsFragment.instance.scanTypeImage.setImageResource(R.drawable.history_icon_systemscan65);
                                    break;
                                case CMCNotification.EXTRA_SCAN:
                                    StatisticsFragment.instance.scanTypeImage.setImageResource(R.drawable.history_icon_extrascan65);
                                    break;
                                case CMCNotification.CUSTOM_SCAN:
                                    StatisticsFragment.instance.scanTypeImage.setImageResource(R.drawable.history_icon_customscan65);
                                    break;
                                case CMCNotification.FULL_SCAN:
                                    StatisticsFragment.instance.scanTypeImage.setImageResource(R.drawable.history_icon_fullscan65);
                                    break;
                            }
                            StatisticsFragment.instance.scanningFileView.setText(status.currentFile.getAbsolutePath());
                            StatisticsFragment.instance.totalScannedView.setText(Integer.toString(status.numScanned));
                            StatisticsFragment.instance.totalDetectedView.setText(Integer.toString(status.numThreat));
                        }
                        notiController.updateScanningNotification(
                                getString(R.string.noti_info_scan),
                                status.currentFile.getAbsolutePath(),
                                status.numScanned, status.numThreat);
                    }
                }
            }
        };


        ScanningTask task = new ScanningTask(this, fileScans, callback, "Tranfer.cache", 100, scanType);


        // pushTask returns -1 when this scan type cannot take the task. In that case no
        // notification is made, and the service stops only if it runs no scan of its own.
        if (ScanningTaskCollection.pushTask(scanType, task) != -1) {
            this.task = task;
            notiController.make();
            task.start();
        } else if (this.task == null) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Destroying the service also stops a scan still in progress.
        if (task != null)
            task.stop();
        super.onDestroy();
    }
}
