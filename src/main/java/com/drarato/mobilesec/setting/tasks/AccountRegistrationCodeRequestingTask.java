/*
 * Asks the server in the background to send an account registration confirmation code, then
 * reports the outcome. A modal progress dialog opens before the request and is dismissed
 * afterwards. A warning dialog then shows either a success text that includes the account's stored
 * email or a failure text.
 */
package com.drarato.mobilesec.setting.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.dialog.utils.DialogUtils;
import com.drarato.mobilesec.database.tables.AccountTbl;
import com.drarato.mobilesec.web.utils.WebUtils;

public class AccountRegistrationCodeRequestingTask extends AsyncTask<String, Void, Boolean> {

    private Context context;
    private ProgressDialog pd;

    public AccountRegistrationCodeRequestingTask(Context context){
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // The two flags make the dialog indeterminate and not cancelable, so the user cannot leave
        // it until onPostExecute dismisses it.
        pd = ProgressDialog.show(context,
                context.getString(R.string.acc_dialog_header_accountregistrationcoderequesting),
                context.getString(R.string.gnr_wait),
                true,
                false);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // The execute arguments are ignored, because the request needs only the context. The
        // blocking network call runs off the UI thread.
        return WebUtils.requestConfirmationCode(context);
    }

    @Override
    protected void onPostExecute(Boolean isSent) {
        // This runs on the UI thread after doInBackground, and pd was always set by onPreExecute
        // before that.
        pd.dismiss();
        if (isSent){
            // The success text is a format string whose placeholder is filled with the Email field
            // of a new AccountTbl built from the context.
            DialogUtils.showWarningDialog(
                    context,
                    context.getString(R.string.acc_dialog_header_accountregistrationcoderequesting),
                    String.format(context.getString(R.string.set_acc_sub_requestkey),
                            (new AccountTbl(context)).Email));
        } else {
            DialogUtils.showWarningDialog(
                    context,
                    context.getString(R.string.acc_dialog_header_accountregistrationcoderequesting),
                    context.getString(R.string.acc_dialog_result_accountregistrationcoderequesting_failed));
        }
    }
}
