/*
 * Shows one of two anti-theft settings panels, normal or premium, picked by an intent extra, and
 * saves its changes when the user presses back. onCreate builds both panels once; each onResume
 * re-initialises the chosen panel and attaches it, and onBackPressed calls that panel's apply
 * before closing.
 */
package com.drarato.mobilesec.setting.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.LinearLayout;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.language.LanguageUtils;
import com.drarato.mobilesec.setting.layouts.AntiTheftNormalSettings;
import com.drarato.mobilesec.setting.layouts.AntiTheftPremiumSettings;

public class AntiTheftSettings extends FragmentActivity {

    public static AntiTheftSettings instance = null;
    private int mode;

    private LinearLayout wrapper;
    private AntiTheftNormalSettings antitheftNormalSettings;
    private AntiTheftPremiumSettings antitheftPremiumSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Defaults to -1 when the extra is absent; a value matching neither panel constant makes
        // init finish the activity on the first resume.
        mode = getIntent().getIntExtra("ANTITHEFT_SETTINGS_SEGMENT", -1);
        LanguageUtils.setLocale(this, LanguageUtils.getLanguage(this));
        setContentView(R.layout.layout_settings_antitheft);

        wrapper = (LinearLayout) findViewById(R.id.settings_layout_antitheft_wrap);

        antitheftPremiumSettings = new AntiTheftPremiumSettings(this);
        antitheftNormalSettings = new AntiTheftNormalSettings(this, false);
    }

    @Override
    protected void onResume() {
        init();

        super.onResume();
    }

    public void init() {
        // Emptying the wrapper first matters because init runs on every resume; adding a panel
        // that still has this parent would be rejected by Android.
        wrapper.removeAllViews();
        switch (mode) {
            case Settings.ANTITHEFT_SETTINGS_NORMAL:
                antitheftNormalSettings.init();
                wrapper.addView(antitheftNormalSettings);
                break;
            case Settings.ANTITHEFT_SETTINGS_PREMIUM:
                antitheftPremiumSettings.init();
                wrapper.addView(antitheftPremiumSettings);
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Only the panel being shown is applied; with an unknown mode nothing is saved before
        // closing.
        switch (mode) {
            case Settings.ANTITHEFT_SETTINGS_NORMAL:
                antitheftNormalSettings.apply();
                break;
            case Settings.ANTITHEFT_SETTINGS_PREMIUM:
                antitheftPremiumSettings.apply();
                break;
        }
        super.onBackPressed();
    }
}
