/*
 * Builds the settings screen as a vertical stack of settings panels and routes view callbacks to
 * dialogs, background tasks, update runs and other activities. The panels are created once in
 * onCreate, then cleared and re-added by init on every resume and language change. The SIM check
 * picks whether the Vietnam or the normal anti-theft panel is shown and applied. Protection modes
 * are picked from context menus whose item ids are string resource ids. The static instance lets
 * other classes ask the live screen for a password popup, and the confirmed flag decides whether
 * device admin may be removed without one. Configs are saved only when the user presses back.
 */
package com.drarato.mobilesec.setting.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.dialog.activities.SubmitLicenceKeyDialog;
import com.drarato.mobilesec.deviceadmin.controller.DeviceAdminController;
import com.drarato.mobilesec.filtering.activities.BlacklistActivity;
import com.drarato.mobilesec.filtering.activities.SpamKeywordActivity;
import com.drarato.mobilesec.language.LanguageUtils;
import com.drarato.mobilesec.popup.PopupActivity;
import com.drarato.mobilesec.setting.configs.FilterConfigs;
import com.drarato.mobilesec.setting.configs.ProtectionConfigs;
import com.drarato.mobilesec.setting.layouts.AccountSettings;
import com.drarato.mobilesec.setting.layouts.AntiTheftGenericSettings;
import com.drarato.mobilesec.setting.layouts.AntiTheftNormalSettings;
import com.drarato.mobilesec.setting.layouts.AntiTheftVietnamSettings;
import com.drarato.mobilesec.setting.layouts.FilterSettings;
import com.drarato.mobilesec.setting.layouts.LanguageSettings;
import com.drarato.mobilesec.setting.layouts.ProtectionSettings;
import com.drarato.mobilesec.setting.layouts.UpdateSettings;
import com.drarato.mobilesec.setting.tasks.AccountRegistrationCodeRequestingTask;
import com.drarato.mobilesec.sim.features.SimFeatures;
import com.drarato.mobilesec.update.Update;
import com.drarato.mobilesec.web.utils.WebUtils;

public class Settings extends FragmentActivity {
    /**
     * Holds the live screen so the static showPasswordRequest can reach it. It is set in onCreate
     * and cleared in onDestroy only if it still points at this screen, and it is null while no
     * screen exists.
     */
    public static Settings instance;

    /**
     * While false, turning anti-theft off opens the password popup instead of removing device
     * admin.
     */
    public boolean confirmed = false;

    public static final String ANTITHEFT_SETTINGS_MODE = "ANTITHEFT_SETTINGS_SEGMENT";
    public static final int ANTITHEFT_SETTINGS_NORMAL = 0;
	public static final int ANTITHEFT_SETTINGS_PREMIUM = 1;

    private LinearLayout wrapper;
    private LanguageSettings languageSettings;
    private AccountSettings accountSettings;
	private UpdateSettings updateSettings;
    private ProtectionSettings protectionSettings;
    private FilterSettings filterSettings;

    private AntiTheftGenericSettings antitheftgenericSettings;
    private AntiTheftNormalSettings antitheftnormalSettings;
    private AntiTheftVietnamSettings antitheftvietnamSettings;

    /**
     * Colours are ARGB with full alpha: 0xffffffff is opaque white for on, and 0xff706f6f is
     * opaque grey for off.
     */
    public static void setStatus(TextView statusTextView, boolean status) {
        if(status) {
            statusTextView.setText(R.string.gnr_on);
            statusTextView.setTextColor(0xffffffff);
        } else {
            statusTextView.setText(R.string.gnr_off);
            statusTextView.setTextColor(0xff706f6f);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;
        // The locale is applied before setContentView so that strings inflated from the layout use
        // the stored language.
        LanguageUtils.setLocale(this, LanguageUtils.getLanguage(this));
        setContentView(R.layout.layout_settings);

        wrapper = (LinearLayout) findViewById(R.id.settings_layout_wrap);

        //init view
        languageSettings = new LanguageSettings(this);
        accountSettings = new AccountSettings(this);
        updateSettings = new UpdateSettings(this);
        protectionSettings = new ProtectionSettings(this);
        filterSettings = new FilterSettings(this);
        
        antitheftgenericSettings = new AntiTheftGenericSettings(this);
        antitheftvietnamSettings = new AntiTheftVietnamSettings(this);
        // The flag is true when the SIM is not Vietnamese. Both this panel and the Vietnam panel
        // are built, but init adds only one of them.
        antitheftnormalSettings = new AntiTheftNormalSettings(this, !SimFeatures.isVietnam(this));
    }


    @Override
    protected void onDestroy() {
        // A finished or recreated screen must not stay reachable: a new one sets itself in onCreate.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    /**
     * Does nothing once the user has confirmed, so the popup is not shown twice.
     */
    private void showPasswordRequestDialog(Context context) {
        if(!confirmed)
            PopupActivity.startPasswordPopup(context);
    }

    /**
     * Static entry point for callers without the activity. It silently does nothing when no
     * settings screen is alive.
     */
    public static void showPasswordRequest(Context context) {
        if (instance!=null)
            instance.showPasswordRequestDialog(context);
    }

    @Override
    protected void onResume() {
        // Rebuilding on every resume lets panels show changes made in screens opened from here,
        // such as the blacklist, keyword or password popup screens.
        init();
        super.onResume();
    }

    public void init() {
        // Required because init runs repeatedly. Without this, each call would add panels that
        // already have a parent, and Android throws IllegalStateException for that.
        wrapper.removeAllViews();

        languageSettings.init();
        wrapper.addView(languageSettings);

        accountSettings.init();
        wrapper.addView(accountSettings);

        updateSettings.init();
        wrapper.addView(updateSettings);
        
        protectionSettings.init();
        wrapper.addView(protectionSettings);

        filterSettings.init();
        wrapper.addView(filterSettings);

        antitheftgenericSettings.init();
        wrapper.addView(antitheftgenericSettings);
        
        // The SIM is checked again on each init, so a SIM change between resumes swaps the
        // anti-theft panel. The generic panel is always shown.
        if(SimFeatures.isVietnam(this)) {
            antitheftvietnamSettings.init();
            wrapper.addView(antitheftvietnamSettings);
        } else {
            antitheftnormalSettings.init();
            wrapper.addView(antitheftnormalSettings);
        }
    }

    public void onChangeLanguageClick(View view) {
        // Toggles only between "vn" and "en". Any other stored preference switches to "vn".
        if(LanguageUtils.getPrefLanguage(this).equals("vn"))
            LanguageUtils.setLocale(this, "en");
        else
            LanguageUtils.setLocale(this, "vn");
        // Re-runs each panel's init under the new locale without recreating the activity.
        this.init();
    }

    public void onSubmitLicenceKey() {
        // With no network, the licence dialog is never shown and only a toast appears.
        if (WebUtils.isNetworkConnected(this))
			new SubmitLicenceKeyDialog(this).show();
		else
			Toast.makeText(this, R.string.gnr_no_network_connection, Toast.LENGTH_LONG).show();
    }

    public void onRequestKeyClick(View view) {
        //Check network
		if (WebUtils.isNetworkConnected(this)) {
            // The registration code request runs as an async task and is started only when a
            // network is present.
            new AccountRegistrationCodeRequestingTask(this).execute();
		} else {
            Toast.makeText(this, R.string.gnr_no_network_connection, Toast.LENGTH_LONG).show();
        }
    }

    public void onSubmitClick(View view) {
        onSubmitLicenceKey();
    }

    public void onDbUpdateClick(View view) {
        // The Update object is not kept; constructing it with the visible run mode and database
        // type is all this handler does.
        new Update(this, Update.RUN_MODE_VISIBLE, Update.TYPE_UPDATE_DB);
    }

    public void onAppUpdateClick(View view) {
        new Update(this, Update.RUN_MODE_VISIBLE, Update.TYPE_UPDATE_APP);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderIcon(R.drawable.setting_menuicon_realtime);
        menu.clear();
        // The layout row and its button map to the same menu, so a long press on either shows the
        // same choices. Any other view id gets an empty menu with only the icon.
        switch (v.getId()) {
            case R.id.setting_layout_protection_file:
            case R.id.setting_button_protection_file:
                menu.setHeaderTitle(R.string.set_protection_title_file);
                // String resource ids double as item ids, so onContextItemSelected can switch on
                // the same R.string constants and pass them straight to ProtectionSettings.
                menu.add(0, R.string.set_protection_title_default, 0, R.string.set_protection_title_default);
                menu.add(0, R.string.set_protection_title_full, 0, R.string.set_protection_title_full);
                menu.add(0, R.string.set_protection_title_custom, 0, R.string.set_protection_title_custom);
                menu.add(0, R.string.set_protection_title_file_off, 0, R.string.set_protection_title_file_off);
                break;
            case R.id.setting_layout_protection_disinfection:
            case R.id.setting_button_protection_disinfection:
                menu.setHeaderTitle(R.string.set_protection_title_disinfection);
                menu.add(0, R.string.set_protection_title_delete, 0, R.string.set_protection_title_delete);
                menu.add(0, R.string.set_protection_title_quarantine, 0, R.string.set_protection_title_quarantine);
                menu.add(0, R.string.set_protection_title_disinfection_off, 0, R.string.set_protection_title_disinfection_off);
                break;
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.string.set_protection_title_default:
                protectionSettings.changeFileMonitorMode(R.string.set_protection_title_default);
                break;
            case R.string.set_protection_title_full:
                protectionSettings.changeFileMonitorMode(R.string.set_protection_title_full);
                break;
            case R.string.set_protection_title_custom:
                protectionSettings.changeFileMonitorMode(R.string.set_protection_title_custom);
                // Custom mode is recorded first, then the file picker opens so the user can choose
                // which files to monitor.
                Intent intent = new Intent(this, FileSelectingActivity.class);
                this.startActivity(intent);
                break;
            case R.string.set_protection_title_file_off:
                protectionSettings.changeFileMonitorMode(R.string.set_protection_title_file_off);
                break;
            case R.string.set_protection_title_delete:
                protectionSettings.changeAutoDisinfectionMode(R.string.set_protection_title_delete);
                break;
            case R.string.set_protection_title_quarantine:
                protectionSettings.changeAutoDisinfectionMode(R.string.set_protection_title_quarantine);
                break;
            case R.string.set_protection_title_disinfection_off:
                protectionSettings.changeAutoDisinfectionMode(R.string.set_protection_title_disinfection_off);
                break;
        }
        // The result of super is returned even when an item above was handled.
        return super.onContextItemSelected(item);
    }

    public void onBlackListClick(View view) {
        Intent intent = new Intent(this, BlacklistActivity.class);
        this.startActivity(intent);
    }

    public void onKeywordFilterClick(View view) {
        Intent intent = new Intent(this, SpamKeywordActivity.class);
        this.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the device admin activation screen
        if(requestCode==DeviceAdminController.RESULT_ENABLE)
            antitheftgenericSettings.init();
        super.onActivityResult(requestCode, resultCode, data);
    }
    

    public void onAntiTheftStateChange(View view) {
        DeviceAdminController controller = new DeviceAdminController(this);
        // An active admin is removed only after confirmation. An inactive one is sent to the
        // system activation screen, whose result comes back through onActivityResult with
        // RESULT_ENABLE.
        if (controller.isActive()) {
            if(!confirmed)
                showPasswordRequestDialog(this);
            else
                controller.removeDeviceAdmin();
        } else {
            // Launch the activity to have the user enable our admin.
            Intent intent = controller.enableDeviceAdmin();
            startActivityForResult(intent, DeviceAdminController.RESULT_ENABLE);
        }
    }

    /**
     * Settings are saved here and nowhere else in this class. The normal anti-theft panel is
     * applied only outside Vietnam, matching the panel init shows.
     */
    private void applySetting() {
        ProtectionConfigs.apply(this);
        FilterConfigs.commit(this);
        if (!SimFeatures.isVietnam(this))
            antitheftnormalSettings.apply();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity before the settings are applied. Leaving the
        // screen any other way, such as by Home, skips applySetting.
        super.onBackPressed();
        applySetting();
    }
}
