/*
 * Builds the anti-theft normal-services settings panel. It inflates a row layout into itself and
 * labels three info-only rows (web remote control, lock, alarm). It also wires five checkbox rows
 * (track, auto backup, backup, clear, restore) to the shared static flags in AntiTheftConfigs.
 * Tapping a row toggles its checkbox, and the checkbox handler either writes its key through
 * AntiTheftConfigs.changeConfig or, while Settings.instance exists and is not password-confirmed,
 * undoes an uncheck and asks for the password. init() paints every row from the current flags
 * through activate, and apply() starts or stops the matching services before calling
 * AntiTheftConfigs.apply for each key.
 */
package com.drarato.mobilesec.setting.layouts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.dialog.activities.AutoBackupDataDialog;
import com.drarato.mobilesec.database.tables.AccountTbl;
import com.drarato.mobilesec.setting.activities.Settings;
import com.drarato.mobilesec.setting.configs.AntiTheftConfigs;
import com.drarato.mobilesec.tracking.ReportLocation;
import com.drarato.mobilesec.userdata.clearing.services.ClearData;
import com.drarato.mobilesec.userdata.making.services.AutoBackupData;
import com.drarato.mobilesec.userdata.making.services.BackupData;
import com.drarato.mobilesec.userdata.restoring.services.RestoreData;
import com.drarato.mobilesec.web.services.AutoDownloadCmdFile;
import com.drarato.mobilesec.web.services.AutoUploadCmdFile;

public class AntiTheftNormalSettings extends LinearLayout {
	private Context context;
	private LayoutInflater inflater;
	private View view;
		
	// variables
	private TextView title;
	
	private TextView mainWebRemoteControl;
	private TextView subWebRemoteControl;
	
	private TextView mainRemoteLock;
	private TextView subRemoteLock;
	
	private TextView mainRemoteAlert;
	private TextView subRemoteAlert;

	private LinearLayout layoutRemoteTrack;
	private TextView mainRemoteTrack;
	private TextView subRemoteTrack;
	private CheckBox cbRemoteTrack;
	
	private LinearLayout layoutAutoBackup;
	private TextView mainAutoBackup;
	private TextView subAutoBackup;
	private CheckBox cbAutoBackup;
	
	private LinearLayout layoutRemoteBackup;
	private TextView mainRemoteBackup;
	private TextView subRemoteBackup;
	private CheckBox cbRemoteBackup;
	
	/**
	 * Shared positive-button handler for both the clear and restore alerts; it does nothing when
	 * no Settings screen instance exists.
	 */
	private DialogInterface.OnClickListener onSubmitLicenseClick;
	
	/**
	 * Built once in the constructor and shown again each time account type 3 tries to turn remote
	 * clear on.
	 */
	private AlertDialog.Builder clearSettingAlert;
	private LinearLayout layoutRemoteClear;
	private TextView mainRemoteClear;
	private TextView subRemoteClear;
	private CheckBox cbRemoteClear;
	
	private AlertDialog.Builder restoreSettingAlert;
	private LinearLayout layoutRemoteRestore;
	private TextView mainRemoteRestore;
	private TextView subRemoteRestore;
	private CheckBox cbRemoteRestore;
	
	/**
	 * Set by every constructor call, so it always points at the most recently built panel.
	 */
	public static AntiTheftNormalSettings instance;	
	
	/**
	 * When hide is true the section title is removed from layout (GONE), not just made invisible.
	 */
	public AntiTheftNormalSettings(Context context, boolean hide) {
		super(context);
		this.context = context;
		AntiTheftNormalSettings.instance = this;
		
		// bind view
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, inflate adds the rows as children of this layout and returns
		// this layout itself, so view and this are the same object.
		this.view = inflater.inflate(R.layout.layout_linear_setting_antitheft_normal, this, true);
		// title
		this.title = (TextView) this.view.findViewById(R.id.setting_layout_antitheft_title);
		this.title.setVisibility((hide)? View.GONE : View.VISIBLE);
		
		// menu web remote control
		this.mainWebRemoteControl = (TextView) this.view.findViewById(R.id.setting_info_main_antitheft_webremotecontrol);
		this.subWebRemoteControl = (TextView) this.view.findViewById(R.id.setting_info_sub_antitheft_webremotecontrol);
		
		// remote lock
		this.mainRemoteLock = (TextView) this.view.findViewById(R.id.setting_info_main_antitheft_lock);
		this.subRemoteLock = (TextView) this.view.findViewById(R.id.setting_info_sub_antitheft_lock);
		
		// remote alert
		this.mainRemoteAlert = (TextView) this.view.findViewById(R.id.setting_info_main_antitheft_alert);
		this.subRemoteAlert = (TextView) this.view.findViewById(R.id.setting_info_sub_antitheft_alert);
		
		// remote track
		this.layoutRemoteTrack = (LinearLayout) this.view.findViewById(R.id.setting_layout_antitheft_report);
		// Toggling the box here runs the checkbox's change listener below, so the row and the box
		// share one code path.
		this.layoutRemoteTrack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AntiTheftNormalSettings.this.cbRemoteTrack.toggle();
			}
		});
		this.mainRemoteTrack = (TextView) this.view.findViewById(R.id.setting_info_main_antitheft_report);
		this.subRemoteTrack = (TextView) this.view.findViewById(R.id.setting_info_sub_antitheft_report);
		this.cbRemoteTrack = (CheckBox) this.view.findViewById(R.id.setting_button_antitheft_report);
		this.cbRemoteTrack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only unchecking is gated by the password. Checking always passes. toggle() inside
				// this listener puts the box back without calling the listener again.
				if ((Settings.instance != null) && (Settings.instance.confirmed == false) && (isChecked == false)) {
					buttonView.toggle();
					Settings.showPasswordRequest(AntiTheftNormalSettings.this.context);
				}
				else {
					try {
						AntiTheftConfigs.changeConfig(AntiTheftNormalSettings.this.context, "ST_ANTITHEFT_NORMAL_TRACK", isChecked);
						// The box shows the stored value, and only while GPS is available. If that
						// differs from isChecked, setChecked sets the box without calling this
						// listener again.
						buttonView.setChecked(AntiTheftConfigs.track && AntiTheftConfigs.isGPSAvailable(AntiTheftNormalSettings.this.context));
					} catch (Exception e) {
						// If changeConfig throws, the read-back setChecked is skipped and the box
						// keeps the user's choice even though nothing was stored.
						e.printStackTrace();				
					}
				}
			}
		});
		
		// autobackup
		this.layoutAutoBackup = (LinearLayout) this.view.findViewById(R.id.setting_layout_antitheft_autobackup);
		// The auto-backup checkbox uses a click listener, not a change listener, so toggle() alone
		// would not reach onAutoBackupClick; the row calls it explicitly after toggling.
		this.layoutAutoBackup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AntiTheftNormalSettings.this.cbAutoBackup.toggle();
				AntiTheftNormalSettings.this.onAutoBackupClick();
			}
		});
		
		// Returning false leaves the long press unconsumed, so Android still delivers the row's
		// normal click when the finger lifts.
		this.layoutAutoBackup.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				new AutoBackupDataDialog(AntiTheftNormalSettings.this.context).show();
				return false;
				
			}
		});
		
		this.mainAutoBackup = (TextView) this.view.findViewById(R.id.setting_info_main_antitheft_autobackup);
		this.subAutoBackup = (TextView) this.view.findViewById(R.id.setting_info_sub_antitheft_autobackup);
		this.cbAutoBackup = (CheckBox) this.view.findViewById(R.id.setting_button_antitheft_autobackup);
		// CheckBox flips its own state before this click listener runs, so onAutoBackupClick sees
		// the box already toggled.
		this.cbAutoBackup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AntiTheftNormalSettings.this.onAutoBackupClick();
			}
		});

		// backup
		this.layoutRemoteBackup = (LinearLayout) this.view.findViewById(R.id.setting_layout_antitheft_backup);
		this.layoutRemoteBackup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AntiTheftNormalSettings.this.cbRemoteBackup.toggle();
			}
		});
		this.mainRemoteBackup = (TextView) this.view.findViewById(R.id.setting_info_main_antitheft_backup);
		this.subRemoteBackup = (TextView) this.view.findViewById(R.id.setting_info_sub_antitheft_backup);
		this.cbRemoteBackup = (CheckBox) this.view.findViewById(R.id.setting_button_antitheft_backup);
		this.cbRemoteBackup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Same password gate as tracking, but the stored value is not read back, so the
				// box simply keeps isChecked once it is saved.
				if ((Settings.instance != null) && (Settings.instance.confirmed == false) && (isChecked == false)) {
					buttonView.toggle();
					Settings.showPasswordRequest(AntiTheftNormalSettings.this.context);
				}
				else {
					try {
						AntiTheftConfigs.changeConfig(AntiTheftNormalSettings.this.context, "ST_ANTITHEFT_NORMAL_BACKUP", isChecked);
					} catch (Exception e) {
						e.printStackTrace();				
					}
				}
			}
		});

		// common config alert
		// * warning and submit license key
		this.onSubmitLicenseClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (Settings.instance != null) {
					Settings.instance.onSubmitLicenceKey(); 
				}
			}
		};
		
		// clear alert
		this.clearSettingAlert = new AlertDialog.Builder(context);
		this.clearSettingAlert.setTitle(R.string.set_dialog_header_requirement);
		this.clearSettingAlert.setMessage(R.string.set_dialog_title_clear_requirement);
		this.clearSettingAlert.setPositiveButton(R.string.gnr_submit, onSubmitLicenseClick);
		// Example: the user checks clear on a type 3 account, nothing is stored and the alert
		// opens; Cancel toggles the box back off, the listener sees isChecked false with
		// AntiTheftConfigs.clear still false, skips the gate and stores false.
		this.clearSettingAlert.setNegativeButton(R.string.gnr_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AntiTheftNormalSettings.this.cbRemoteClear.toggle();
			}
		});
		
		// remote clear
		this.layoutRemoteClear = (LinearLayout) this.view.findViewById(R.id.setting_layout_antitheft_clear);
		this.layoutRemoteClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AntiTheftNormalSettings.this.cbRemoteClear.toggle();
			}
		});
		this.mainRemoteClear = (TextView) this.view.findViewById(R.id.setting_info_main_antitheft_clear);
		this.subRemoteClear = (TextView) this.view.findViewById(R.id.setting_info_sub_antitheft_clear);
		this.cbRemoteClear = (CheckBox) this.view.findViewById(R.id.setting_button_antitheft_clear);
		this.cbRemoteClear.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only unchecking a clear that is on is gated, so the license alert's cancel can undo
				// a check that stored nothing.
				if ((Settings.instance != null) && (Settings.instance.confirmed == false) && (isChecked == false) && AntiTheftConfigs.clear) {
					buttonView.toggle();
					Settings.showPasswordRequest(AntiTheftNormalSettings.this.context);
				}
				else AntiTheftNormalSettings.this.onClearSettingChanged(isChecked);
			}
		});
		
		// restore alert
		this.restoreSettingAlert = new AlertDialog.Builder(context);
		this.restoreSettingAlert.setTitle(R.string.set_dialog_header_requirement);
		this.restoreSettingAlert.setMessage(R.string.set_dialog_title_restore_requirement);
		this.restoreSettingAlert.setPositiveButton(R.string.gnr_submit, onSubmitLicenseClick);
		// Cancel undoes the check in the same way as the clear alert's cancel, since a type 3
		// check stored nothing.
		this.restoreSettingAlert.setNegativeButton(R.string.gnr_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AntiTheftNormalSettings.this.cbRemoteRestore.toggle();
			}
		});
		
		// remote restore
		this.layoutRemoteRestore = (LinearLayout) this.view.findViewById(R.id.setting_layout_antitheft_restore);
		this.layoutRemoteRestore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AntiTheftNormalSettings.this.cbRemoteRestore.toggle();
			};	
		});
		this.mainRemoteRestore = (TextView) this.view.findViewById(R.id.setting_info_main_antitheft_restore);
		this.subRemoteRestore = (TextView) this.view.findViewById(R.id.setting_info_sub_antitheft_restore);
		this.cbRemoteRestore = (CheckBox) this.view.findViewById(R.id.setting_button_antitheft_restore);		
		this.cbRemoteRestore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Same gate as remote clear: only unchecking a restore flag that is already on
				// asks for the password.
				if ((Settings.instance != null) && (Settings.instance.confirmed == false) && (isChecked == false) && AntiTheftConfigs.restore) {
					buttonView.toggle();
					Settings.showPasswordRequest(AntiTheftNormalSettings.this.context);
				}
				else AntiTheftNormalSettings.this.onRestoreSettingChanged(isChecked);
			}
		});
	
		// load configs
		if (!AntiTheftConfigs.commited) AntiTheftConfigs.init(context);	
	}
	
	
	/**
	 * Shared painter for one settings row; any view argument may be null and is then skipped. The
	 * global enable flag controls clickability and colours, while activate only matters when
	 * enable is on. Because setChecked notifies a checkbox's change listener when its state
	 * changes, painting a row whose box differs from the result runs that row's listener.
	 */
	public static void activate(boolean activate, LinearLayout layout, TextView main, TextView sub, TextView stt, CheckBox checkbox, Button detail) {
		if (layout != null) layout.setClickable(AntiTheftConfigs.enable);
		if (checkbox != null) {
			checkbox.setClickable(AntiTheftConfigs.enable);
			// Example: activate true with enable false leaves the box unchecked, so a feature that
			// is on still shows off while anti-theft is disabled.
			checkbox.setChecked(activate && AntiTheftConfigs.enable);
		}
		// The detail button follows the feature flag alone, not the global enable flag.
		if (detail != null) detail.setClickable(activate);
		if (main != null) main.setTextColor((AntiTheftConfigs.enable)? Color.WHITE : Color.rgb(112, 111, 111));
		if (sub != null) sub.setTextColor((AntiTheftConfigs.enable)? Color.rgb(170, 170, 170) : Color.rgb(112, 111, 111));
		// Status text is white when enabled and active, light grey when enabled but inactive, and
		// dark grey whenever anti-theft is disabled.
		if (stt != null) stt.setTextColor((AntiTheftConfigs.enable)? ((activate)? Color.WHITE : Color.rgb(170, 170, 170)) : Color.rgb(112, 111, 111));
	}
		
	/**
	 * Info-only rows pass null for layout and checkbox, so activate only recolours their two
	 * labels.
	 */
	public void initWebRemoteControl() {
		this.mainWebRemoteControl.setText(R.string.set_antitheft_title_webremotecontrol);
		this.subWebRemoteControl.setText(R.string.set_antitheft_sub_webremotecontrol);
		activate(AntiTheftConfigs.web, null, this.mainWebRemoteControl, this.subWebRemoteControl, null, null, null);
	}
	
	public void initLock() {
		this.mainRemoteLock.setText(R.string.set_antitheft_title_lock);
		this.subRemoteLock.setText(R.string.set_antitheft_sub_lock);
		activate(AntiTheftConfigs.lock, null, this.mainRemoteLock, this.subRemoteLock, null, null, null);
	}
	
	public void initAlarm() {
		this.mainRemoteAlert.setText(R.string.set_antitheft_title_alarm);
		this.subRemoteAlert.setText(R.string.set_antitheft_sub_alarm);
		activate(AntiTheftConfigs.alarm, null, this.mainRemoteAlert, this.subRemoteAlert, null, null, null);
	}
	
	public void initTrack() {
		this.mainRemoteTrack.setText(R.string.set_antitheft_title_report);
		this.subRemoteTrack.setText(R.string.set_antitheft_sub_report);
		// Passes the checkbox, so this can run the tracking change listener when the stored flag
		// and the box disagree.
		activate(AntiTheftConfigs.track, this.layoutRemoteTrack, this.mainRemoteTrack, this.subRemoteTrack, null, this.cbRemoteTrack, null);
	}
	
	public void initAutoBackup() {
		this.mainAutoBackup.setText(R.string.set_antitheft_title_autobackup);
		this.subAutoBackup.setText(R.string.set_antitheft_sub_autobackup);
		activate(AntiTheftConfigs.autoBackup, this.layoutAutoBackup, this.mainAutoBackup, this.subAutoBackup, null, this.cbAutoBackup, null);
	}
	
	public void initBackup() {
		this.mainRemoteBackup.setText(R.string.set_antitheft_title_backup);
		this.subRemoteBackup.setText(R.string.set_antitheft_sub_backup);
		activate(AntiTheftConfigs.backup, this.layoutRemoteBackup, this.mainRemoteBackup, this.subRemoteBackup, null, this.cbRemoteBackup, null);
	}
	
	public void initClear() {
		this.mainRemoteClear.setText(R.string.set_antitheft_title_clear);
		this.subRemoteClear.setText(R.string.set_antitheft_sub_clear);
		activate(AntiTheftConfigs.clear, this.layoutRemoteClear, this.mainRemoteClear, this.subRemoteClear, null, this.cbRemoteClear, null);
	}
	
	public void initRestore() {
		this.mainRemoteRestore.setText(R.string.set_antitheft_title_restore);
		this.subRemoteRestore.setText(R.string.set_antitheft_sub_restore);
		activate(AntiTheftConfigs.restore, this.layoutRemoteRestore, this.mainRemoteRestore, this.subRemoteRestore, null, this.cbRemoteRestore, null);
	}
	
	/**
	 * Sets the title, then repaints all eight rows in panel order from the current
	 * AntiTheftConfigs flags.
	 */
	public void init() {
		this.title.setText(R.string.set_antitheft_title_normalservices);
		this.initWebRemoteControl();
		this.initLock();
		this.initAlarm();
		this.initTrack();
		this.initAutoBackup();
		this.initBackup();
		this.initClear();
		this.initRestore();
	}
	
	/**
	 * Stops or enables the background work that matches the current flags, then calls
	 * AntiTheftConfigs.apply for each related key.
	 */
	public void apply() {
		// With anti-theft disabled, the auto services are disabled and all four on-demand services
		// are stopped whatever their own flags say.
		if (!AntiTheftConfigs.enable) {
			AutoBackupData.disable(this.context);
			AutoDownloadCmdFile.disable(this.context);
			AutoUploadCmdFile.disable(this.context);
			this.context.stopService(new Intent(this.context, ReportLocation.class));
			this.context.stopService(new Intent(this.context, BackupData.class));
			this.context.stopService(new Intent(this.context, ClearData.class));
			this.context.stopService(new Intent(this.context, RestoreData.class));
		} 
		else {
			// With anti-theft enabled, each service is stopped only when its own flag is off; auto
			// backup is the only one switched on or off from here.
			if (!AntiTheftConfigs.track) this.context.stopService(new Intent(this.context, ReportLocation.class));
			if (!AntiTheftConfigs.autoBackup) AutoBackupData.disable(this.context);
			else AutoBackupData.enable(this.context);
			if (!AntiTheftConfigs.clear) this.context.stopService(new Intent(this.context, ClearData.class));
			if (!AntiTheftConfigs.restore) this.context.stopService(new Intent(this.context, RestoreData.class));
		}
		// All eight keys share one try block, so an exception from any apply call skips the keys
		// after it.
		try {
			AntiTheftConfigs.apply(this.context, "ST_ANTITHEFT_NORMAL_TRACK");
			AntiTheftConfigs.apply(this.context, "ST_BACKUP_AUTO");
			AntiTheftConfigs.apply(this.context, "ST_BACKUP_INTERVALINDEX");
			AntiTheftConfigs.apply(this.context, "ST_BACKUP_CONTACT");
			AntiTheftConfigs.apply(this.context, "ST_BACKUP_SMS");
			AntiTheftConfigs.apply(this.context, "ST_ANTITHEFT_NORMAL_BACKUP");
			AntiTheftConfigs.apply(this.context, "ST_ANTITHEFT_NORMAL_CLEAR");
			AntiTheftConfigs.apply(this.context, "ST_ANTITHEFT_NORMAL_RESTORE");
		} catch (Exception e) {
			e.printStackTrace();	
		}
	}
	
	/**
	 * Turning restore off is stored at once. Turning it on depends on the account type read from
	 * AccountTbl: type 3 shows the license alert and stores nothing, and type 4 stores true.
	 */
	private void onRestoreSettingChanged(boolean isChecked) {
		if (!isChecked) {
			try {
				AntiTheftConfigs.changeConfig(this.context, "ST_ANTITHEFT_NORMAL_RESTORE", isChecked);
			} catch (Exception e) {
				e.printStackTrace();				
			}
		}
		else {
			AccountTbl acc = new AccountTbl(this.context);
			// The alert's Submit or Cancel decides what happens next; the box stays checked until
			// one of them runs.
			if ((acc.typeAccount != 4) && (acc.typeAccount == 3)) this.restoreSettingAlert.show();
			if (acc.typeAccount == 4) {
				try {
					AntiTheftConfigs.changeConfig(this.context, "ST_ANTITHEFT_NORMAL_RESTORE", isChecked);
				} catch (Exception e) {
					e.printStackTrace();				
				}
			}
		}
	}
	
	/**
	 * Mirrors onRestoreSettingChanged for the clear key: off is stored directly, on needs account
	 * type 4, and type 3 gets the license alert.
	 */
	private void onClearSettingChanged(boolean isChecked) {
		if (!isChecked) {
			try {
				AntiTheftConfigs.changeConfig(this.context, "ST_ANTITHEFT_NORMAL_CLEAR", isChecked);
			} catch (Exception e) {
				e.printStackTrace();				
			}
		}
		else {
			AccountTbl acc = new AccountTbl(this.context);
			if ((acc.typeAccount != 4) && (acc.typeAccount == 3)) this.clearSettingAlert.show();
			if (acc.typeAccount == 4) {
				try {
					AntiTheftConfigs.changeConfig(this.context, "ST_ANTITHEFT_NORMAL_CLEAR", isChecked);
				} catch (Exception e) {
					e.printStackTrace();				
				}
			}
		}
	}
	
	/**
	 * Chooses its path from the stored autoBackup flag rather than the box state, which callers
	 * have already toggled.
	 */
	private void onAutoBackupClick() {
		if (AntiTheftConfigs.autoBackup) { 
			if ((Settings.instance != null) && (Settings.instance.confirmed == false)) {
				// The stored flag stays on here until the password is confirmed and the user acts
				// again.
				Settings.showPasswordRequest(this.context);
			}
			else {
				try {
					AntiTheftConfigs.changeConfig(this.context, "ST_BACKUP_AUTO", false);
				} catch (Exception e) {
					e.printStackTrace();				
				}
			}
		}
		else if (!AntiTheftConfigs.autoBackup){
			// No config is written on this path; the auto-backup dialog is opened instead.
			new AutoBackupDataDialog(context).show();
		}
	}
}
