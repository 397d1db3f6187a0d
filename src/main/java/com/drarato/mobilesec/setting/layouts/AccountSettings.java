/*
 * Fills the account section of the settings screen from the account type in AccountTbl and, for
 * free or licensed users, from the license file. For those users the displayed type is reconciled
 * with the license first. The button opens account creation or login for unregistered accounts,
 * and otherwise asks for a code and submits it through AccountRegistrationCodeSubmitingTask. The
 * constructor only binds views; init has to be called to show anything.
 */
package com.drarato.mobilesec.setting.layouts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.database.tables.AccountTbl;
import com.drarato.mobilesec.firstrun.activities.CreateOrLogin;
import com.drarato.mobilesec.helper.FileHelper;
import com.drarato.mobilesec.licence.Licence;
import com.drarato.mobilesec.setting.tasks.AccountRegistrationCodeSubmitingTask;

import java.util.List;

public class AccountSettings extends LinearLayout
{
	/**
	 * Set to the most recently constructed instance, so other code can reach the current layout.
	 */
	public static AccountSettings instance;
	
	private Context context;
	private LayoutInflater inflater;

	private View view;
	private TextView header;
	
	private LinearLayout unregisteredLayout;
	private TextView unregisteredAccTitle;
	private TextView unregisteredAccSubtitle;
	
	private LinearLayout registeredLayout;
	private LinearLayout requestKeyLayout;
	private TextView requestKeyInfo;
	private Button button;
	private View lineView;
	private TextView mainUserInfo;
	private TextView subUserInfo;
	private TextView mainExpiredDate;
	private TextView subExpiredDate;
	private TextView mainSubmitKey;
	private TextView subSubmitKey;	
	
	public AccountSettings(Context _context)
	{
		super(_context);
		context = _context;
		instance = this;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout's views to this LinearLayout.
		view = inflater.inflate(R.layout.layout_linear_setting_account, this);
		
		header = (TextView)view.findViewById(R.id.setting_layout_acc_title);
		unregisteredLayout = (LinearLayout)view.findViewById(R.id.setting_layout_acc_unregistered);
		unregisteredAccTitle = (TextView)view.findViewById(R.id.setting_info_main_acc_unregistered);
		unregisteredAccSubtitle = (TextView)view.findViewById(R.id.setting_info_sub_acc_unregistered);
		
		registeredLayout = (LinearLayout)view.findViewById(R.id.setting_layout_acc_registered);
		requestKeyLayout = (LinearLayout)view.findViewById(R.id.setting_layout_acc_requestkey);
		requestKeyInfo = (TextView)view.findViewById(R.id.set_info_sub_acc_requestkey);
		
		button = (Button)view.findViewById(R.id.setting_button_register);
		// An unregistered account registers; a waiting one submits the code the server sent.
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The account table is read again on each click, so a type change after init is
				// honoured; any type other than 1, including 3 and 4, gets the code dialog.
				if (new AccountTbl(context).typeAccount == 1) {
					context.startActivity(new Intent(context, CreateOrLogin.class));
					return;
				}
				final EditText code = new EditText(context);
				new AlertDialog.Builder(context)
						.setTitle(R.string.activate_title_key)
						.setMessage(R.string.account_instruction_info)
						.setView(code)
						.setNegativeButton(R.string.gnr_cancel, null)
						.setPositiveButton(R.string.gnr_submit, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The entered text is passed as typed, with no trimming or empty
								// check.
								new AccountRegistrationCodeSubmitingTask(context).execute(code.getText().toString());
							}
						}).show();
			}
		});
		
		lineView = view.findViewById(R.id.setting_view_line3);
		mainUserInfo = (TextView)view.findViewById(R.id.setting_info_main_acc_userinfo);
		subUserInfo = (TextView)view.findViewById(R.id.setting_info_sub_acc_userinfo);
		mainExpiredDate = (TextView)view.findViewById(R.id.set_info_main_acc_expireddate);
		subExpiredDate = (TextView)view.findViewById(R.id.set_info_sub_acc_expireddate);
		mainSubmitKey = (TextView)view.findViewById(R.id.set_info_main_acc_submitkey);
		subSubmitKey = (TextView)view.findViewById(R.id.set_info_sub_acc_submitkey);
	}
	
	/**
	 * Call after construction and again whenever the account type may have changed; type values
	 * outside 1 to 4 leave every view as inflated.
	 */
	public void init()
	{
		header.setText(R.string.set_menu_header_acc);
		
		AccountTbl account = new AccountTbl(context);
		// The switch needs an int, so the type is cast; the comparisons further down compare
		// against long values instead.
		switch ((int)account.typeAccount)
		{
			// Unregistered account
			case 1:
				unregisteredLayout.setVisibility(View.VISIBLE);
				unregisteredAccTitle.setText(R.string.set_acc_title_unregistered);
				unregisteredAccSubtitle.setText(R.string.set_acc_sub_unregistered);
				
				button.setBackgroundResource(R.drawable.button_register);
				button.setText(R.string.acc_dialog_header_accountregistration);
				
				break;
			// Waiting request
			case 2:				
				unregisteredLayout.setVisibility(View.VISIBLE);
				unregisteredAccTitle.setText(R.string.set_acc_title_waiting);
				// The waiting message and the request-key note both put the account email into
				// their format strings.
				unregisteredAccSubtitle.setText(String.format(context.getString(R.string.set_acc_sub_waiting), account.Email));
				
				button.setBackgroundResource(R.drawable.button_confirmkey);
				button.setText(R.string.activate_title_key);
				
				lineView.setVisibility(View.VISIBLE);
				requestKeyLayout.setVisibility(View.VISIBLE);
				requestKeyInfo.setText(String.format(context.getString(R.string.set_acc_sub_requestkey), account.Email));
				
				break;
			// Free user
			case 3:
			// Registered user
			case 4:
				unregisteredLayout.setVisibility(View.GONE);
				lineView.setVisibility(View.GONE);
				requestKeyLayout.setVisibility(View.GONE);
				
				registeredLayout.setVisibility(View.VISIBLE);					
				
				// The license is read from a file in internal storage named license.lic and parsed
				// into a Licence.
				List<String> list = FileHelper.readFromInternal(context, "license.lic");
				Licence licence = new Licence(list);
				
				// An empty license downgrades the account to type 1, yet the rest of this branch
				// still renders the registered view.
				if (licence.isEmpty())
					account.update(context, 1);
					
				// Type 4 with an expired or forbidden license drops to 3, and type 3 with a valid,
				// registered license rises to 4, e.g. a free user whose license is neither expired
				// nor forbidden and is registered becomes licensed.
				if (account.typeAccount == 4L)
				{
					if (licence.isExpired() || licence.isForbidden())
						account.update(context, 3);
				}
				else
				{
					if (!licence.isExpired() && !licence.isForbidden() && licence.isRegistered())
						account.update(context, 4);
				}
								
				mainUserInfo.setText(account.Email);
				if (account.typeAccount == 3L)
					subUserInfo.setText(R.string.set_acc_sub_freeuser);
				else
					subUserInfo.setText(R.string.set_acc_sub_licenceduser);
				
				// Free users have no expiry date to show, so both expiry rows are hidden rather
				// than left blank.
				if (account.typeAccount == 3L)
				{
					mainExpiredDate.setVisibility(View.GONE);
					subExpiredDate.setVisibility(View.GONE);
				}
				else
				{
					mainExpiredDate.setText(R.string.set_acc_title_expireddate);
					subExpiredDate.setText(licence.expiration);
				}
				
				mainSubmitKey.setText(R.string.set_acc_title_submitkey);
				subSubmitKey.setText(R.string.set_acc_sub_submitkey);
				
				break;
		}
	}
}
