/*
 * Activates the application on creation and walks the user through enabling device administration
 * before the dashboard. A three-step state advanced in onResume decides what each resume does. On
 * the first resume it opens the dashboard if admin is already active; otherwise it shows a dialog
 * that cannot be cancelled, whose OK launches the admin-enable intent with request code 1.
 * onActivityResult reports whether admin was granted and opens the dashboard once that notice is
 * closed. Later resumes first advance the state and then finish, so the activity closes when the
 * user comes back from the dashboard or the admin screen.
 */
package com.drarato.mobilesec.firstrun.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.drarato.mobilesec.CMCDashboard;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.dialog.utils.DialogUtils;
import com.drarato.mobilesec.deviceadmin.controller.DeviceAdminController;
import com.drarato.mobilesec.setting.configs.AntiTheftConfigs;
import com.drarato.mobilesec.utils.PackageManagerUtils;

public class AntiTheftActivate extends Activity
{
    private static final int STATE_NEW = 0;
    private static final int STATE_DONE = 1;
    private static final int STATE_QUIT = 2;

    private int state = STATE_NEW;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        PackageManagerUtils.activateApplication(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        switch (this.state)
        {
            case STATE_NEW:
                // When admin is already active, the state jumps straight to STATE_QUIT, so
                // returning from the dashboard finishes this activity.
                if (new DeviceAdminController(this).isActive())
                {
                    startActivity(new Intent(this, CMCDashboard.class));
                    this.state = STATE_QUIT;
                }
                else
                {
                    new AlertDialog.Builder(this)
                            .setIcon(R.drawable.setting_menuicon_antitheft)
                            .setTitle(R.string.activate_antitheft)
                            .setMessage(
                                    R.string.activate_antitheft_manual)
                            .setPositiveButton(
                                    this.getString(R.string.gnr_ok),
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which)
                                        {
                                            AntiTheftActivate.this
                                                    .startActivityForResult(
                                                            new DeviceAdminController(
                                                                    AntiTheftActivate.this).enableDeviceAdmin(),
                                                            1);

                                        }
                                    }).setCancelable(false)
                            .show();
                    // Set before the user answers, so the resume that follows the admin screen
                    // only moves on to STATE_QUIT.
                    this.state = STATE_DONE;
                }
                break;
            case STATE_DONE:
                this.state = STATE_QUIT;
                break;
            case STATE_QUIT:
                finish();
                break;
        }
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data)
    {
        // Initialises the anti-theft configuration lazily if it has not been committed yet, before
        // the result is reported.
        if (!AntiTheftConfigs.commited)
        {
            AntiTheftConfigs.init(this);
        }
        if (requestCode == 1)
        {
            boolean antiTheftActivated = resultCode == RESULT_OK;
            String title = this.getString(R.string.gnr_notice);
            String sub = this
                    .getString(R.string.activate_antitheft_notice);
            String on = this.getString(R.string.gnr_on);
            String off = this.getString(R.string.gnr_off);
            // The notice string is formatted with the on or off label, depending on whether the
            // admin screen returned RESULT_OK.
            sub = String.format(sub, antiTheftActivated ? on : off);
            DialogUtils.showWarningDialog(this, title, sub,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which)
                        {
                            AntiTheftActivate.this.startActivity(new Intent(
                                    AntiTheftActivate.this,
                                    CMCDashboard.class));

                        }
                    });
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
