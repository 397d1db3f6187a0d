package com.drarato.mobilesec.update.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.dialog.utils.DialogUtils;
import com.drarato.mobilesec.helper.HttpHelper;
import com.drarato.mobilesec.setting.layouts.UpdateSettings;
import com.drarato.mobilesec.update.Update;
import com.drarato.mobilesec.update.UpdateInfoParser;
import com.drarato.mobilesec.web.utils.WebUtils;

import java.util.ArrayList;

public class ListingTask extends AsyncTask<Void, Void, Integer> {
    private final static int RESULT_OK = 0;
    private final static int RESULT_ERROR = 1;
    private final static int RESULT_CANCEL = 2;
    private Activity activity;
    public final static String location = "http://update-server.example/acu/list.dat";
    private UpdateInfoParser updateParser;
    private String tag = this.getClass().getSimpleName();
    private int type;
    private ProgressDialog pd;
    private DownloadingTask mLoadTask;
    private AlertDialog mDialog;
    private int mode;

    public ListingTask(Activity activity, int mode, int type) {
        this.activity = activity;
        this.type = type;
        this.mode = mode;
        updateParser = new UpdateInfoParser();
    }

    protected void onPreExecute() {
        if (mode == Update.RUN_MODE_VISIBLE)
            pd = ProgressDialog.show(activity,
                    activity.getString(R.string.upd_dialog_header_update),
                    activity.getString(R.string.gnr_checking), true, false);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        int result = RESULT_OK;
        try {
            if (!updateParser.parse(activity, HttpHelper.doGet(location))) {
                return RESULT_ERROR;
            } else {
                boolean needAppUpdate = false;
                boolean needSignatureUpdate = false;
                if ((type & Update.TYPE_UPDATE_APP) != 0)
                    needAppUpdate = updateParser.needUpdate(activity, true);
                if ((type & Update.TYPE_UPDATE_DB) != 0)
                    needSignatureUpdate = updateParser.needUpdate(activity,
                            false);
                result = needAppUpdate || needSignatureUpdate ? RESULT_OK
                        : RESULT_CANCEL;
            }
        } catch (Exception e) {
            Log.e(tag, "exception: " + e.getMessage());
            result = RESULT_ERROR;
        }
        return result;
    }

    @Override
    protected void onCancelled() {
        if (mode == Update.RUN_MODE_VISIBLE)
            Toast.makeText(activity,
                    R.string.set_dialog_toast_updatecanceled,
                    Toast.LENGTH_SHORT).show();
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (mode == Update.RUN_MODE_VISIBLE
                && pd != null)
            pd.dismiss();
        switch (result) {
        case RESULT_OK:
            DialogInterface.OnClickListener responseListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mDialog.dismiss();
                    if (WebUtils.isNetworkConnected(activity)) {
                        if (mLoadTask == null
                                || mLoadTask.getStatus() == Status.FINISHED) {
                            mLoadTask = new DownloadingTask(activity,
                                    updateParser.Revision, mode, type);
                            mLoadTask.execute(new ArrayList[]{updateParser.updateInfoList});
                        }
                    } else {
                        if (mode == Update.RUN_MODE_VISIBLE) {
                            DialogUtils.showWarningDialog(
                                    activity,
                                    activity.getString(R.string.upd_dialog_header_update),
                                    activity.getString(R.string.gnr_no_network_connection));
                        }
                    }
                }
            };
            if (mode == Update.RUN_MODE_VISIBLE) {
                mDialog = DialogUtils.createConfirmDialog(activity,
                        activity.getString(R.string.upd_dialog_header_update),
                        R.string.upd_dialog_title_update_confirm,
                        R.string.gnr_yes, R.string.gnr_no, responseListener);
                mDialog.show();
            } else {
                if (WebUtils.isNetworkConnected(activity)) {
                    if (mLoadTask == null
                            || mLoadTask.getStatus() == Status.FINISHED) {
                        mLoadTask = new DownloadingTask(activity,
                                updateParser.Revision, mode, type);
                        mLoadTask.execute(new ArrayList[]{updateParser.updateInfoList});
                    }
                }
            }
            break;

        case RESULT_ERROR:
            if (mode == Update.RUN_MODE_VISIBLE) {
                DialogUtils.showWarningDialog(activity,
                        activity.getString(R.string.upd_dialog_header_update),
                        activity.getString(R.string.upd_dialog_title_update_error));

            }
            break;
        case RESULT_CANCEL:
            SharedPreferences.Editor prefsEditor = CMCConfig.getPrefsEditor(activity);
            if ((type & Update.TYPE_UPDATE_APP) != 0)
                prefsEditor.putLong("APP_LAST_UPDATE_TIME", System.currentTimeMillis());
            if ((type & Update.TYPE_UPDATE_DB) != 0) {
                prefsEditor.putLong("SIG_UPDATE_TIME", System.currentTimeMillis());
                prefsEditor.putInt("SIG_VERSION", Integer.valueOf(updateParser.Revision));
            }
            prefsEditor.commit();
            if (mode == Update.RUN_MODE_VISIBLE) {
                DialogUtils.showWarningDialog(activity,
                        activity.getString(R.string.upd_dialog_header_update),
                        activity.getString(R.string.upd_dialog_title_update_uptodate));
            }
            UpdateSettings updateInstance = UpdateSettings.instance;
            if (updateInstance != null)
                updateInstance.init();
            break;
        }
    }
}
