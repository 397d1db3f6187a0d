/*
 * Builds the panel for the premium anti-theft settings and keeps its rows in step with the static
 * flags in AntiTheftConfigs. The constructor inflates the layout into this view, looks up every
 * row and wires the toggle, the checkboxes and the SIM monitor controls. init reads the flags and
 * redraws each row through the shared activate helper, and every user change stores its key
 * through AntiTheftConfigs.changeConfig and then calls init again. apply stops the tracking and
 * clearing services that are now off and commits the premium keys, so init must run after the
 * constructor and before the panel is shown.
 */
package com.drarato.mobilesec.setting.layouts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.dialog.activities.SimMonitorSettingsDialog;
import com.drarato.mobilesec.setting.activities.Settings;
import com.drarato.mobilesec.setting.configs.AntiTheftConfigs;
import com.drarato.mobilesec.setting.configs.FilterConfigs;
import com.drarato.mobilesec.tracking.ReportLocation;
import com.drarato.mobilesec.userdata.clearing.services.ClearData;

/**
 * Premium services panel model
 */
public class AntiTheftPremiumSettings extends LinearLayout {	
	/**
	 * Inflating with this as parent returns this, so view is the panel itself.
	 */
	private View view;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Set by each constructor call, so it holds the panel created last.
	 */
	public static AntiTheftPremiumSettings instance;
	
	private TextView title;
	private ToggleButton toggle;
	
	private TextView mainLock;
	private TextView subLock;
	private TextView sttLock;

	private TextView mainAlarm;
	private TextView subAlarm;
	private TextView sttAlarm;
	
	private LinearLayout layoutTrack;
	private TextView mainTrack;
	private TextView subTrack;
	private TextView sttTrack;
	private CheckBox cbTrack;
	
	private LinearLayout layoutClear;
	private TextView mainClear;
	private TextView subClear;
	private TextView sttClear;
	private CheckBox cbClear;
	
	private SimMonitor simMonitor;
	
	public AntiTheftPremiumSettings(Context context) {
		super(context);
		this.context = context;
		AntiTheftPremiumSettings.instance = this;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.view = this.inflater.inflate(R.layout.layout_linear_setting_antitheft_premium, this);
		
		this.title = (TextView)this.view.findViewById(R.id.setting_layout_antitheft_title_premium);
		this.toggle = (ToggleButton)this.view.findViewById(R.id.setting_button_antitheft_premium);
		this.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				
				// Switching on needs no password. Switching off while Settings is unconfirmed puts
				// the button back and asks for the password. That toggle() does not call this
				// listener again, so nothing is stored.
				if(Settings.instance != null && !Settings.instance.confirmed && checked != true) {
					buttonView.toggle();
					Settings.showPasswordRequest(context);
				} else {				
					try {
						AntiTheftConfigs.changeConfig(context, "ST_ANTITHEFT_PREMIUM", checked);
						init();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		this.mainLock = (TextView)this.view.findViewById(R.id.setting_info_main_antitheft_lock);
		this.subLock = (TextView)this.view.findViewById(R.id.setting_info_sub_antitheft_lock);
		this.sttLock = (TextView)this.view.findViewById(R.id.setting_info_stt_antitheft_lock_off);
		
		this.mainAlarm = (TextView)this.view.findViewById(R.id.setting_info_main_antitheft_alert);
		this.subAlarm = (TextView)this.view.findViewById(R.id.setting_info_sub_antitheft_alert);
		this.sttAlarm = (TextView) this.view.findViewById(R.id.setting_info_stt_antitheft_alert_off);
		
		this.layoutTrack = (LinearLayout) this.view.findViewById(R.id.setting_layout_antitheft_report);
		this.layoutTrack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cbTrack.toggle();
			}			
		});
		this.mainTrack = (TextView)this.view.findViewById(R.id.setting_info_main_antitheft_report);
		this.subTrack = (TextView)this.view.findViewById(R.id.setting_info_sub_antitheft_report);
		this.sttTrack = (TextView)this.view.findViewById(R.id.setting_info_stt_antitheft_report_off);
		this.cbTrack = (CheckBox)this.view.findViewById(R.id.setting_button_antitheft_report);
		// Uses the same password guard as the premium toggle, but stores the tracking key.
		this.cbTrack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				if(Settings.instance != null && !Settings.instance.confirmed && checked != true) {
					buttonView.toggle();
					Settings.showPasswordRequest(context);
				} else {				
					try {
						AntiTheftConfigs.changeConfig(context, "ST_ANTITHEFT_PREMIUM_TRACK", checked);
						init();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		this.layoutClear = (LinearLayout) this.view.findViewById(R.id.setting_layout_antitheft_clear);
		this.layoutClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cbClear.toggle();				
			}			
		});
		this.mainClear = (TextView)this.view.findViewById(R.id.setting_info_main_antitheft_clear);
		this.subClear = (TextView)this.view.findViewById(R.id.setting_info_sub_antitheft_clear);
		this.sttClear = (TextView)this.view.findViewById(R.id.setting_info_stt_antitheft_clear_off);		
		this.cbClear = (CheckBox)this.view.findViewById(R.id.setting_button_antitheft_clear);
		// Uses the same password guard as the premium toggle, but stores the clearing key.
		this.cbClear.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				if(Settings.instance != null && !Settings.instance.confirmed && checked != true) {
					buttonView.toggle();
					Settings.showPasswordRequest(context);
				} else {				
					try {
						AntiTheftConfigs.changeConfig(context, "ST_ANTITHEFT_PREMIUM_CLEAR", checked);
						init();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		// Created last because SimMonitor looks up views in the tree inflated above.
		this.simMonitor = new SimMonitor(this.view);
	}
	
	/**
	 * Styles one row, with main as the row's own flag and AntiTheftConfigs.premium as the master
	 * switch; any null view is skipped. The row and checkbox can be clicked only when premium is
	 * on, and the box is ticked only when both flags are true. The sub text shows when main is
	 * true, otherwise the status text shows. For example, with premium on and premiumTrack off,
	 * the tracking box is clickable but unticked, the sub text is GONE and the off label is
	 * visible in light grey.
	 */
	public static void activate(boolean main, LinearLayout baseLayout, TextView mTitle, TextView sTitle, TextView sttTitle, CheckBox cb, Button mButton) {
		if(baseLayout != null) baseLayout.setClickable(AntiTheftConfigs.premium);
		if(cb != null) {
			cb.setClickable(AntiTheftConfigs.premium);
			// When this changes the box's state, Android runs its change listener.
			cb.setChecked(main && AntiTheftConfigs.premium);
		}
		// The button follows main alone, not the premium flag.
		if(mButton != null) mButton.setClickable(main);
		// Titles are white when premium is on and dim grey when it is off.
		if(mTitle != null) mTitle.setTextColor(AntiTheftConfigs.premium ? Color.WHITE :  Color.rgb(112, 111, 111));
		if(sTitle != null) {
			sTitle.setTextColor(AntiTheftConfigs.premium ? Color.rgb(170, 170, 170) :  Color.rgb(112, 111, 111));
			sTitle.setVisibility(main ? VISIBLE : GONE);
		}
		if(sttTitle != null) {
			sttTitle.setTextColor(AntiTheftConfigs.premium ? Color.rgb(170, 170, 170) :  Color.rgb(112, 111, 111));
			sttTitle.setVisibility(main ? GONE : VISIBLE);
		}
	}
	
	/**
	 * Rebuilds all text and state from the current flags. The change listeners call it after each
	 * change, so it must not depend on which row changed.
	 */
	public void init() {
        this.title.setText(R.string.set_antitheft_title_premiumservices);
        // If this changes the toggle's state, its listener runs.
        this.toggle.setChecked(AntiTheftConfigs.premium);
		
        // Runs before the other rows so the SIM monitor block reflects the premium flag first.
        this.simMonitor.init();
        
		this.mainLock.setText(R.string.set_antitheft_title_lock);
		this.subLock.setText(R.string.set_antitheft_sub_premium_lock);
		this.sttLock.setText(R.string.gnr_off);
		// Lock and alarm pass no layout or checkbox, so only their texts are styled and the user
		// cannot click them here.
		activate(AntiTheftConfigs.premiumLock, null, this.mainLock, this.subLock, this.sttLock, null, null);
		
		this.mainAlarm.setText(R.string.set_antitheft_title_alarm);
		this.subAlarm.setText(R.string.set_antitheft_sub_premium_alarm);
		this.sttAlarm.setText(R.string.gnr_off);
		activate(AntiTheftConfigs.premiumAlarm, null, this.mainAlarm, this.subAlarm, this.sttAlarm, null, null);

		this.mainTrack.setText(R.string.set_antitheft_title_report);
		this.subTrack.setText(R.string.set_antitheft_sub_premium_report);
		this.sttTrack.setText(R.string.gnr_off);
		// Tracking and clearing pass their layouts and checkboxes, so these two rows become
		// clickable when premium is on.
		activate(AntiTheftConfigs.premiumTrack, layoutTrack, this.mainTrack, this.subTrack, this.sttTrack, this.cbTrack, null);
		
		this.mainClear.setText(R.string.set_antitheft_title_clear);
		this.subClear.setText(R.string.set_antitheft_sub_premium_clear);
		this.sttClear.setText(R.string.gnr_off);
		activate(AntiTheftConfigs.premiumClear, layoutClear, this.mainClear, this.subClear, this.sttClear, this.cbClear, null);
		
        // Reloads the filter settings after the anti-theft rows are drawn.
        FilterConfigs.init(this.context);
	}

	/**
	 * The dialog gets this panel's context and null as its second argument.
	 */
	private void openSimMonitorSettings() {
		new SimMonitorSettingsDialog(this.context, null).show();
	}
	
	/**
	 * Groups the SIM monitor row, which opens its settings dialog instead of storing a flag
	 * directly.
	 */
	private class SimMonitor {
		private Button btnSimMonitor;
		
		private LinearLayout layoutSimMonitor;
    	private LinearLayout layoutSimMonitorSubInfo;
    	private TextView mainSimMonitor;
    	private TextView subSimMonitorOff;
    	
    	private TextView subSimRecord;
    	private TextView subSimReport;
    	private TextView subSimLock;
    	private TextView sttSimRecord;
    	private TextView sttSimReport;
    	private TextView sttSimLock;
    	
    	/**
    	 * Both the button and the whole row open the same dialog.
    	 */
    	public SimMonitor(View root) {

            this.btnSimMonitor = (Button)root.findViewById(R.id.setting_button_antitheft_premium_simonitor);
            this.btnSimMonitor.setOnClickListener(new OnClickListener() {
    			public void onClick(View v) {
    				openSimMonitorSettings();
    			}
    		});
            
            // This lookup goes through the outer panel rather than root, but both search the same
            // inflated tree.
            this.layoutSimMonitor = (LinearLayout)findViewById(R.id.setting_layout_antitheft_simonitor);
            this.layoutSimMonitor.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					openSimMonitorSettings();
				}
			});
            
            this.layoutSimMonitorSubInfo = (LinearLayout)findViewById(R.id.setting_info_sub_antitheft_simonitor);
            this.mainSimMonitor = (TextView)findViewById(R.id.setting_info_main_antitheft_simonitor);
            this.subSimMonitorOff = (TextView)findViewById(R.id.setting_info_stt_antitheft_simonitor_off);
            
            this.subSimRecord = (TextView)root.findViewById(R.id.setting_info_sub_antitheft_simonitor_record);
            this.subSimReport = (TextView)root.findViewById(R.id.setting_info_sub_antitheft_simonitor_report);
            this.subSimLock = (TextView)root.findViewById(R.id.setting_info_sub_antitheft_simonitor_lock);
            this.sttSimRecord = (TextView)root.findViewById(R.id.setting_info_stt_antitheft_simonitor_record);
            this.sttSimReport = (TextView)root.findViewById(R.id.setting_info_stt_antitheft_simonitor_report);
            this.sttSimLock = (TextView)root.findViewById(R.id.setting_info_stt_antitheft_simonitor_lock);
    	}
    	
    	/**
    	 * Redraws the SIM monitor row from the premium flag and its three SIM flags.
    	 */
    	public void init() {
    		this.mainSimMonitor.setText(R.string.set_antitheft_title_simonitor);			
    		
    		// Passes premium as main and no sub text, so the row and button can be clicked only
    		// when premium is on.
    		activate(AntiTheftConfigs.premium, this.layoutSimMonitor, this.mainSimMonitor, null, this.subSimMonitorOff, null, this.btnSimMonitor);
    		
    		// Sets visibility again here because this block has no sub text for activate to
    		// control. When premium is on, the off label is hidden and the three detail lines are
    		// shown; when it is off, the reverse happens.
    		if(AntiTheftConfigs.premium) {
    			this.subSimMonitorOff.setVisibility(GONE);
    			this.layoutSimMonitorSubInfo.setVisibility(VISIBLE);
    			
    			this.subSimRecord.setText(R.string.set_antitheft_sub_premium_simonitor_default);
    			// Settings.setStatus shows each SIM flag in its status view.
    			Settings.setStatus(this.sttSimRecord, AntiTheftConfigs.premiumSIMDefault);
                this.subSimReport.setText(R.string.set_antitheft_sub_premium_simonitor_report);
                Settings.setStatus(this.sttSimReport, AntiTheftConfigs.premiumSIMReport);
                this.subSimLock.setText(R.string.set_antitheft_sub_premium_simonitor_lock);
                Settings.setStatus(this.sttSimLock, AntiTheftConfigs.premiumSIMLock);
    		} else {
    			this.subSimMonitorOff.setVisibility(VISIBLE);
    			this.layoutSimMonitorSubInfo.setVisibility(GONE);
    			this.subSimMonitorOff.setText(R.string.gnr_off);
    		}
    	}
	}
	
	/**
	 * Stops services before storing the keys. With premium off, both services are stopped; with
	 * premium on, each is stopped only if its own flag is off.
	 */
	public void apply() {
		if(!AntiTheftConfigs.premium) {
	    	this.context.stopService(new Intent(this.context, ReportLocation.class));
			this.context.stopService(new Intent(this.context, ClearData.class));
	    } else {
	    	if(!AntiTheftConfigs.premiumTrack) this.context.stopService(new Intent(this.context, ReportLocation.class));
	    	if(!AntiTheftConfigs.premiumClear) this.context.stopService(new Intent(this.context, ClearData.class));	    	
	    }
	    // The keys are applied in this fixed order. An exception from any of them skips the rest
	    // and is discarded, so the caller gets no signal.
	    try {
			AntiTheftConfigs.apply(this.context, "ST_ANTITHEFT_PREMIUM");
			AntiTheftConfigs.apply(this.context, "ST_ANTITHEFT_PREMIUM_BACKUPNUMBER");
			AntiTheftConfigs.apply(this.context, "ST_ANTITHEFT_PREMIUM_CLEAR");
			AntiTheftConfigs.apply(this.context, "ST_ANTITHEFT_PREMIUM_SIMLOCK");
			AntiTheftConfigs.apply(this.context, "ST_ANTITHEFT_PREMIUM_SIMREPORT");
			AntiTheftConfigs.apply(this.context, "ST_ANTITHEFT_PREMIUM_TRACK");
		} catch (Exception e) {}
	}
}
