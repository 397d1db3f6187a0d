/*
 * Switches this activity's locale to the preferred language whenever it differs from the current
 * one, before subclasses build their views.
 */
package com.drarato.mobilesec.language;

import android.app.Activity;
import android.os.Bundle;

public class I18nActivity extends Activity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String languageCode = LanguageUtils.getPrefLanguage(this);
        if (!LanguageUtils.getLanguage(this).equals(languageCode)) {
            LanguageUtils.setLocale(this, languageCode);
        }
    }
}
