package com.drarato.mobilesec.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.drarato.mobilesec.CMCConfig;

import java.util.Locale;

/**
 * The app's languages are "vn" (locale "vi") and "en", stored under CMCConfig.PREF_LANG.
 */
public class LanguageUtils {

	/**
	 * Applies the language to the resources of the context and of the application, and stores it.
	 */
	public static void setLocale(Context context, String languageCode) {
		Locale locale = new Locale(CMCConfig.PREF_LANG_VN.equals(languageCode) ? "vi" : CMCConfig.PREF_LANG_EN);
		Locale.setDefault(locale);
		updateLocale(context.getResources(), locale);
		updateLocale(context.getApplicationContext().getResources(), locale);
		CMCConfig.getPrefsEditor(context).putString(CMCConfig.PREF_LANG, languageCode).commit();
	}

	/**
	 * The stored language, or the current one when none is stored yet.
	 */
	public static String getPrefLanguage(Context context) {
		return CMCConfig.getPrefs(context).getString(CMCConfig.PREF_LANG, getLanguage(context));
	}

	/**
	 * The language of the resources' current locale, as "vn" or "en".
	 */
	public static String getLanguage(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		return "vi".equals(locale.getLanguage()) ? CMCConfig.PREF_LANG_VN : CMCConfig.PREF_LANG_EN;
	}

	private static void updateLocale(Resources resources, Locale locale) {
		Configuration config = new Configuration(resources.getConfiguration());
		config.locale = locale;
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}
}
