/*
 * Asks whether to create an account or log in, then opens AccountCreateLogin in the matching mode.
 * The dialog builder and its listeners are built once in onCreate. Each onResume shows a fresh
 * dialog and onPause dismisses it, so the choice reappears whenever the user returns here, for
 * example through AccountCreateLogin's back handler. Cancelling the dialog finishes this activity.
 */
package com.drarato.mobilesec.firstrun.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.drarato.mobilesec.R;

public class CreateOrLogin extends Activity
{
    private Intent nextActivity;

    private DialogInterface.OnClickListener onCreateAccount;
    private DialogInterface.OnClickListener onLogin;

    private AlertDialog.Builder dialogBuilder;

    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        this.nextActivity = new Intent(this, AccountCreateLogin.class);
        this.onCreateAccount = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The extra keyed by AccountCreateLogin's class name is what its onResume checks
                // to enter create mode; only the key's presence matters there.
                CreateOrLogin.this.nextActivity.putExtra(
                        AccountCreateLogin.class
                                .getName(), true);
                CreateOrLogin.this.startActivity(CreateOrLogin.this.nextActivity);
            }
        };

        this.onLogin = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Login uses a fresh intent without the extra, so AccountCreateLogin starts with
                // the toggle off.
                CreateOrLogin.this.startActivity(new Intent(CreateOrLogin.this, AccountCreateLogin.class));
            }
        };

        this.dialogBuilder = new AlertDialog.Builder(this)
                .setIcon(
                        R.drawable.ic_launcher)
                .setTitle(
                        R.string.noti_title_default)
                .setMessage(
                        R.string.account_createORlogin)
                .setPositiveButton(
                        R.string.account_label_createacc,
                        this.onCreateAccount)
                .setNegativeButton(
                        R.string.account_label_login,
                        this.onLogin)
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        CreateOrLogin.this.finish();
                    }
                });

        this.dialog = null;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        this.dialog = this.dialogBuilder.show();
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // The dialog is null until the first onResume shows it.
        if (this.dialog != null)
        {
            this.dialog.dismiss();
        }
        super.onPause();
    }
}
