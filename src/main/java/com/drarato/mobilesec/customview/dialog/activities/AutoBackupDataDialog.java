/*
 * Edits the automatic backup settings (backup contacts, backup SMS, and the repeat interval) as
 * local copies of the values in AntiTheftConfigs. Taps and the context menu change only these
 * local fields and the views. Nothing is stored until OK calls onSaveData. Changes that weaken
 * protection need password confirmation whenever a Settings instance exists and is not yet
 * confirmed. Both OK and cancel refresh AntiTheftNormalSettings through initAutoBackup before
 * dismissing. getRepeatInterval turns an interval index into milliseconds.
 */
package com.drarato.mobilesec.customview.dialog.activities;

import android.app.Dialog;
import android.content.Context;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.setting.activities.Settings;
import com.drarato.mobilesec.setting.configs.AntiTheftConfigs;
import com.drarato.mobilesec.setting.layouts.AntiTheftNormalSettings;

public class AutoBackupDataDialog extends Dialog implements android.view.View.OnClickListener
{
	//===========================================================================================
	// Variables
	//===========================================================================================

	//context
	private Context context;

	//backup setting data
	private boolean isContact;
	private boolean isSms;
	private int intervalIndex;

	//duration settings
	public static final int ONE_HOUR = 0;
	/**
	 * These index values also serve as positions in intervals and intervalsFull and as context
	 * menu item ids.
	 */
	public static final int SIX_HOURS = 1;
	public static final int TWENTY_FOUR_HOURS = 2;

	//dialog view
	private String[] intervals;
	private String[] intervalsFull;
	private LinearLayout intervalLayout;
	private Button intervalButton;
	private LinearLayout contactLayout;
	private LinearLayout smsLayout;
	private CheckBox contactCheckbox;
	private CheckBox smsCheckbox;
	private Button okButton;
	private Button cancelButton;

	//===========================================================================================
	// Methods
	//===========================================================================================

	/*
	 * Get timer repeat period
	 */
	public static long getRepeatInterval(int index) throws Exception
	{
		long result = 0;
		// Worked values: 1 h is 60×60×1000 = 3600000 ms, 6 h is 6×3600000 = 21600000 ms, and 24 h
		// is 24×3600000 = 86400000 ms. Any index outside 0 to 2 throws a plain Exception, which
		// callers must handle.
		switch (index)
		{
			case ONE_HOUR:
				{
					result = 3600000L;
					break;
				}
			case SIX_HOURS:
				{
					result = 21600000L;
					break;
				}
			case TWENTY_FOUR_HOURS:
				{
					result = 86400000L;
					break;
				}
			default:
				{
					throw new Exception();
				}
		}

		return result;
	}

	/*
	 * Constructor
	 */
	public AutoBackupDataDialog(Context ctx)
	{
		super(ctx);

		setContentView(R.layout.layout_dialog_backupdata);
		setTitle(R.string.backup_dialog_title);

		this.context = ctx;
		isContact = AntiTheftConfigs.backupContact;
		isSms = AntiTheftConfigs.backupSms;
		// Must be between 0 and 2, because it indexes the intervals array right below.
		intervalIndex = AntiTheftConfigs.backupIntervalIndex;

		// Two parallel arrays: short labels for the button and full labels for the context menu.
		// Each needs at least three entries.
		intervals = context.getResources().getStringArray(R.array.backup_interval_array);
		intervalsFull = context.getResources().getStringArray(R.array.backup_interval_array_full);

		// duration
		intervalLayout = (LinearLayout) findViewById(R.id.dialog_backup_data_duration);
		// The row both cycles the interval on tap and opens a menu of all three intervals on long
		// press.
		intervalLayout.setOnCreateContextMenuListener(this);
		intervalLayout.setOnClickListener(this);
		registerForContextMenu(intervalLayout);
		intervalButton = (Button) findViewById(R.id.dialog_backup_data_duration_button);
		intervalButton.setText(intervals[intervalIndex]);

		// contact
		contactLayout = (LinearLayout) findViewById(R.id.dialog_backup_data_contact);
		contactLayout.setOnClickListener(this);

		// sms
		smsLayout = (LinearLayout) findViewById(R.id.dialog_backup_data_sms);
		smsLayout.setOnClickListener(this);

		//backup contact
		contactCheckbox = (CheckBox) findViewById(R.id.dialog_backup_data_contact_cb);
		contactCheckbox.setChecked(isContact);

		//backup sms
		smsCheckbox = (CheckBox) findViewById(R.id.dialog_backup_data_sms_cb);
		smsCheckbox.setChecked(isSms);

		okButton = (Button) findViewById(R.id.dialog_backup_button_ok);
		okButton.setOnClickListener(this);

		cancelButton = (Button) findViewById(R.id.dialog_backup_button_cancel);
		cancelButton.setOnClickListener(this);
	}

	//===========================================================================================
	// Listeners
	//===========================================================================================

	@Override
	public void onClick(View view)
	{
		if (view.equals(intervalLayout))
		{
			// The interval can change only when no Settings instance exists or it is confirmed;
			// otherwise the password prompt opens and nothing changes.
			if ((Settings.instance == null) || (Settings.instance.confirmed))
			{
				setDurationText();
			}
			else
			{
				//prompt for password confirmation
				Settings.showPasswordRequest(context);
			}
		}

		if (view.equals(contactLayout))
		{
			// Turning a backup on needs no password (isContact false lets the toggle through), but
			// turning it off while Settings is unconfirmed asks for the password instead.
			if ((Settings.instance == null) || (Settings.instance.confirmed) || (!isContact))
			{
				contactCheckbox.toggle();
				isContact = contactCheckbox.isChecked();
			}
			else
			{
				//prompt for password confirmation
				Settings.showPasswordRequest(context);
			}
		}

		if (view.equals(smsLayout))
		{
			if ((Settings.instance == null) || (Settings.instance.confirmed) || (!isSms))
			{
				smsCheckbox.toggle();
				isSms = smsCheckbox.isChecked();
			}
			else
			{
				//prompt for password confirmation
				Settings.showPasswordRequest(context);
			}
		}

		if (view.equals(okButton))
		{
			onSaveData();

			// Cancel skips onSaveData, so local edits are dropped, but the settings screen is
			// refreshed just like on OK.
			if (AntiTheftNormalSettings.instance != null)
			{
				AntiTheftNormalSettings.instance.initAutoBackup();
			}

			dismiss();
		}

		if (view.equals(cancelButton))
		{
			if (AntiTheftNormalSettings.instance != null)
			{
				AntiTheftNormalSettings.instance.initAutoBackup();
			}

			dismiss();
		}
	}

	/*
	 * Set durations
	 */
	private void setDurationText()
	{
		// Cycles through the intervals in order: 0 to 1, 1 to 2, then 2 back to 0.
		intervalIndex++;
		if (intervalIndex > TWENTY_FOUR_HOURS)
		{
			intervalIndex = ONE_HOUR;
		}

		intervalButton.setText(intervals[intervalIndex]);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// Removes any entries added by the superclass, so the menu holds exactly the three
		// interval items.
		menu.clear();

		menu.setHeaderTitle(R.string.backup_interval_selection);
		menu.add(0, ONE_HOUR, 0, intervalsFull[ONE_HOUR]);
		menu.add(0, SIX_HOURS, 0, intervalsFull[SIX_HOURS]);
		menu.add(0, TWENTY_FOUR_HOURS, 0, intervalsFull[TWENTY_FOUR_HOURS]);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		// The item id is the interval index set in onCreateContextMenu. As with a tap on the row,
		// the change needs password confirmation while Settings is unconfirmed.
		if ((Settings.instance == null) || (Settings.instance.confirmed))
		{
			// Item ids were set to the interval indices, so the id can be used directly as the
			// index.
			intervalIndex = item.getItemId();
			intervalButton.setText(intervals[item.getItemId()]);
		}
		else
		{
			//prompt for password confirmation
			Settings.showPasswordRequest(context);
		}
		// The superclass is called whether or not the change was allowed.
		return super.onMenuItemSelected(featureId, item);
	}

	/*
	 * Save data to config and check for running receiver
	 */
	private void onSaveData()
	{
		try
		{
			// Auto backup is on when either kind is selected. For example, contacts off and SMS on
			// gives true, and both off gives false.
			AntiTheftConfigs.changeConfig(context, "ST_BACKUP_AUTO", isContact || isSms);
			// An exception from any call skips the calls after it; the error is only printed.
			AntiTheftConfigs.changeConfig(context, "ST_BACKUP_CONTACT", isContact);
			AntiTheftConfigs.changeConfig(context, "ST_BACKUP_SMS", isSms);
			AntiTheftConfigs.changeConfig("ST_BACKUP_INTERVALINDEX", intervalIndex);
		}
		catch (Exception e) { e.printStackTrace(); }
	}
}
