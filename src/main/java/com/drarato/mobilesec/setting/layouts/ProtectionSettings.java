/*
 * Builds the protection section of the settings screen. The constructor inflates the layout and
 * enables ProtectionActivity. It then wires click handlers for three rows (safe installer, file
 * monitoring and auto-disinfection) and calls ProtectionConfigs.init last. init() later fills the
 * rows from the static mode fields of ProtectionConfigs. Mode values are string resource IDs, so
 * the same int both picks the label shown and is what gets stored in preferences. Turning a mode
 * off is handled inside the handlers, choosing another mode opens a context menu on
 * Settings.instance, and the public change methods relabel a row and persist a given mode.
 */
package com.drarato.mobilesec.setting.layouts;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.protection.activities.ProtectionActivity;
import com.drarato.mobilesec.setting.activities.Settings;
import com.drarato.mobilesec.setting.configs.ProtectionConfigs;
import com.drarato.mobilesec.utils.PackageManagerUtils;

import java.io.File;

public class ProtectionSettings extends LinearLayout {
	// 보안 모니터링 모드 문자열 지정
	public static final int FILE_MONITOR_MODE_OFF = R.string.set_protection_title_file_off;	
	public static final int FILE_MONITOR_MODE_DEFAULT = R.string.set_protection_title_default;
	public static final int FILE_MONITOR_MODE_FULL = R.string.set_protection_title_full;
	public static final int FILE_MONITOR_MODE_CUSTOM = R.string.set_protection_title_custom;
	
	// 자동치료 모드 문자열 지정
	public static final int AUTO_DISINFECTION_MODE_OFF = R.string.set_protection_title_disinfection_off;
	public static final int AUTO_DISINFECTION_MODE_QUARANTINE = R.string.set_protection_title_quarantine;
	public static final int AUTO_DISINFECTION_MODE_DELETE = R.string.set_protection_title_delete;
	
	// 보안 설정 객체 인스턴스
	public static ProtectionSettings instance;

	private View view;
	private LayoutInflater inflater;
	private Context context;

	private TextView title;

	private CheckBox safeInstallerCb;
	private CheckBox fileMonitorCb;
	private CheckBox autoDisinfectionCb;

	private LinearLayout safeInstallerLayout;
	private LinearLayout fileMonitorLayout;
	private LinearLayout autoDisinfectionLayout;

	private TextView mainSafeInstaller;
	private TextView mainFileMonitor;
	private TextView mainAutoDisinfection;

	private TextView subSafeInstaller;
	private TextView subFileMonitor;
	private TextView subAutoDisinfection;

	/**
	 * 보안 설정의 각 이벤트에 대한 핸들러 등록
	 * @param context
	 */
	public ProtectionSettings(Context context) {
		super(context);
		this.context = context;
		instance = this;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.layout_linear_setting_protection, this);

		title = (TextView) view.findViewById(R.id.setting_layout_protection_title);
		
		PackageManager pm = context.getPackageManager();
		ComponentName cn = new ComponentName(context, ProtectionActivity.class);
		// Runs on every construction; DONT_KILL_APP keeps the running process alive while the
		// component state changes.
		pm.setComponentEnabledSetting(cn,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);

		// 체크박스에 대한 클릭 이벤트 핸들러
		safeInstallerCb = (CheckBox) view
				.findViewById(R.id.setting_button_protection_installer);
		// CompoundButton flips its state before calling this listener, so isChecked() here is the
		// state after the click.
		safeInstallerCb.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (((CheckBox) v).isChecked()) {
					long timeStamp = System.currentTimeMillis();
					Editor prefsEd = CMCConfig.getPrefsEditor(ProtectionSettings.this.context);
					// One timestamp is both stored and used as the file name, e.g. 12345 gives a
					// relative file 12345.apk.
					prefsEd.putLong("ST_PROTECTION_TIME", timeStamp);
					prefsEd.commit();
					Intent i = new Intent(Intent.ACTION_VIEW);
					// ACTION_VIEW with the package-archive MIME type resolves to an activity that
					// handles that type; FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start
					// it.
					i.setDataAndType(Uri.fromFile(new File(Long.toString(timeStamp) + ".apk")),
							"application/vnd.android.package-archive");
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ProtectionSettings.this.context.startActivity(i);
				} else {
					// Unchecking changes no stored setting here; it only hands off to
					// PackageManagerUtils.startAppDetailsActivity.
					PackageManagerUtils.startAppDetailsActivity(ProtectionSettings.this.context);
				}
			}
		});
		fileMonitorCb = (CheckBox) view
				.findViewById(R.id.setting_button_protection_file);
		fileMonitorCb.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((CheckBox) v).toggle();
				if (((CheckBox) v).isChecked()) {
					// Records OFF both in preferences and in ProtectionConfigs.monitorMode
					// directly rather than through changeConfig.
					fileMonitorCb.setChecked(false);
					subFileMonitor.setText(R.string.set_protection_sub_file);
					Editor prefsEd = CMCConfig.getPrefsEditor(context);
					prefsEd.putInt("ST_FILE_MONITOR_MODE",
							FILE_MONITOR_MODE_OFF);
					prefsEd.commit();
					ProtectionConfigs.monitorMode = FILE_MONITOR_MODE_OFF;
				} else {
					if (Settings.instance != null) {
						// Registering, opening and unregistering in turn shows the menu once for
						// this view without leaving it registered for long-press menus.
						Settings.instance.registerForContextMenu(v);
						Settings.instance.openContextMenu(v);
						Settings.instance.unregisterForContextMenu(v);
					}
				}
			}
		});
		
		autoDisinfectionCb = (CheckBox) view
				.findViewById(R.id.setting_button_protection_disinfection);
		autoDisinfectionCb.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((CheckBox) v).toggle();
				// Same pre-click test as the file-monitor checkbox: checked before means set
				// disinfection to OFF, otherwise open the mode menu.
				if (((CheckBox) v).isChecked()) {
					autoDisinfectionCb.setChecked(false);
					subAutoDisinfection.setText(R.string.set_protection_sub_disinfection);
					Editor prefsEd = CMCConfig.getPrefsEditor(context);
					prefsEd.putInt("ST_AUTO_DISINFECTION_MODE",
							AUTO_DISINFECTION_MODE_OFF);
					prefsEd.commit();
					ProtectionConfigs.disinfectionMode = AUTO_DISINFECTION_MODE_OFF;
				} else {
						// Same one-shot context menu sequence as for the file-monitor checkbox.
						Settings.instance.registerForContextMenu(v);
						Settings.instance.openContextMenu(v);
						Settings.instance.unregisterForContextMenu(v);
				}
			}
		});
		
		// 레이아웃에 대한 클릭 이벤트 핸들러
		safeInstallerLayout = (LinearLayout) view
				.findViewById(R.id.setting_layout_protection_installer);
		safeInstallerLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// toggle() does not fire the checkbox's own listener, so this handler repeats the
				// installer logic on the new checkbox state.
				ProtectionSettings.this.safeInstallerCb.toggle();
				if (ProtectionSettings.this.safeInstallerCb.isChecked()) {
					long timeStamp = System.currentTimeMillis();
					Editor prefsEd = CMCConfig.getPrefsEditor(ProtectionSettings.this.context);
					prefsEd.putLong("ST_PROTECTION_TIME", timeStamp);
					prefsEd.commit();
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.fromFile(new File(Long.toString(timeStamp) + ".apk")),
							"application/vnd.android.package-archive");
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ProtectionSettings.this.context.startActivity(i);
				} else {
					PackageManagerUtils.startAppDetailsActivity(ProtectionSettings.this.context);
				}
			}
		});
		fileMonitorLayout = (LinearLayout) view
				.findViewById(R.id.setting_layout_protection_file);
		fileMonitorLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
					// A click on the row always opens the mode menu, even when monitoring is off.
					Settings.instance.registerForContextMenu(v);
					Settings.instance.openContextMenu(v);
					Settings.instance.unregisterForContextMenu(v);
			}
		});
		
		autoDisinfectionLayout = (LinearLayout) view
				.findViewById(R.id.setting_layout_protection_disinfection);
		autoDisinfectionLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
					Settings.instance.registerForContextMenu(v);
					Settings.instance.openContextMenu(v);
					Settings.instance.unregisterForContextMenu(v);
			}
		});
		
		mainSafeInstaller = (TextView) view
				.findViewById(R.id.setting_info_main_protection_installer);
		mainFileMonitor = (TextView) view
				.findViewById(R.id.setting_info_main_protection_file);
		mainAutoDisinfection = (TextView) view
				.findViewById(R.id.setting_info_main_protection_disinfection);

		subSafeInstaller = (TextView) view
				.findViewById(R.id.setting_info_sub_protection_installer);
		subFileMonitor = (TextView) view
				.findViewById(R.id.setting_info_sub_protection_file);
		subAutoDisinfection = (TextView) view
				.findViewById(R.id.setting_info_sub_protection_disinfection);
		
		// Called after every view is bound, as the constructor's last step.
		ProtectionConfigs.init(context);
	}

	private void initSafeInstaller() {
		// The checkbox reflects what PackageManagerUtils.isDefaultInstaller reports, not a stored
		// preference.
		safeInstallerCb.setChecked(PackageManagerUtils.isDefaultInstaller(context));
		mainSafeInstaller.setText(R.string.set_protection_title_installer);
		subSafeInstaller.setText(R.string.set_protection_sub_installer);
	}

	/**
	 * 보안 모니터링 모드 변경 메서드
	 * @param mode 변경하고자 하는 모니터링 모드
	 * @return 잘못된 모드이면 false
	 */
	public boolean changeFileMonitorMode(int mode) {
		boolean result = true;
		
		mainFileMonitor.setText(R.string.set_protection_title_file);
		
		if (mode == FILE_MONITOR_MODE_OFF) {
			fileMonitorCb.setChecked(false);
			subFileMonitor.setText(R.string.set_protection_sub_file);
		} else {
			fileMonitorCb.setChecked(true);
			// An unknown mode logs, returns false and skips persisting, but by then the checkbox
			// has already been set checked.
			switch(mode) {
			case FILE_MONITOR_MODE_DEFAULT:
				subFileMonitor.setText(R.string.set_protection_sub_default);
				break;
			case FILE_MONITOR_MODE_FULL:
				subFileMonitor.setText(R.string.set_protection_sub_full);
				break;
			case FILE_MONITOR_MODE_CUSTOM:
				subFileMonitor.setText(R.string.set_protection_sub_custom);
				break;
				
				default:
					Log.e("changeFileMonitorMode", "Invalid File Monitor Mode");
					result = false;
					return result;
			}
		}
		
		// Exceptions from changeConfig are only printed; the method still returns true.
		try {
			ProtectionConfigs.changeConfig("ST_FILE_MONITOR_MODE", mode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * 파일 모니터링 설정 표시 초기화 메서드
	 */
	private void initFileMonitor() {
		// Any value other than OFF checks the box; a value matching no case below leaves the sub
		// text as it was.
		if (ProtectionConfigs.monitorMode == FILE_MONITOR_MODE_OFF) fileMonitorCb.setChecked(false);
		else fileMonitorCb.setChecked(true);
		mainFileMonitor.setText(R.string.set_protection_title_file);
		switch (ProtectionConfigs.monitorMode) {
		case FILE_MONITOR_MODE_DEFAULT:
			subFileMonitor.setText(R.string.set_protection_sub_default);
			break;
		case FILE_MONITOR_MODE_FULL:
			subFileMonitor.setText(R.string.set_protection_sub_full);
			break;
		case FILE_MONITOR_MODE_CUSTOM:
			subFileMonitor.setText(R.string.set_protection_sub_custom);
			break;
		case FILE_MONITOR_MODE_OFF:
			subFileMonitor.setText(R.string.set_protection_sub_file);
			break;
		}
	}
	
	/**
	 * Mirrors changeFileMonitorMode: OFF unchecks, QUARANTINE or DELETE check and relabel, and any
	 * other value logs and returns false without persisting.
	 */
	public boolean changeAutoDisinfectionMode(int mode) {
		boolean result = true;
		
		mainAutoDisinfection.setText(R.string.set_protection_title_disinfection);
		
		if (mode == AUTO_DISINFECTION_MODE_OFF) {
			autoDisinfectionCb.setChecked(false);
			subAutoDisinfection.setText(R.string.set_protection_sub_disinfection);
		} else {
			autoDisinfectionCb.setChecked(true);
			switch(mode) {
			case AUTO_DISINFECTION_MODE_QUARANTINE:
				subAutoDisinfection.setText(R.string.set_protection_sub_quarantine);
				break;
			case AUTO_DISINFECTION_MODE_DELETE:
				subAutoDisinfection.setText(R.string.set_protection_sub_delete);
				break;
				
				default:
					Log.e("changeAutoDisinfectionMode", "Invalid Auto Disinfection Mode");
					result = false;
					return result;
			}
		}
		
		try {
			ProtectionConfigs.changeConfig("ST_AUTO_DISINFECTION_MODE", mode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	private void initAutoDisinfection() {
		mainAutoDisinfection.setText(R.string.set_protection_title_disinfection);
		if(ProtectionConfigs.disinfectionMode == AUTO_DISINFECTION_MODE_OFF) {
			autoDisinfectionCb.setChecked(false);
			subAutoDisinfection.setText(R.string.set_protection_sub_disinfection);
			
		}
		else {
			autoDisinfectionCb.setChecked(true);
			// Only OFF and QUARANTINE are tested, so every other value, including an unknown one,
			// shows the delete text.
			if(ProtectionConfigs.disinfectionMode == AUTO_DISINFECTION_MODE_QUARANTINE) {
				subAutoDisinfection.setText(R.string.set_protection_sub_quarantine);
				
			}
			else {
				subAutoDisinfection.setText(R.string.set_protection_sub_delete);
				
			}
			
		}
		
	}
	
	/**
	 * Fills the rows after construction; each step touches only its own row's views, so their
	 * order does not matter.
	 */
	public void init() {
		title.setText(R.string.set_menu_header_protection);
		initSafeInstaller();
		initFileMonitor();
		initAutoDisinfection();
	}
}
