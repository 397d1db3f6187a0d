/*
 * Shows the anti-theft section of the settings screen as a title and a toggle. The toggle reflects
 * the static AntiTheftConfigs.enable value and accepts taps only for account types 3 and 4. The
 * constructor binds views; init fills them.
 */
package com.drarato.mobilesec.setting.layouts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.database.tables.AccountTbl;
import com.drarato.mobilesec.setting.configs.AntiTheftConfigs;

public class AntiTheftGenericSettings extends LinearLayout
{
	/**
	 * Points at the last constructed instance.
	 */
	public static AntiTheftGenericSettings instance;
	
	private Context context;
	private LayoutInflater inflater;

	private View view;
	private TextView title;
	private ToggleButton toggle;
		
	public AntiTheftGenericSettings(Context _context)
	{
		super(_context);
		context = _context;
		instance = this;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.layout_linear_setting_antitheft, this);
		
		title = (TextView)view.findViewById(R.id.setting_layout_antitheft_title);
		toggle = (ToggleButton)view.findViewById(R.id.setting_button_antitheft);
	}
	
	/**
	 * Call after construction; the account type is read again each time, so a changed type takes
	 * effect on the next init.
	 */
	public void init()
	{
		title.setText(R.string.set_menu_header_antitheft);
		// Only the displayed state is set here; this class attaches no listener to the toggle.
		toggle.setChecked(AntiTheftConfigs.enable);
		
		AccountTbl account = new AccountTbl(context);
		// Only free (3) and licensed (4) users may toggle anti-theft
		if (account.typeAccount == 3L || account.typeAccount == 4L)
			toggle.setClickable(true);
		else
			toggle.setClickable(false);
	}
}
