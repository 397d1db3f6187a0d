/*
 * Shows the language section title and a label naming the current language, chosen from the stored
 * PREF_LANG preference.
 */
package com.drarato.mobilesec.setting.layouts;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.R;

public class LanguageSettings extends LinearLayout{
	Context context;
	LayoutInflater inflater;
	View view;
	TextView title;
	TextView toggle;

	public LanguageSettings(Context context) {
		super(context);
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(
				R.layout.layout_linear_setting_language,
				LanguageSettings.this);
		title = (TextView) view
				.findViewById(R.id.setting_layout_language_title);
		toggle = (TextView) view
				.findViewById(R.id.setting_languageview);
	}

	public void init() {
		title.setText(R.string.set_menu_header_language);
		SharedPreferences prefs = CMCConfig.getPrefs(context);
		String stored = prefs.getString("PREF_LANG", "");
		// The compare ignores case, so "VN" also selects Vietnamese; a missing key falls back to
		// "", and that or any other value shows English with the UK flag, drawn in the right-hand
		// drawable slot.
		if (stored.equalsIgnoreCase("vn")) {
			toggle.setText("Tiếng Việt");
			toggle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.vietnam_flag, 0);
		} else {
			toggle.setText("English");
			toggle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.unitedkingdom_flag, 0);
		}
	}
}
