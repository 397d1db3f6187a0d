/*
 * Shows a dialog for two SIM-monitor options, locking and reporting to a backup number, with
 * starting values read from AntiTheftConfigs. Each checkbox listener keeps a mirror field
 * (lockState, reportState) in step with its box. When a Settings instance exists and is not
 * confirmed, a listener refuses to uncheck its box and asks for the password instead. Tapping a
 * row toggles its checkbox, so row taps pass through the same gate. Apply checks the number only
 * when reporting is on, writes the number, lock and report values through AntiTheftConfigs,
 * refreshes an open AntiTheftPremiumSettings and closes; Discard just closes.
 */
package com.drarato.mobilesec.customview.dialog.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.setting.activities.Settings;
import com.drarato.mobilesec.setting.configs.AntiTheftConfigs;
import com.drarato.mobilesec.setting.layouts.AntiTheftPremiumSettings;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class SimMonitorSettingsDialog extends Dialog implements View.OnClickListener {

    private CheckBox cbReport;
    private Button btnDiscard, btnApply;
    private EditText edNumber;
    /**
     * Last loaded or saved backup number. It is put back into the field whenever reporting is
     * switched on, so an unsaved edit is lost if reporting is turned off and on again.
     */
    private String backupNumber;
    private CheckBox cbLock;
    private LinearLayout layoutReport;
    private LinearLayout layoutLock;
    /**
     * reportState and lockState mirror the two checkboxes and are the values Apply saves.
     */
    private boolean reportState;
    private boolean lockState;
    private Context context;

    public SimMonitorSettingsDialog(Context context, SharedPreferences sharePrefs) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_dialog_simonitor);

        layoutLock = (LinearLayout) findViewById(R.id.dialog_layout_simonitor_lock);
        layoutLock.setOnClickListener(this);

        cbLock = (CheckBox) findViewById(R.id.dialog_button_simonitor_lock);
        cbLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking is always allowed; unchecking is allowed only when no Settings instance
                // exists or that instance is confirmed.
                if (Settings.instance == null || Settings.instance.confirmed || isChecked) {
                    lockState = isChecked;
                }
                else {
                    // toggle() puts the box back without running this listener again, so
                    // lockState keeps its value.
                    buttonView.toggle();
                    Settings.showPasswordRequest(context);
                }
            }
        });
        lockState = AntiTheftConfigs.premiumSIMLock;

        layoutReport = (LinearLayout) findViewById(R.id.dialog_layout_simonitor_report);
        layoutReport.setOnClickListener(this);

        cbReport = (CheckBox) findViewById(R.id.dialog_button_simonitor_report);
        cbReport.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (Settings.instance == null || Settings.instance.confirmed || isChecked) {
                    reportState = isChecked;
                    // Turning reporting off disables and empties the number field; turning it on
                    // enables the field and restores backupNumber.
                    edNumber.setEnabled(isChecked);
                    edNumber.setText(isChecked ? backupNumber : "");
                }
                else {
                    // toggle() re-checks the box, which runs this listener again with isChecked
                    // true. That pass succeeds, so reportState stays true and the field is filled
                    // with backupNumber again.
                    buttonView.toggle();
                    Settings.showPasswordRequest(context);
                }
            }
        });
        backupNumber = AntiTheftConfigs.backupNumber;
        reportState = AntiTheftConfigs.premiumSIMReport;

        // Must be found before setChecked below: if that call changes the box, the report listener
        // runs and reads edNumber and backupNumber.
        edNumber = (EditText) findViewById(R.id.dialog_input_backupnumber);

        btnDiscard = (Button) findViewById(R.id.dialog_button_simonitor_discard);
        btnDiscard.setOnClickListener(this);

        btnApply = (Button) findViewById(R.id.dialog_button_simonitor_apply);
        btnApply.setOnClickListener(this);

        // setChecked runs a listener only when it changes the box, so the field text is also set
        // directly below for the case where the state stays the same.
        cbReport.setChecked(reportState);
        cbLock.setChecked(lockState);
        edNumber.setText(reportState ? backupNumber : "");
    }
    
    public void onClick(View view) {
        // These are separate ifs, but a view matches at most one of them.
        if (view.equals(layoutLock)) {
            cbLock.toggle();
        }
        if (view.equals(layoutReport)) {
            cbReport.toggle();
        }
        if (view.equals(btnDiscard)) {
            dismiss();
        }
        if (view.equals(btnApply)) {
            // Check number: reporting needs one, and an invalid one keeps the dialog open with
            // nothing saved
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // When reporting is off, the number is neither checked nor saved, and the stored
            // backup number stays as it was.
            if (reportState) try {
                // The field holds the number without a country code. "+84" is put in front so
                // parse needs no default region: entering 912345678 parses as +84 912345678. The
                // saved value keeps the form typed, without the prefix.
                Phonenumber.PhoneNumber phone = phoneUtil.parse("+84" + edNumber.getEditableText().toString(), null);
                if (!phoneUtil.isValidNumber(phone)) {
                    Toast.makeText(getContext(), R.string.gnr_invalid_number, Toast.LENGTH_LONG).show();
                    // Returning here leaves the dialog open and saves nothing, not even the lock
                    // setting.
                    return;
                }
                else {
                    backupNumber = edNumber.getEditableText().toString();
                    try {
                        // A failed save is only printed; the lock and report values are still
                        // written and the dialog still closes.
                        AntiTheftConfigs.changeConfig("ST_ANTITHEFT_PREMIUM_BACKUPNUMBER", backupNumber);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (NumberParseException e) {
                Toast.makeText(getContext(), R.string.gnr_invalid_number, Toast.LENGTH_LONG).show();
                return;
            }
            
            // Save lock and report settings
            try {
                // A failure here is only printed, and the dialog still closes.
                AntiTheftConfigs.changeConfig(this.getContext(), "ST_ANTITHEFT_PREMIUM_SIMLOCK", lockState);
                AntiTheftConfigs.changeConfig(this.getContext(), "ST_ANTITHEFT_PREMIUM_SIMREPORT", reportState);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            
            // Rebuilds the premium settings screen, if one exists, so it shows the new values.
            if (AntiTheftPremiumSettings.instance != null) {
                AntiTheftPremiumSettings.instance.init();
            }
            
            dismiss();
        }

    }

}
