/*
 * Builds the anti-theft settings panel as a LinearLayout that inflates one layout and hands it to
 * two inner helpers, one for the normal-services section and one for the premium-services section.
 * The constructor finds every view and records the panel in the static instance field. init then
 * fills captions and status labels from the static flags in AntiTheftConfigs, and can be called
 * again to redraw them after those flags change. Tapping a section's button or its layout starts
 * the AntiTheftSettings activity with an extra naming that section. Both helpers use the context
 * and view held by the outer class.
 */
package com.drarato.mobilesec.setting.layouts;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.setting.activities.AntiTheftSettings;
import com.drarato.mobilesec.setting.activities.Settings;
import com.drarato.mobilesec.setting.configs.AntiTheftConfigs;

public class AntiTheftVietnamSettings extends LinearLayout {

	private Context context;
	private LayoutInflater inflater;
	private NormalServices normal;
	private PremiumServices premium;
	/**
	 * Overwritten by every constructor call, so it refers to the most recently built panel and
	 * keeps that panel reachable from static code.
	 */
	public static AntiTheftVietnamSettings instance;

	public AntiTheftVietnamSettings(Context context) {
		super(context);
		this.context = context;
		instance = this;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With this panel as the root, inflate attaches the layout's views as its children and
		// returns the panel itself, so the lookups in the helpers search the inflated content.
		view = inflater.inflate(
				R.layout.layout_linear_setting_antitheft_vietnam, this);
		// The helpers must be built after view is assigned, because their constructors look up all
		// their views through it.
		normal = new NormalServices(view);
		premium = new PremiumServices(view);
	}

	/**
	 * Neither helper fills any text in its constructor, so the panel shows only what the layout
	 * file supplies until this is called.
	 */
	public void init() {
		normal.init();
		premium.init();
	}

	/**
	 * Holds the root returned by inflate, which is this panel, and is read only by the
	 * constructor.
	 */
	private View view;

	/**
	 * Holds the normal-services row: a caption, an off label, and a block with one caption and one
	 * status label for each of eight features.
	 */
	private class NormalServices {
		private Button btnNormalServices;
		private LinearLayout layoutNormalServices;
		private TextView mainNormalServices;
		private TextView subNormalServicesOff;

		private LinearLayout layoutNormalServicesSubInfo;
		private TextView subNormalWebRemoteControl;
		private TextView subNormalLock;
		private TextView subNormalAlarm;
		private TextView subNormalTrack;
		private TextView subNormalAutoBackup;
		private TextView subNormalBackup;
		private TextView subNormalClear;
		private TextView subNormalRestore;

		private TextView sttNormalWebRemoteControl;
		private TextView sttNormalLock;
		private TextView sttNormalAlarm;
		private TextView sttNormalTrack;
		private TextView sttNormalAutoBackup;
		private TextView sttNormalBackup;
		private TextView sttNormalClear;
		private TextView sttNormalRestore;

		public NormalServices(View view) {
			btnNormalServices = (Button) view
					.findViewById(R.id.setting_button_antitheft_normalservices);
			// The button and the whole row share one listener, so tapping either opens the same
			// screen.
			btnNormalServices.setOnClickListener(onOpenNormalServicesSettings);
			layoutNormalServices = (LinearLayout) view
					.findViewById(R.id.setting_layout_antitheft_service_normal);
			layoutNormalServices
					.setOnClickListener(onOpenNormalServicesSettings);
			mainNormalServices = (TextView) view
					.findViewById(R.id.setting_info_main_antitheft_normalservices);
			subNormalServicesOff = (TextView) view
					.findViewById(R.id.setting_info_sub_antitheft_normalservices_off);
			layoutNormalServicesSubInfo = (LinearLayout) view
					.findViewById(R.id.setting_info_sub_antitheft_normalservices);
			subNormalWebRemoteControl = (TextView) view
					.findViewById(R.id.setting_info_sub_antitheft_normalservices_webremotecontrol);
			subNormalLock = (TextView) view
					.findViewById(R.id.setting_info_sub_antitheft_normalservices_lock);
			subNormalAlarm = (TextView) view
					.findViewById(R.id.setting_info_sub_antitheft_normalservices_alarm);
			subNormalTrack = (TextView) view
					.findViewById(R.id.setting_info_sub_antitheft_normalservices_track);
			subNormalAutoBackup = (TextView) view
					.findViewById(R.id.setting_info_sub_antitheft_normalservices_autobackup);
			subNormalBackup = (TextView) view
					.findViewById(R.id.setting_info_sub_antitheft_normalservices_backup);
			subNormalClear = (TextView) view
					.findViewById(R.id.setting_info_sub_antitheft_normalservices_clear);
			subNormalRestore = (TextView) view
					.findViewById(R.id.setting_info_sub_antitheft_normalservices_restore);
			sttNormalWebRemoteControl = (TextView) view
					.findViewById(R.id.setting_info_stt_antitheft_normalservices_webremotecontrol);
			sttNormalLock = (TextView) view
					.findViewById(R.id.setting_info_stt_antitheft_normalservices_lock);
			sttNormalAlarm = (TextView) view
					.findViewById(R.id.setting_info_stt_antitheft_normalservices_alarm);
			sttNormalTrack = (TextView) view
					.findViewById(R.id.setting_info_stt_antitheft_normalservices_track);
			sttNormalAutoBackup = (TextView) view
					.findViewById(R.id.setting_info_stt_antitheft_normalservices_autobackup);
			sttNormalBackup = (TextView) view
					.findViewById(R.id.setting_info_stt_antitheft_normalservices_backup);
			sttNormalClear = (TextView) view
					.findViewById(R.id.setting_info_stt_antitheft_normalservices_clear);
			sttNormalRestore = (TextView) view
					.findViewById(R.id.setting_info_stt_antitheft_normalservices_restore);
		}

		/**
		 * When AntiTheftConfigs.enable is false, only the title and the off label get text; the
		 * captions and statuses keep their previous values, just hidden.
		 */
		public void init() {
			mainNormalServices.setText(R.string.set_antitheft_title_normalservices);
			if (AntiTheftConfigs.enable) {
				subNormalWebRemoteControl.setText(R.string.set_antitheft_title_webremotecontrol);
				subNormalLock.setText(R.string.set_antitheft_title_lock);
				subNormalAlarm.setText(R.string.set_antitheft_title_alarm);
				// The track row's caption uses the report string, while its status still comes
				// from AntiTheftConfigs.track.
				subNormalTrack.setText(R.string.set_antitheft_title_report);
				subNormalAutoBackup.setText(R.string.set_antitheft_title_autobackup);
				subNormalBackup.setText(R.string.set_antitheft_title_backup);
				subNormalClear.setText(R.string.set_antitheft_title_clear);
				subNormalRestore.setText(R.string.set_antitheft_title_restore);

				Settings.setStatus(sttNormalWebRemoteControl,
						AntiTheftConfigs.web);
				Settings.setStatus(sttNormalLock, AntiTheftConfigs.lock);
				Settings.setStatus(sttNormalAlarm, AntiTheftConfigs.alarm);
				Settings.setStatus(sttNormalTrack, AntiTheftConfigs.track);
				Settings.setStatus(sttNormalAutoBackup,
						AntiTheftConfigs.autoBackup);
				Settings.setStatus(sttNormalBackup, AntiTheftConfigs.backup);
				Settings.setStatus(sttNormalClear, AntiTheftConfigs.clear);
				Settings.setStatus(sttNormalRestore, AntiTheftConfigs.restore);

				// Exactly one of the off label and the feature block is visible at any time; the
				// else branch swaps them.
				subNormalServicesOff.setVisibility(GONE);
				layoutNormalServicesSubInfo.setVisibility(VISIBLE);
				layoutNormalServices.setClickable(true);
			} else {
				subNormalServicesOff.setVisibility(VISIBLE);
				layoutNormalServicesSubInfo.setVisibility(GONE);
				// Only the row's layout stops taking clicks; btnNormalServices keeps its listener
				// and still opens the settings screen.
				layoutNormalServices.setClickable(false);
				subNormalServicesOff.setText(R.string.gnr_off);
			}
		}

		private OnClickListener onOpenNormalServicesSettings = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AntiTheftSettings.class);
				// The premium listener uses the same key and differs only in the value, which
				// selects the normal segment here.
				intent.putExtra("ANTITHEFT_SETTINGS_SEGMENT", Settings.ANTITHEFT_SETTINGS_NORMAL);
				context.startActivity(intent);
			}
		};
	}

	/**
	 * Holds the premium-services row with five features, following the same pattern as the normal
	 * row, except that visibility follows AntiTheftConfigs.premium while clickability follows
	 * AntiTheftConfigs.enable.
	 */
	private class PremiumServices {
		private Button btnPremiumServices;
		private LinearLayout layoutPremiumServices;
		private TextView mainPremiumServices;
		private TextView subPremiumServicesOff;

		private LinearLayout layoutPremiumServicesSubInfo;
		private TextView subPremiumSim;
		private TextView subPremiumLock;
		private TextView subPremiumAlarm;
		private TextView subPremiumTrack;
		private TextView subPremiumClear;

		private TextView sttPremiumSim;
		private TextView sttPremiumLock;
		private TextView sttPremiumAlarm;
		private TextView sttPremiumTrack;
		private TextView sttPremiumClear;

		public PremiumServices(View view) {
			btnPremiumServices = (Button) view
					.findViewById(R.id.setting_button_antitheft_premiumservices);
			btnPremiumServices.setOnClickListener(onOpenPremiumServicesSettings);
			layoutPremiumServices = (LinearLayout) view
					.findViewById(R.id.setting_layout_antitheft_service_premium);
			layoutPremiumServices
					.setOnClickListener(onOpenPremiumServicesSettings);
			mainPremiumServices = (TextView) view
					.findViewById(R.id.setting_info_main_antitheft_premiumservices);
			subPremiumServicesOff = (TextView) view
					.findViewById(R.id.setting_info_sub_antitheft_premiumservices_off);
			layoutPremiumServicesSubInfo = (LinearLayout) view
					.findViewById(R.id.setting_info_sub_antitheft_premiumservices);
			subPremiumSim = (TextView) view
					.findViewById(R.id.setting_info_sub_antitheft_premiumservices_simonitor);
			subPremiumLock = (TextView) view
					.findViewById(R.id.setting_info_sub_antitheft_premiumservices_lock);
			subPremiumAlarm = (TextView) view
					.findViewById(R.id.setting_info_sub_antitheft_premiumservices_alarm);
			subPremiumTrack = (TextView) view
					.findViewById(R.id.setting_info_sub_antitheft_premiumservices_track);
			subPremiumClear = (TextView) view
					.findViewById(R.id.setting_info_sub_antitheft_premiumservices_clear);
			sttPremiumSim = (TextView) view
					.findViewById(R.id.setting_info_stt_antitheft_premiumservices_simonitor);
			sttPremiumLock = (TextView) view
					.findViewById(R.id.setting_info_stt_antitheft_premiumservices_lock);
			sttPremiumAlarm = (TextView) view
					.findViewById(R.id.setting_info_stt_antitheft_premiumservices_alarm);
			sttPremiumTrack = (TextView) view
					.findViewById(R.id.setting_info_stt_antitheft_premiumservices_track);
			sttPremiumClear = (TextView) view
					.findViewById(R.id.setting_info_stt_antitheft_premiumservices_clear);
		}

		public void init() {
			mainPremiumServices.setText(R.string.set_antitheft_title_premiumservices);
			if (AntiTheftConfigs.premium) {
				subPremiumSim.setText(R.string.set_antitheft_title_simonitor);
				subPremiumLock.setText(R.string.set_antitheft_title_lock);
				subPremiumAlarm.setText(R.string.set_antitheft_title_alarm);
				subPremiumTrack.setText(R.string.set_antitheft_title_report);
				subPremiumClear.setText(R.string.set_antitheft_title_clear);

				// The SIM row's status is the premium flag itself, and this branch runs only when
				// that flag is true, so it always receives true here.
				Settings.setStatus(sttPremiumSim, AntiTheftConfigs.premium);
				Settings.setStatus(sttPremiumLock, AntiTheftConfigs.premiumLock);
				Settings.setStatus(sttPremiumAlarm,
						AntiTheftConfigs.premiumAlarm);
				Settings.setStatus(sttPremiumTrack,
						AntiTheftConfigs.premiumTrack);
				Settings.setStatus(sttPremiumClear,
						AntiTheftConfigs.premiumClear);

				subPremiumServicesOff.setVisibility(GONE);
				layoutPremiumServicesSubInfo.setVisibility(VISIBLE);
			} else {
				subPremiumServicesOff.setVisibility(VISIBLE);
				layoutPremiumServicesSubInfo.setVisibility(GONE);
				subPremiumServicesOff.setText(R.string.gnr_off);
			}

			// Because clickability depends on enable and not on premium, a panel with enable true
			// and premium false shows the off label yet still opens the premium screen when its
			// row is tapped.
			if (AntiTheftConfigs.enable)
				layoutPremiumServices.setClickable(true);
			else
				layoutPremiumServices.setClickable(false);
		}

		private OnClickListener onOpenPremiumServicesSettings = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AntiTheftSettings.class);
				// Same extra key as the normal listener, with the premium segment value.
				intent.putExtra("ANTITHEFT_SETTINGS_SEGMENT", Settings.ANTITHEFT_SETTINGS_PREMIUM);
				context.startActivity(intent);
			}
		};
	}

}
