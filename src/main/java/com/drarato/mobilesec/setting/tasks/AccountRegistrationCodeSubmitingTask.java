/*
 * Sends a user-entered confirmation code to the server to activate the account, and on success
 * updates the local account state and refreshes open settings screens. The code is the first
 * execute argument, and a progress dialog covers the request. onPostExecute runs on the UI thread
 * and picks the new account state from the stored licence's expiry. It then reinitialises each
 * settings screen whose static instance is set and shows a result dialog.
 */
package com.drarato.mobilesec.setting.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.dialog.utils.DialogUtils;
import com.drarato.mobilesec.database.tables.AccountTbl;
import com.drarato.mobilesec.helper.FileHelper;
import com.drarato.mobilesec.licence.Licence;
import com.drarato.mobilesec.setting.layouts.AccountSettings;
import com.drarato.mobilesec.setting.layouts.AntiTheftGenericSettings;
import com.drarato.mobilesec.setting.layouts.AntiTheftNormalSettings;
import com.drarato.mobilesec.setting.layouts.AntiTheftVietnamSettings;
import com.drarato.mobilesec.web.utils.WebUtils;

import java.util.List;

public class AccountRegistrationCodeSubmitingTask extends AsyncTask<String, Void, Boolean> {

    private Context context;
    private ProgressDialog pd;

    public AccountRegistrationCodeSubmitingTask(Context context){
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        pd = ProgressDialog.show(context,
                context.getString(R.string.acc_dialog_header_accountregistrationcodesubmiting),
                context.getString(R.string.gnr_wait),
                true,
                false);
    }

    /**
     * Needs at least one argument, because execute() with none would throw
     * ArrayIndexOutOfBoundsException at params[0].
     */
    @Override
    protected Boolean doInBackground(String... params) {
        // Check with the server whether the confirmation code is correct
        return WebUtils.activate(
                context,
                params[0]);
    }

    @Override
    protected void onPostExecute(Boolean isActivated) {
        // The progress dialog is closed before either result dialog, so neither result is shown
        // behind it.
        pd.dismiss();
        // The account row and the screens change only on successful activation, so after a failure
        // the stored state is left as it was.
        if (isActivated){
            // Changing the account state.
            AccountTbl account = new AccountTbl(context);
            // Read the stored licence.
            List<String> licInfo = FileHelper.readFromInternal(context, "license.lic");
            // The licence is parsed from the lines of the internal file read just above.
            Licence lic = new Licence(licInfo);
            // An expired licence sets account state 3 and a valid one sets 4. The account is
            // updated before the screens reload, so their init calls see the new state; screens
            // whose instance is null are skipped.
            if (lic.isExpired()){
                account.update(context, 3);
            } else {
                account.update(context, 4);
            }

            // Reload AccountSettings
            if (AccountSettings.instance != null)
                AccountSettings.instance.init();

            // Reload AntiTheftGenericSettings
            if (AntiTheftGenericSettings.instance != null)
                AntiTheftGenericSettings.instance.init();

            // Reload AntiTheftVietnamSettings
            if (AntiTheftVietnamSettings.instance != null)
                AntiTheftVietnamSettings.instance.init();

            // Reload AntiTheftNormalSettings
            if (AntiTheftNormalSettings.instance != null)
                AntiTheftNormalSettings.instance.init();

            // Success is shown only after the account update and the screen reloads have finished.
            DialogUtils.showWarningDialog(
                    context,
                    context.getString(R.string.acc_dialog_header_accountregistrationcodesubmiting),
                    context.getString(R.string.gnr_successfully));
        } else {
            DialogUtils.showWarningDialog(
                    context,
                    context.getString(R.string.acc_dialog_header_accountregistrationcodesubmiting),
                    context.getString(R.string.acc_dialog_result_accountregistration_failed));
        }
    }
}
