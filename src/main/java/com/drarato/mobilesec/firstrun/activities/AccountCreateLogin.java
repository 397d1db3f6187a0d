/*
 * Collects an email and password and either creates a new account or logs into an existing one.
 * The mode comes from the toggle, which onResume sets from an intent extra keyed by this class's
 * name. onNextClick validates the input (strict rules when creating, non-empty fields when logging
 * in) and checks the network, then starts the static Task. Task verifies the device licence,
 * registers the device when verification returns 404, and then calls the create or reactivate web
 * call, storing the account in AccountTbl on success. Its onPostExecute either opens the next
 * screen or shows an error chosen by its negative result code. RequestTask separately asks the
 * server for a password for the entered email after the user confirms a dialog.
 */
package com.drarato.mobilesec.firstrun.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.CMCDashboard;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.dialog.utils.DialogUtils;
import com.drarato.mobilesec.database.tables.AccountTbl;
import com.drarato.mobilesec.helper.FileHelper;
import com.drarato.mobilesec.helper.HashHelper;
import com.drarato.mobilesec.licence.Licence;
import com.drarato.mobilesec.utils.StringUtils;
import com.drarato.mobilesec.web.utils.WebUtils;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

public class AccountCreateLogin extends Activity
{
    private TextView action;
    private ToggleButton toggle;
    private EditText email;
    private EditText pass;
    private Button request;
    private LinearLayout notice;
    /**
     * Set by Task.verify and read by Task.reactivate to choose the stored account state; verify
     * always runs before reactivate in doInBackground, so it is set by then.
     */
    private Licence lic;

    /**
     * Static, so at most one account task is tracked across activity instances; onNextClick only
     * replaces it once it has finished.
     */
    private static Task task;
    /**
     * Per instance, unlike task, so it is not carried across recreation and onDestroy always
     * cancels it.
     */
    private RequestTask requestTask;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        this.setContentView(R.layout.layout_account_createlogin);
        this.action = (TextView) findViewById(R.id.account_action_label);
        this.notice = (LinearLayout) findViewById(R.id.account_notice);
        this.toggle = (ToggleButton) findViewById(R.id.account_button_toggle);
        this.request = (Button) findViewById(R.id.request_pass);

        this.email = (EditText) findViewById(R.id.account_email);
        this.pass = (EditText) findViewById(R.id.account_password);
        // A Task that outlived the last instance (rotation) reports to this one.
        if (task != null)
            task.context = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        // Create mode is on only when the launching intent carries the extra named after this
        // class, as CreateOrLogin adds for its create choice; only the key's presence is checked,
        // not its value.
        this.toggle.setChecked(this.getIntent().hasExtra(this.getClass()
                .getName()));
        // Called directly with null to sync the labels with the toggle; onActionToggleClick reads
        // only the toggle's state, never the view argument.
        this.onActionToggleClick(null);
        super.onResume();
    }

    public void onCloseClick(View v)
    {
        this.finish();
    }

    public void onWebClick(View v)
    {

    }

    public void onHelpClick(View v)
    {

    }

    /**
     * Validates according to the toggle, then checks the network, and only then starts a Task. Any
     * failed check shows a warning and returns before anything is sent.
     */
    public void onNextClick(View v)
    {
        if (this.toggle.isChecked())
        {
            /**
             * AccountTbl account page is checked for create account password
             * need to be validate
             */
            if (!StringUtils.isValidEmail(this.email.getEditableText()
                    .toString()))
            {
                DialogUtils.showWarningDialog(this, R.string.gnr_error,
                        R.string.please_enter_valid_email, null);
                return;
            }

            // Create-mode rules: at least 6 characters, at least one digit, at least one letter,
            // and only ASCII letters and digits. For example, "abc123" passes, "abcdef" fails the
            // digit check, "123456" fails the letter check and "abc 123" fails the last check.
            String password = this.pass.getEditableText().toString();

            // check password length
            if (password.length() < 6)
            {
                DialogUtils.showWarningDialog(this, this.getString(R.string.gnr_error), this
                        .getString(R.string.gnr_pass_too_short), null);
                return;
            }

            // check password contains a digit
            if (!Pattern.compile(
                            ".*[0-9].*")
                    .matcher(password).matches())
            {
                DialogUtils.showWarningDialog(this, this.getString(R.string.gnr_error), this
                        .getString(R.string.gnr_pass_contains_no_numeric),
                        null);
                return;
            }

            // Fails only when there is neither a lowercase nor an uppercase letter, so a single
            // letter of either case is enough.
            if (!Pattern.compile(
                            ".*[a-z].*")
                    .matcher(password).matches()
                    && !Pattern.compile(
                            ".*[A-Z].*")
                    .matcher(password).matches())
            {
                DialogUtils.showWarningDialog(this, this.getString(R.string.gnr_error), this
                        .getString(R.string.gnr_pass_contains_no_alphabet),
                        null);
                return;
            }

            // check password contains alpha-numeric only
            if (Pattern.compile(".*[^a-zA-Z0-9].*")
                    .matcher(password).find())
            {
                DialogUtils.showWarningDialog(this, this.getString(R.string.gnr_error), this
                        .getString(R.string.gnr_pass_contains_unalphanumeric),
                        null);
                return;
            }
        }
        else
        {
            /**
             * AccountTbl account page is not checked for login password can
             * contain any character
             */

            String email = this.email.getEditableText().toString();
            // Login mode only requires both fields to be non-empty, so passwords created under
            // other rules still get through.
            String pass = this.pass.getEditableText().toString();

            if (email == null || email.length() == 0)
            {
                DialogUtils.showWarningDialog(this, this
                        .getString(R.string.gnr_error), this
                        .getString(R.string.please_enter_valid_email),
                        null);
                return;
            }

            if (pass == null || pass.length() == 0)
            {
                DialogUtils.showWarningDialog(this, this.getString(R.string.gnr_error), this
                        .getString(R.string.gnr_pass_too_short), null);
                return;
            }
        }

        // The network check applies to both modes and runs after validation, so invalid input is
        // reported even when offline.
        if (!WebUtils.isNetworkConnected(this))
        {
            DialogUtils.showWarningDialog(this, this.getString(R.string.gnr_warning), this
                            .getString(R.string.gnr_no_network_connection),
                    null);
            return;

        }
        // A tap while a Task is still pending or running does nothing, so one pending or running
        // Task at most is tracked.
        if (task == null || task.getStatus() == AsyncTask.Status.FINISHED)
        {
            task = new Task(this);
            task.execute();
        }
    }

    /**
     * Create mode shows the notice and hides the password-request button; login mode does the
     * reverse.
     */
    public void onActionToggleClick(View v)
    {
        if (this.toggle.isChecked())
        {
            this.action.setText(R.string.account_label_createnew);
            this.notice.setVisibility(View.VISIBLE);
            this.request.setVisibility(View.GONE);
        }
        else
        {
            this.action.setText(R.string.account_label_loginacc);
            this.notice.setVisibility(View.GONE);
            this.request.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks for an empty email and for a malformed one separately, so each case gets its own
     * message. Then it asks for confirmation in a dialog naming the email. The network check and
     * the start of RequestTask happen only after the user confirms, and a new RequestTask starts
     * only if no earlier one is still pending or running.
     */
    public void onRequestPasswordClick(View v)
    {
        String accEmail = this.email.getEditableText().toString();
        if (accEmail == null || accEmail.length() == 0)
        {
            DialogUtils.showWarningDialog(this, R.string.gnr_error,
                    R.string.please_enter_account_email, null);
        }
        else if (!StringUtils.isValidEmail(this.email.getEditableText().toString()))
        {
            DialogUtils.showWarningDialog(this, R.string.gnr_error,
                    R.string.please_enter_valid_email, null);
        }
        else
        {
            DialogInterface.OnClickListener onRequest = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (!WebUtils.isNetworkConnected(AccountCreateLogin.this))
                    {
                        DialogUtils.showWarningDialog(AccountCreateLogin.this, AccountCreateLogin.this
                                        .getString(R.string.gnr_warning),
                                AccountCreateLogin.this
                                        .getString(R.string.gnr_no_network_connection),
                                null);
                    }
                    else if (requestTask == null
                             || requestTask.getStatus() == AsyncTask.Status.FINISHED)
                    {
                        requestTask = new RequestTask(AccountCreateLogin.this);
                        requestTask.execute();
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.acc_dialog_header_passwordrequesting);
            // The resource string is used as a format that receives the entered email as its
            // argument.
            builder.setMessage(String.format(
                    this.getString(
                            R.string.acc_dialog_sub_passwordquesting), accEmail));
            builder.setNegativeButton(R.string.gnr_cancel, null);
            builder.setPositiveButton(R.string.gnr_next, onRequest);
            builder.show();
        }
    }

    /**
     * Replaces the default back behaviour by opening CreateOrLogin in a new task so the user can
     * choose the mode again; this activity is not finished here.
     */
    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent(this, CreateOrLogin.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running Task or RequestTask along with this instance, but keeps a Task across a
        // rotation. Clearing the static field lets the next instance start a fresh one.
        if (task != null)
        {
            // Dismissed even when the task is kept, because the dialog belongs to the window of
            // the instance being destroyed.
            task.pd.dismiss();
            if (!this.isChangingConfigurations())
            {
                task.cancel(true);
                task = null;
            }
        }
        if (requestTask != null)
        {
            // Cancelled even on a configuration change, unlike task.
            requestTask.pd.dismiss();
            requestTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Result codes are 0 on success, -1 when device registration fails, -2 when account creation
     * fails and -3 when reactivation fails; onPostExecute maps each to the next screen or an error
     * message.
     */
    private class Task extends AsyncTask<Void, String, Integer>
    {
        private Context context;
        private ProgressDialog pd;
        private String username;
        private String password;
        private String phonenumber;
        private String countryCode;
        /**
         * Status returned by register(), kept so onPostExecute can pick the matching entry of
         * lic_submit_detail.
         */
        private int registerCode;

        public Task(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
            // The placeholder title is replaced by the first publishProgress call. The fields are
            // read here on the UI thread, so the background steps work on a snapshot of the email,
            // password, phone number and country code.
            pd = ProgressDialog.show(this.context, "Title",
                    this.context.getString(R.string.gnr_wait));

            this.username = email.getEditableText().toString();
            this.password = pass.getEditableText().toString();
            AccountTbl acc = new AccountTbl(this.context);
            this.phonenumber = acc.PhoneNumber;
            this.countryCode = acc.CountryCode;
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... msg)
        {
            // Each background step publishes its header string, which becomes the dialog title.
            pd.setTitle(msg[0]);
            super.onProgressUpdate(new String[]{""});
        }

        @Override
        protected Integer doInBackground(Void... params)
        {
            // Verification always runs first. Registration runs only when verification returns
            // 404, and a non-zero registration status aborts with -1 before any account call is
            // made.
            int verifcode = this.verify();
            // 404: no licence exists for this device yet
            if (404 == verifcode)
            {
                this.registerCode = this.register();
                if (0 != this.registerCode)
                    return -1;
            }
            if (AccountCreateLogin.this.toggle.isChecked())
            {
                if (!this.create())
                    return -2; // register failed
            }
            else
            {
                if (!this.reactivate())
                    return -3; // reactivate failed
            }
            return 0;
        }

        /**
         * Fetches the licence info, deletes the old license.lic when it can be written, and writes
         * the new content in its place. It then builds lic from the same content, and that status
         * decides whether the device must register.
         */
        private int verify()
        {
            this.publishProgress(AccountCreateLogin.this
                    .getString(R.string.lic_dialog_header_deviceverification));
            List<String> content = Licence.getLicenceInfo(this.context);
            File file = new File(FileHelper.getInternalFilePath(
                    this.context,
                    "license.lic"));
            if (file.exists() && file.canWrite())
            {
                file.delete();
            }
            FileHelper.writeToInternal(this.context, "license.lic",
                    content);
            AccountCreateLogin.this.lic = new Licence(content);
            return AccountCreateLogin.this.lic.status;
        }

        private int register()
        {
            this.publishProgress(AccountCreateLogin.this
                    .getString(R.string.lic_dialog_header_deviceregistration));

            // Three random segments of 4, 6 and 4 characters are joined with dashes into a
            // 14-character key shaped XXXX-XXXXXX-XXXX.
            String seg1 = Licence.generateRandom(4);
            String seg2 = Licence.generateRandom(6);
            String seg3 = Licence.generateRandom(4);
            String licensekey = String.format("%s-%s-%s", seg1, seg2, seg3);

            String uid = Licence.getUid(this.context);
            Log.i("DeviceRegistration", uid+"");
            // The email is passed twice as two consecutive arguments. The check value is md5
            // applied twice to the concatenation of uid, the literal "adr", the key, the phone
            // number and the third key segment.
            List<String> content = Licence.submitLicenceKey(this.context, licensekey, this.username,
                    this.username, this.phonenumber, HashHelper.md5(HashHelper
                                    .md5(uid + "adr" + licensekey
                                            + this.phonenumber
                                            + seg3)),
                    uid);
            File file = new File(FileHelper.getInternalFilePath(
                    this.context,
                    "submitted.res"));
            if (file.exists() && file.canWrite())
            {
                file.delete();
            }
            // The server response is saved to submitted.res, and its licence status is returned;
            // doInBackground treats 0 as success.
            FileHelper.writeToInternal(this.context, "submitted.res", content);
            return new Licence(content).status;
        }

        private boolean reactivate()
        {
            boolean result = false;
            this.publishProgress(AccountCreateLogin.this
                    .getString(R.string.acc_dialog_header_accountreactivation));

            result = WebUtils.reactivate(this.context, this.username,
                    this.password);
            if (result)
            {
                // A successful login stores account state 3 when the verified licence has expired
                // and 4 otherwise, along with the credentials and the phone data.
                int state = AccountCreateLogin.this.lic.isExpired() ? 3
                        : 4;
                new AccountTbl(this.context).update(this.context, state,
                        this.username, this.password, this.phonenumber,
                        this.countryCode);
            }
            return result;
        }

        private boolean create()
        {
            boolean result = false;
            this.publishProgress(AccountCreateLogin.this
                    .getString(R.string.acc_dialog_header_accountregistration));

            result = WebUtils.register(this.context, this.username,
                    this.password);
            if (result)
            {
                // A successfully created account is stored with state 2 until it is activated.
                new AccountTbl(this.context).update(this.context, 2,
                        this.username, this.password, this.phonenumber,
                        this.countryCode);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            this.pd.dismiss();
            // On success, create mode records AccountActivate as the launcher class and opens it.
            // Login mode records CMCDashboard but opens AntiTheftActivate, which leads to the
            // dashboard. Either way the activity held in context finishes.
            if (result == 0)
            {
                if (AccountCreateLogin.this.toggle.isChecked())
                {
                    CMCConfig.setLauncherClass(this.context, AccountActivate.class);
                    this.context.startActivity(new Intent(
                            this.context,
                            AccountActivate.class));
                }
                else
                {
                    CMCConfig.setLauncherClass(this.context, CMCDashboard.class);
                    this.context.startActivity(new Intent(
                            this.context,
                            AntiTheftActivate.class));
                }
                ((Activity) this.context).finish();
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this.context);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.gnr_error);
                String message;
                switch (result)
                {
                    case -1: // register
                        String[] details = this.context
                                .getResources()
                                .getStringArray(R.array.lic_submit_detail);
                        // registerCode indexes the detail messages when it is in range. For
                        // example, code 2 with a five-entry array shows details[2], while code 7
                        // falls back to the generic error text.
                        if (this.registerCode < details.length)
                        {
                            message = details[this.registerCode];
                        }
                        else
                        {
                            message = this.context
                                    .getString(R.string.gnr_error);
                        }
                        builder.setMessage(message);
                        break;
                    case -2: // create new account
                        builder.setMessage(R.string.acc_dialog_result_accountregistration_failed);
                        break;
                    case -3: // login -> reactivate
                        builder.setMessage(R.string.acc_dialog_result_accountreactivation_failed);
                        break;
                }
                builder.setNeutralButton(R.string.gnr_close, null);
                builder.show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Sends a password request for the email read in the background and reports success or failure
     * in a closable dialog.
     */
    private class RequestTask extends AsyncTask<Void, Void, Boolean>
    {
        private Context context;
        private ProgressDialog pd;

        public RequestTask(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
            // Indeterminate and not cancelable, so the user cannot dismiss the progress dialog
            // while the request runs.
            pd = ProgressDialog.show(this.context, this.context
                            .getString(R.string.acc_dialog_header_passwordrequesting),
                    this.context.getString(R.string.gnr_wait), true, false);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            return WebUtils.requestPasword(this.context, email
                    .getEditableText().toString());
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            this.pd.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this.context);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.acc_dialog_header_passwordrequesting);
            if (result)
            {
                builder.setMessage(R.string.gnr_successfully);
            }
            else
            {
                builder.setMessage(R.string.acc_dialog_result_passwordrequesting_failed);
            }
            builder.setNeutralButton(R.string.gnr_close, null);
            builder.show();
            super.onPostExecute(result);
        }
    }

}
