/*
 * Collects a licence key typed as three parts and submits it through LicenceKeySubmitingTask.
 * Submit passes each part to Licence.checkNumeric with its own bounds. If all parts pass, the
 * dialog closes and the task starts. If any part fails, the dialog closes and an error alert
 * appears whose OK button reopens the same dialog. A failed Submit and Cancel both call initClear
 * and initRestore on an open AntiTheftNormalSettings.
 */
package com.drarato.mobilesec.customview.dialog.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.licence.Licence;
import com.drarato.mobilesec.licence.LicenceKeySubmitingTask;
import com.drarato.mobilesec.setting.layouts.AntiTheftNormalSettings;

public class SubmitLicenceKeyDialog extends Dialog implements View.OnClickListener {
    /**
     * Set to the most recently built dialog; every dismiss and show call goes through it, not
     * through this.
     */
    private static Dialog instance;

    private Context context;

    private EditText key1View, key2View, key3View;
    private Button submitButton, cancelButton;

    /**
     * Text of the three fields at the last Submit press.
     */
    private String key1;
    private String key2;
    private String key3;

    public SubmitLicenceKeyDialog(Context context) {
        super(context);
        this.context = context;
        instance = this;

        setContentView(R.layout.layout_dialog_submitlicensekey);

        setTitle(R.string.lic_dialog_header_submit);

        key1View = (EditText) findViewById(R.id.submit_dialog_key1);
        key2View = (EditText) findViewById(R.id.submit_dialog_key2);
        key3View = (EditText) findViewById(R.id.submit_dialog_key3);

        cancelButton = (Button) findViewById(R.id.submit_license_cancel_btn);
        cancelButton.setOnClickListener(this);

        submitButton = (Button) findViewById(R.id.submit_license_submit_btn);
        submitButton.setOnClickListener(this);

    }

    public void onClick(View v) {
        if (v.equals(submitButton)) {
            key1 = key1View.getText().toString();
            key2 = key2View.getText().toString();
            key3 = key3View.getText().toString();
            // Bounds 4..4, 6..6 and 4..4 apply to the first, second and third part in that order;
            // one failing part sends the whole key down the error path.
            if (Licence.checkNumeric(key1, false, 4, 4) && Licence.checkNumeric(key2, false, 6, 6) && Licence.checkNumeric(key3, false, 4, 4)) {

                instance.dismiss();
                // The dialog is closed before the task starts, so it is off screen while the task
                // runs.
                new LicenceKeySubmitingTask(context).execute(key1, key2, key3);
            }
            else {
                if (AntiTheftNormalSettings.instance != null) {
                    AntiTheftNormalSettings.instance.initClear();
                    AntiTheftNormalSettings.instance.initRestore();
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.error).setMessage(R.string.key_format_4_6_4)
                        .setPositiveButton(R.string.gnr_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Reopens the dismissed dialog object. The alert stays cancelable,
                                // so closing it with back does not reopen the dialog.
                                instance.show();
                            }
                        });
                // Closed first, so the alert is the only dialog on screen.
                instance.dismiss();
                alert.show();
            }
        }

        if (v.equals(cancelButton)) {
            if (AntiTheftNormalSettings.instance != null) {
                AntiTheftNormalSettings.instance.initClear();
                AntiTheftNormalSettings.instance.initRestore();
            }
            instance.dismiss();
        }

    }

}
