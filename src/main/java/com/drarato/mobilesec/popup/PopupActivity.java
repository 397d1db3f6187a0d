/*
 * Full-screen dialog activity that shows one of three panels: an update prompt, a malware alert,
 * or a password request. The static start methods build an intent whose extra, keyed by the class
 * name, carries an event id; onCreate reads it and calls one init method. That method hides the
 * other two panels and enables the chosen one. The inner panel classes look up their views in the
 * inflated layout, so they can only be built after setContentView. The click handlers then act on
 * the panel's data: running an update, handing detected rows to UninstallController, or checking
 * the typed password against the stored account.
 */
package com.drarato.mobilesec.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.database.tables.AccountTbl;
import com.drarato.mobilesec.database.tables.DetectedTbl;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.packages.controllers.UninstallController;
import com.drarato.mobilesec.setting.activities.Settings;
import com.drarato.mobilesec.update.Update;
import com.drarato.mobilesec.utils.PackageManagerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

public class PopupActivity extends Activity
{
	/**
	 * Event ids are string resource ids, so one value both picks a switch branch and names the
	 * text to show; EVENT_REQUEST_PASSWORD and RESULT_PASSWORD share a value.
	 */
	public static final int EVENT_UPDATE_DATABASE = R.string.dialog_update_database;
	public static final int EVENT_UPDATE_APP = R.string.dialog_update_application;
	public static final int EVENT_UPDATE_ALL = R.string.dialog_update_all;
	public static final int EVENT_PROTECTION = R.string.dialog_protection;
	public static final int EVENT_REQUEST_PASSWORD =  R.string.dialog_password;
	
	public static final int RESULT_PASSWORD = R.string.dialog_password;
	
	/**
	 * Extra keys for the protection popup; they are plain labels, so a caller must use these
	 * constants to match what enable reads.
	 */
	public static final String INFO_PROTECTION_APPNAME = "Detected App";
	public static final String INFO_PROTECTION_MALWARENAME = "Detected Malware";
	public static final String INFO_PROTECTION_FILEPATH = "Detected File";
	public static final String INFO_PROTECTION_PACKAGENAME = "Detected Package";
	
	/**
	 * Update panel: one message text per update kind, plus the shared layout and update button.
	 */
	private class UpdateInfo
	{
		private LinearLayout layout;
		public TextView updateDbTextView;
		public TextView updateAppTextView;
		public TextView updateAllTextView;
		public Button updateButton;
		
		public UpdateInfo()
		{
			layout = (LinearLayout)PopupActivity.this.findViewById(R.id.dialog_layout_update);
			updateDbTextView = (TextView)PopupActivity.this.findViewById(R.id.dialog_update_database);
			updateAppTextView = (TextView)PopupActivity.this.findViewById(R.id.dialog_update_application);
			updateAllTextView = (TextView)PopupActivity.this.findViewById(R.id.dialog_update_all);
			updateButton = (Button)PopupActivity.this.findViewById(R.id.dialog_button_update);
		}
		
		/**
		 * Shows only the text for the given update event; any other id returns false and leaves
		 * every view as it was, button and layout included.
		 */
		public boolean enable(int alertType)
		{
			switch(alertType)
			{
				case EVENT_UPDATE_DATABASE:
					updateDbTextView.setVisibility(View.VISIBLE);
					updateAppTextView.setVisibility(View.GONE);
					updateAllTextView.setVisibility(View.GONE);
					break;
				case EVENT_UPDATE_APP:
					updateAppTextView.setVisibility(View.VISIBLE);
					updateDbTextView.setVisibility(View.GONE);
					updateAllTextView.setVisibility(View.GONE);
					break;
				case EVENT_UPDATE_ALL:
					updateAllTextView.setVisibility(View.VISIBLE);
					updateDbTextView.setVisibility(View.GONE);
					updateAppTextView.setVisibility(View.GONE);
					break;
				default:
					return false;
			}
			updateButton.setVisibility(View.VISIBLE);
			layout.setVisibility(View.VISIBLE);
			
			return true;
		}
		
		public void disable()
		{
			layout.setVisibility(View.GONE);
			updateButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Malware alert panel; its string fields are filled from the activity intent in enable, and
	 * the click handlers read them later.
	 */
	private class ProtectionInfo
	{
		private LinearLayout layout;
		public LinearLayout appDetailLayout;
		public ImageView appIconView;
		public TextView appNameTextView;
		public TextView malwareNameTextView;
		public CheckBox quarantineBox;		
		public Button uninstallButton;
		public Button quanrantineButton;
		
		public String appName;
		public String malwareName;
		
		public String filePath;
		
		public String pkgName;
		
		public ProtectionInfo()
		{
			layout = (LinearLayout) PopupActivity.this.findViewById(R.id.dialog_layout_protection);
			
			appDetailLayout = (LinearLayout)PopupActivity.this.findViewById(R.id.dialog_menu_app);
			appDetailLayout.setOnClickListener(new View.OnClickListener()
			{					
				@Override
				public void onClick(View v)
				{
					onAppDetailClick(v);
				}
			});
			appIconView=(ImageView)PopupActivity.this.findViewById(R.id.dialog_image_app);
			appNameTextView=(TextView)PopupActivity.this.findViewById(R.id.dialog_protection_appname);
			malwareNameTextView=(TextView)PopupActivity.this.findViewById(R.id.dialog_protection_malwarename);
			quarantineBox=(CheckBox)PopupActivity.this.findViewById(R.id.dialog_checkbox_quarantine);
			uninstallButton=(Button)PopupActivity.this.findViewById(R.id.dialog_button_uninstall);
			quanrantineButton=(Button)PopupActivity.this.findViewById(R.id.dialog_button_quarantine);
		}			
		
		/**
		 * Checked means quarantine: only the quarantine button shows; unchecked shows only the
		 * uninstall button.
		 */
		public void setQuanrantine(boolean flag)
		{
			if (flag == false)
			{
				quarantineBox.setChecked(false);
				quanrantineButton.setVisibility(View.GONE);
				uninstallButton.setVisibility(View.VISIBLE);
			}
	        else
	        {	
				quarantineBox.setChecked(true);
				uninstallButton.setVisibility(View.GONE);
				quanrantineButton.setVisibility(View.VISIBLE);        
			}       	        
		}
		
		/**
		 * Looks up detection rows by the CRC32 of the file path's bytes in the default charset,
		 * via a crc32FilePath column filter. A null path, a null result or zero rows all give an
		 * empty list, so callers never get null.
		 */
		public List<DetectedTbl> getDetectedInfo()
		{
			List<DetectedTbl> detectedSelectionList;
			if(filePath == null)
			{
				detectedSelectionList = new ArrayList<DetectedTbl>();
				Log.e(ProtectionInfo.class.getSimpleName(), "Class is not enable");
			}
			else
			{
				CRC32 crc32 = new CRC32();
				crc32.update(filePath.getBytes());
				detectedSelectionList = DatabaseUtils.getSelectionList(
						PopupActivity.this, 
						DetectedTbl.class,
						"crc32FilePath="+crc32.getValue(), null);
				if(detectedSelectionList == null || detectedSelectionList.size() < 1)
				{
					detectedSelectionList = new ArrayList<DetectedTbl>();
					Log.e(ProtectionInfo.class.getSimpleName(), "File is not detected");
				}
			}
			
			return detectedSelectionList;
		}		
		
		/**
		 * Reads the intent field, so onCreate must assign intent before init runs, which it does.
		 */
		public boolean enable(int alertType)
		{
			if(alertType != EVENT_PROTECTION)
			{	
				return false;
			}
			
			
			filePath = intent.getStringExtra(INFO_PROTECTION_FILEPATH);
			pkgName = intent.getStringExtra(INFO_PROTECTION_PACKAGENAME);
			
			Drawable icon;
			try
			{
				PackageManager pkMan = getPackageManager();
				// A null or uninstalled package makes this throw; the catch leaves the icon null,
				// so no image is shown.
				ApplicationInfo info = pkMan.getApplicationInfo(pkgName, 0);
				icon = info.loadIcon(pkMan);
			}
			catch(Exception err)
			{
				icon = null;
				Log.e("", "exception: "+err.getMessage());
			}
			appIconView.setImageDrawable(icon);
			
			appName = intent.getStringExtra(INFO_PROTECTION_APPNAME);
			// The protection string is used as a format pattern; the name shown falls back from
			// appName to pkgName, then to an empty string.
			appNameTextView.setText(String.format(getString(alertType),
					appName != null ? appName : pkgName != null ? pkgName : ""));
			
			malwareName = intent.getStringExtra(INFO_PROTECTION_MALWARENAME);
			malwareNameTextView.setText(malwareName);
					
			quarantineBox.setVisibility(View.VISIBLE);
			
			// The preference stores a resource id. The box starts checked only when it equals the
			// quarantine title id; a missing preference defaults to the off id, which gives
			// uninstall mode.
			setQuanrantine(	CMCConfig.getPrefs(PopupActivity.this).getInt(	
								"ST_AUTO_DISINFECTION_MODE", 
								R.string.set_protection_title_disinfection_off)
							== 	
							R.string.set_protection_title_quarantine);
			
			if (quarantineBox.isChecked())
				{
					uninstallButton.setVisibility(Button.GONE);
			   		quanrantineButton.setVisibility(Button.VISIBLE);
				}
			else
				{
					quanrantineButton.setVisibility(Button.GONE);
					uninstallButton.setVisibility(Button.VISIBLE);
				}
				
			
			layout.setVisibility(View.VISIBLE);
			
			return true;
		}
		
		/**
		 * Hides the checkbox and both action buttons along with the layout.
		 */
		public void disable()
		{
			layout.setVisibility(View.GONE);
			
			quarantineBox.setVisibility(Button.GONE);
	        quanrantineButton.setVisibility(Button.GONE);
	        uninstallButton.setVisibility(Button.GONE);
		}
	}
	
	/**
	 * Password panel; the typed text is read in onContinueClick.
	 */
	private class PasswordInfo
	{
		private LinearLayout layout;
		private Button nextButton;
		private EditText passwordEdit;
		
		public PasswordInfo()
		{
			layout = (LinearLayout)PopupActivity.this.findViewById(R.id.dialog_layout_pasword);
			nextButton = (Button)PopupActivity.this.findViewById(R.id.dialog_button_continue);
			passwordEdit = (EditText)PopupActivity.this.findViewById(R.id.dialog_text_password);
		}
		
		public void enable()
		{
			layout.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);
		}
		
		public void disable()
		{
			layout.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
		}
		
		public String getPassword()
		{
			// getEditableText then toString gives the current text, or an empty string after
			// clearPassword.
			return passwordEdit.getEditableText().toString();
		}
		
		public void clearPassword()
		{
			passwordEdit.setText("");
		}
	}
	
	/**
	 * alertType and intent are set in onCreate and read by onResume, the click handlers and
	 * ProtectionInfo.enable.
	 */
	private int alertType;
	private Intent intent;
	
	private UpdateInfo updateInfo;
	private ProtectionInfo protectionInfo;
	private PasswordInfo passwordInfo;
	
	/**
	 * NEW_TASK lets the start methods be called with a non-activity context; CLEAR_TOP brings back
	 * an existing popup in that task instead of stacking another one.
	 */
	private static Intent createIntent(Context context)
	{
		Intent intent = new Intent(context.getApplicationContext(), PopupActivity.class);
		intent.addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK | 
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
	
	public static void startUpdatePopup(Context context, int type)
	{
		Intent intent = createIntent(context);
		// The event id is stored under the class name; onCreate reads it with -1 as the fallback.
		intent.putExtra(PopupActivity.class.getName(), type);
		context.startActivity(intent);
	}
	
	public static void startProtectionPopup(Context context, 
			String appPath, 
			String pkgName, 
			String appName, 
			String malwareName)
	{
		Intent intent = createIntent(context);
		intent.putExtra(PopupActivity.class.getName(), EVENT_PROTECTION);
		
		intent.putExtra(INFO_PROTECTION_APPNAME, appName);
		intent.putExtra(INFO_PROTECTION_MALWARENAME, malwareName);
		intent.putExtra(INFO_PROTECTION_FILEPATH, appPath);
		intent.putExtra(INFO_PROTECTION_PACKAGENAME,pkgName);
		context.startActivity(intent);
	}
	
	public static void startPasswordPopup(Context context)
	{
		Intent intent = createIntent(context);
		intent.putExtra(PopupActivity.class.getName(), EVENT_REQUEST_PASSWORD);
		context.startActivity(intent);
	}
	
	/**
	 * Each init method hides the other two panels first, so only one panel is visible.
	 */
	private void initUpdateInfo(int alertType)
	{
		protectionInfo.disable();
		passwordInfo.disable();
		updateInfo.enable(alertType);
	}
	
	private void initProtectionInfo(int alertType)
	{
		updateInfo.disable();
		passwordInfo.disable();
		protectionInfo.enable(alertType);
	}
	
	private void initPasswordInfo()
	{
		updateInfo.disable();
		protectionInfo.disable();
		passwordInfo.enable();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = getLayoutInflater();				
		setContentView(inflater.inflate(R.layout.layout_dialog, (ViewGroup)findViewById(R.layout.layout_main)));
		
		// Built after setContentView because their constructors call findViewById; ProtectionInfo
		// also sets its click listener here.
		updateInfo = new UpdateInfo();
		passwordInfo = new PasswordInfo();
		protectionInfo = new ProtectionInfo();
		
		intent = getIntent();
		// A missing or unknown id falls to the default branch, which only logs, so no panel is set
		// up.
		alertType = intent.getIntExtra(PopupActivity.class.getName(), -1);
		
		switch (alertType)
		{
		case EVENT_UPDATE_DATABASE:
		case EVENT_UPDATE_APP:
		case EVENT_UPDATE_ALL:
			initUpdateInfo(alertType);
			break;
		case EVENT_PROTECTION:
			initProtectionInfo(alertType);
			break;
		case EVENT_REQUEST_PASSWORD:
			initPasswordInfo();
			break;
		default:
			Log.e(getClass().getSimpleName(), "Invalid view type");
		}
		
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Empty on purpose, so Back does nothing; the popup closes only through finish in the handlers
	 * below.
	 */
	@Override
	public void onBackPressed()
	{
		// can not return prev activity
	}
	
	@Override
	protected void onResume()
	{
		// Closes the alert on return if the flagged package is no longer installed.
		if(alertType == EVENT_PROTECTION)
		{
			//if user uninstall application
			if(!PackageManagerUtils.isPackageInstalled(PopupActivity.this, protectionInfo.pkgName))
				finish();
		}
		super.onResume();
	}
	
	/**
	 * These public View handlers have the signature that android:onClick layout attributes
	 * require.
	 */
	public void onCloseClick(View v)
	{	
        finish();		
	}
	
	public void onAppDetailClick(View v)
	{
		PackageManagerUtils.startAppDetailsActivity(PopupActivity.this, protectionInfo.pkgName);
	}
	
	public void onQuarantineChange(View v)
	{
		// Lets the checkbox switch between the quarantine and uninstall buttons.
		protectionInfo.setQuanrantine(((CheckBox) v).isChecked());
	}
	
	public void onQuarantineClick(View v)
	{
        // Same call as onUninstallClick except the first argument is true; an undetected file
        // passes an empty list.
        new UninstallController(true, 1, PopupActivity.this, null, protectionInfo.getDetectedInfo());
	}
	
	public void onUninstallClick(View v)
	{
     	new UninstallController(false, 1, PopupActivity.this, null, protectionInfo.getDetectedInfo());
	}

	/**
	 * Maps each update event to an Update type; the popup closes afterwards even for an unmatched
	 * id.
	 */
	public void onUpdateClick(View v)
	{
		// second argument: show mode; third: 1 database, 2 application, 3 all
		switch(alertType)
		{
		case EVENT_UPDATE_DATABASE:
			new Update(this, Update.RUN_MODE_INVISIBLE, Update.TYPE_UPDATE_DB);
			break;
		case EVENT_UPDATE_APP:
			new Update(this, Update.RUN_MODE_INVISIBLE, Update.TYPE_UPDATE_APP);
			break;
		case EVENT_UPDATE_ALL:
			new Update(this, Update.RUN_MODE_INVISIBLE, Update.TYPE_UPDATE_ALL);
			break;
		default:
			break;
		}
		finish();
	}
	
	public void onContinueClick(View v)
	{
		AccountTbl acc = new AccountTbl(this);		
		// Exact, case-sensitive match; if acc.Password is null, equals returns false and the
		// password is rejected.
		if(passwordInfo.getPassword().equals(acc.Password))
		{
			// Settings.instance is static; confirmed is set only when it exists, but a correct
			// password closes the popup either way.
			if (Settings.instance != null)
			{
				Settings.instance.confirmed = true;
												
				if (Settings.instance != null)
				   Toast.makeText(Settings.instance, R.string.dialog_password_valid, Toast.LENGTH_SHORT).show();				
			}
			
			finish();
		}
		else
		{
			// On a mismatch the field is cleared and the popup stays open for another try.
			passwordInfo.clearPassword();
			Toast.makeText(this, R.string.dialog_password_invalid, Toast.LENGTH_SHORT).show();
		}
	}
	
}
