/*
 * Reacts to connectivity changes by checking whether a fixed host name resolves, then turns
 * background web services on or off and may start an update check. onReceive stores the context.
 * When the device reports a connection it starts a background PingTask; otherwise it calls
 * respondTask(false) directly. The ping result reaches respondTask on the main thread through
 * onPostExecute. respondTask logs in again, enables or disables the command-file and phone-number
 * services according to account type and anti-theft settings, and at most once per 24 hours
 * compares stored app, hash and signature values to decide whether to run CheckingTask.
 */
package com.drarato.mobilesec.network.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.database.tables.AccountTbl;
import com.drarato.mobilesec.setting.configs.AntiTheftConfigs;
import com.drarato.mobilesec.update.tasks.CheckingTask;
import com.drarato.mobilesec.utils.PackageManagerUtils;
import com.drarato.mobilesec.web.services.AutoDownloadCmdFile;
import com.drarato.mobilesec.web.services.AutoReportPhoneNumber;
import com.drarato.mobilesec.web.services.AutoUploadCmdFile;
import com.drarato.mobilesec.web.tasks.LocationSendTask;
import com.drarato.mobilesec.web.utils.WebUtils;

import java.net.InetAddress;

public class NetworkStateReceiver extends BroadcastReceiver {

    public String tag = getClass().getSimpleName();
    /**
     * Overwritten on every broadcast, and respondTask reads whatever was stored last. A ping that
     * finishes after a later broadcast therefore uses the newer context.
     */
    private Context context;

    private void respondTask(boolean success){
        if (success){

            WebUtils.relogin(context);

            AccountTbl accountTbl = new AccountTbl(context);
            // Settings are loaded the first time a reachable network is seen, so the web and track
            // flags read below are filled in.
            if (!AntiTheftConfigs.commited) AntiTheftConfigs.init(context);
            // Only account types 3 and 4 may run the web services. Any other type disables all
            // three.
            if (accountTbl.typeAccount == 3L || accountTbl.typeAccount == 4L){
                if (AntiTheftConfigs.web){
                    AutoDownloadCmdFile.enable(context);
                    AutoUploadCmdFile.enable(context);
                    AutoReportPhoneNumber.enable(context);
                } else {
                    AutoDownloadCmdFile.disable(context);
                    AutoUploadCmdFile.disable(context);
                    AutoReportPhoneNumber.disable(context);
                }

                // Location sending only starts here. Nothing in this method stops it when tracking
                // is off.
                if (AntiTheftConfigs.track){
                    LocationSendTask.start(context);
                }
            } else {
                AutoDownloadCmdFile.disable(context);
                AutoUploadCmdFile.disable(context);
                AutoReportPhoneNumber.disable(context);
            }

            SharedPreferences prefs = CMCConfig.getPrefs(context);
            // A missing value defaults to 0, so the first check after install always passes the
            // 24-hour test because now minus 0 exceeds 86400000.
            long lastToastTime = prefs.getLong("POPUP_LAST_TIME", 0L);
            long now = System.currentTimeMillis();
            long difference = now - lastToastTime;

            // 86400000 ms is 24 × 60 × 60 × 1000.
            if (difference > 86400000L) { // 24h
                String cmcApp = PackageManagerUtils.getCMCAppMd5(context);
                String nextApp = prefs.getString("APP_NEXT_VERSION", null);
                // checkType is a bit set: 2 means an app update is pending and 1 means an engine
                // update is pending. For example, both pending gives 2 | 1 = 3.
                int checkType = 0;
                // A null next-version value means no app update is known, so the bit stays clear.
                // The comparison ignores case.
                if (nextApp != null && !cmcApp.equalsIgnoreCase(nextApp)) {
                    checkType |= 2;
                }

                // Current values default to "" while next values default to null, so any stored
                // next hash or signature with no current value counts as pending.
                String cmcHash = prefs.getString("ENGINE_MD5_CMC_HASH", "");
                String nextHash = prefs.getString("HASH_NEXT_VERSION", null);

                String cmcSig = prefs.getString("ENGINE_MD5_CMC_SIG", "");
                String nextSig = prefs.getString("SIG_NEXT_VERSION", null);

                if ((nextHash != null && !nextHash.equalsIgnoreCase(cmcHash)) || (nextSig != null && !nextSig.equalsIgnoreCase(cmcSig))) {
                    checkType |= 1;
                }

                // A new check starts only when neither bit is set. Each pending case does nothing
                // here.
                switch (checkType){
                    case 1://engine update pending
                        break;
                    case 2://application update pending
                        break;
                    case 3://both pending
                        break;
                    default://nothing pending
                        CheckingTask.start(context);
                        break;
                }

            }

        } else {
            // With no connection, or when the host does not resolve, the three services are
            // disabled whatever the account type.
            AutoDownloadCmdFile.disable(context);
            AutoUploadCmdFile.disable(context);
            AutoReportPhoneNumber.disable(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        String action = intent.getAction();
        // Broadcasts with any other action are ignored.
        if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            if (WebUtils.isNetworkConnected(context))
                onPingTask();
            else
                respondTask(false);
        }
    }

    /**
     * Holds the last task started, so at most one ping runs per receiver instance.
     */
    private PingTask pingTask;

    private void onPingTask(){
        // A broadcast that arrives while a ping is pending or running is dropped rather than
        // queued.
        if (pingTask == null || pingTask.getStatus() == AsyncTask.Status.FINISHED){
            pingTask = (PingTask) new PingTask().execute();
        }
    }

    private class PingTask extends AsyncTask<Void, Void, Boolean>{

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Resolving the host name is the whole reachability test. Any exception, including a
            // failed lookup, leaves success false.
            boolean success = false;
            try {
                InetAddress ipAddr = InetAddress.getByName("mobi.vendor.example");
                if(ipAddr != null)
                    success = true;
            } catch (Exception e) {
                Log.e(tag, "exception: " +e.getMessage());
                e.printStackTrace();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean reachable) {
            // Runs on the main thread, so respondTask and the services it toggles are reached from
            // there.
            respondTask(reachable);
            super.onPostExecute(reachable);
        }
    }
}
