/*
 * Lets the user pick Vietnamese or English. Either choice sets the locale, records EULAConfirm as
 * the launcher class, opens it and finishes; back finishes without a choice.
 */
package com.drarato.mobilesec.firstrun.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.language.LanguageUtils;

public class LanguageChoose extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        this.setContentView(R.layout.layout_language);
        super.onCreate(savedInstanceState);
    }

    public void onTiengVietClick(View view)
    {
        LanguageUtils.setLocale(this, "vn");
        this.nextActivity();
    }

    public void onEnglishClick(View view)
    {
        LanguageUtils.setLocale(this, "en");
        this.nextActivity();
    }

    /**
     * Shared by both language buttons, so both paths record and open the same next screen after
     * the locale is set.
     */
    private void nextActivity()
    {
        CMCConfig.setLauncherClass(this, EULAConfirm.class);
        this.startActivity(new Intent(this, EULAConfirm.class));
        this.finish();
    }

    @Override
    public void onBackPressed()
    {
        this.finish();
    }
}
