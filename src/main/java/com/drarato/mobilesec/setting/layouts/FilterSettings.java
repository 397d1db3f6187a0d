/*
 * Builds the call and message filter settings panel: a master toggle, blacklist, keyword and smart
 * filter checkboxes, and a smart-level row that cycles through 1, 2 and 3. Each control writes its
 * state through FilterConfigs.changeConfig under a string key. After the master toggle or the
 * smart checkbox changes, the code reads FilterConfigs flags back to enable or disable the rows
 * that depend on them through ViewUtils.change. The constructor wires all listeners, and init then
 * pushes the stored state into the views. Exceptions from config writes are printed and otherwise
 * ignored.
 */
package com.drarato.mobilesec.setting.layouts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.setting.configs.FilterConfigs;
import com.drarato.mobilesec.setting.utils.ViewUtils;

public class FilterSettings extends LinearLayout {

	private LayoutInflater inflater;
	private View view;
	public static FilterSettings instance;

	private TextView title;
	private ToggleButton toggle;
	private LinearLayout blacklistLayout;
	private TextView mainBlacklist;
	private TextView subBlacklist;
	private CheckBox blacklistCb;
	private LinearLayout keywordfilterLayout;
	private TextView mainKeywordFilter;
	private TextView subKeywordFilter;
	private CheckBox keywordfilterCb;
	private LinearLayout smartfilterLayout;
	private TextView mainSmartFilter;
	private TextView subSmartFilter;
	private CheckBox smartfilterCb;
	private LinearLayout smartfilterlevelLayout;
	private TextView mainSmartFilterLevel;
	private TextView subSmartFilterLevel;
	private Button smartfilterlevelButton;

	/**
	 * Static, so every instance shares it; it is reloaded from FilterConfigs.smartLevel whenever
	 * the level row is initialised and advanced by clicks in between.
	 */
	public static int smartFilterLevel; // 1, 2, 3

	public FilterSettings(Context context) {
		super(context);
		instance = this;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.layout_linear_setting_filter,
				FilterSettings.this);
		title = (TextView) view.findViewById(R.id.setting_layout_filter_title);
		toggle = (ToggleButton) view.findViewById(R.id.setting_button_filter);
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				try {
					FilterConfigs.changeConfig("ST_FILTER_STATE", isChecked);
					// The rows are rebuilt from FilterConfigs.enable rather than from isChecked,
					// so they follow whatever changeConfig stored.
					initBlackList(FilterConfigs.enable);
					initKeywordFilter(FilterConfigs.enable);
					initSmartFilter(FilterConfigs.enable);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		blacklistLayout = (LinearLayout) view
				.findViewById(R.id.setting_layout_filter_blacklist);
		mainBlacklist = (TextView) view
				.findViewById(R.id.setting_info_main_filter_blacklist);
		subBlacklist = (TextView) view
				.findViewById(R.id.setting_info_sub_filter_blacklist);
		blacklistCb = (CheckBox) view
				.findViewById(R.id.setting_button_filter_blacklist);
		// initBlackList calls setChecked, which fires this listener when the state changes, so
		// turning the master toggle off writes false here; turning it back on then leaves the box
		// unchecked because the stored flag is now false.
		blacklistCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				try {
					FilterConfigs.changeConfig("ST_FILTER_NUMER", isChecked);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		keywordfilterLayout = (LinearLayout) view
				.findViewById(R.id.setting_layout_filter_keyword);
		mainKeywordFilter = (TextView) view
				.findViewById(R.id.setting_info_main_filter_keyword);
		subKeywordFilter = (TextView) view
				.findViewById(R.id.setting_info_sub_filter_keyword);
		keywordfilterCb = (CheckBox) view
				.findViewById(R.id.setting_button_filter_keyword);
		keywordfilterCb
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						try {
							FilterConfigs.changeConfig("ST_FILTER_KEYWORD",
									isChecked);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		smartfilterLayout = (LinearLayout) view
				.findViewById(R.id.setting_layout_filter_smart);
		// Only the smart row forwards taps to its checkbox; toggle() fires the checkbox listener
		// below, which saves the change and redraws the level row.
		smartfilterLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				smartfilterCb.toggle();

			}
		});
		mainSmartFilter = (TextView) view
				.findViewById(R.id.setting_info_main_filter_smart);
		subSmartFilter = (TextView) view
				.findViewById(R.id.setting_info_sub_filter_smart);
		smartfilterCb = (CheckBox) view
				.findViewById(R.id.setting_button_filter_smart);
		smartfilterCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				try {
					FilterConfigs.changeConfig("ST_FILTER_SMART", isChecked);
					// Passes only the smart flag, not the master flag; this listener runs only
					// while the checkbox can change, so both are normally true together.
					initSmartFilterLevel(FilterConfigs.smartFiter);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Any level of 3 or above wraps to 1, and lower values go up by one, so 3 becomes 1 and an
		// unset 0 becomes 1.
		onChangeLevel = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (smartFilterLevel == 3 || smartFilterLevel > 3)
					smartFilterLevel = 1;
				else
					smartFilterLevel++;
				smartfilterlevelButton.setText("" + smartFilterLevel);

				// set to config
				try {
					FilterConfigs.changeConfig("ST_FILTER_LEVEL",
							smartFilterLevel);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		smartfilterlevelLayout = (LinearLayout) view
				.findViewById(R.id.setting_layout_filter_smartlevel);
		// The row and its button share one listener, so tapping either advances the level once.
		smartfilterlevelLayout.setOnClickListener(onChangeLevel);
		mainSmartFilterLevel = (TextView) view
				.findViewById(R.id.setting_info_main_filter_smartlevel);
		subSmartFilterLevel = (TextView) view
				.findViewById(R.id.setting_info_sub_filter_smartlevel);
		smartfilterlevelButton = (Button) view
				.findViewById(R.id.setting_button_filter_smartlevel);
		smartfilterlevelButton.setOnClickListener(onChangeLevel);

		// Runs once per construction, after every listener is attached.
		FilterConfigs.init(context);
	}

	/**
	 * Assigned in the constructor before both setOnClickListener calls that use it.
	 */
	private OnClickListener onChangeLevel;

	public void init() {
		title.setText(R.string.set_menu_header_filter);
		// setChecked fires the toggle listener only if the state differs, which writes
		// ST_FILTER_STATE and runs the three row initialisers a second time.
		toggle.setChecked(FilterConfigs.enable);
		initBlackList(FilterConfigs.enable);
		initKeywordFilter(FilterConfigs.enable);
		initSmartFilter(FilterConfigs.enable);
	}

	private void initBlackList(boolean isEnabled) {
		// Checked only when the panel is enabled and the stored flag is on; for example, enable
		// false with numberFilter true gives an unchecked box.
		blacklistCb.setChecked(isEnabled && FilterConfigs.numberFilter);
		mainBlacklist.setText(R.string.set_filter_title_blacklist);
		subBlacklist.setText(R.string.set_filter_sub_blacklist);
		// Unlike the keyword and smart rows, which pass null here, this row passes its checkbox to
		// ViewUtils.change.
		ViewUtils.change(isEnabled, blacklistLayout, blacklistCb, mainBlacklist,
				subBlacklist);
	}

	private void initKeywordFilter(boolean isEnabled) {
		keywordfilterCb.setChecked(isEnabled && FilterConfigs.keywordFilter);

		mainKeywordFilter.setText(R.string.set_filter_title_keyword);
		subKeywordFilter.setText(R.string.set_filter_sub_keyword);
		ViewUtils.change(isEnabled, keywordfilterLayout, null,
				mainKeywordFilter, subKeywordFilter);
	}

	private void initSmartFilter(boolean isEnabled) {
		smartfilterCb.setChecked(isEnabled && FilterConfigs.smartFiter);

		mainSmartFilter.setText(R.string.set_filter_title_smart);
		subSmartFilter.setText(R.string.set_filter_sub_smart);

		ViewUtils.change(isEnabled, smartfilterLayout, null, mainSmartFilter,
				subSmartFilter);

		// The level row is active only when both flags hold; enable true with smartFiter false
		// leaves it disabled.
		initSmartFilterLevel(isEnabled && FilterConfigs.smartFiter);
	}

	private void initSmartFilterLevel(boolean isEnabled) {
		// Reloading from config here discards any level held only in memory.
		smartFilterLevel = FilterConfigs.smartLevel;
		smartfilterlevelButton.setText("" + smartFilterLevel);
		mainSmartFilterLevel.setText(R.string.set_filter_title_smartlevel);
		subSmartFilterLevel.setText(R.string.set_filter_sub_smartlevel);

		ViewUtils.change(isEnabled, smartfilterlevelLayout,
				smartfilterlevelButton, mainSmartFilterLevel,
				subSmartFilterLevel);
	}
}
