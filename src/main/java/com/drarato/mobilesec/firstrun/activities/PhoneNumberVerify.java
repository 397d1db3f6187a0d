/*
 * Collects a phone number, checks it with libphonenumber, then texts a generated verification code
 * to that number and waits for the same message to come back to this device. onNextClick
 * normalizes and confirms the number, and sendSMS registers a send-status receiver and an
 * incoming-SMS receiver, sends the text and starts a one-second countdown on the shared Handler. A
 * matching reply stops the countdown and stores the sender and country code through AccountTbl. It
 * then either opens CreateOrLogin or, in locked mode, just closes. setLocation sets the country
 * code prefix, and onCreate calls it with -1 for the default.
 */
package com.drarato.mobilesec.firstrun.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.dialog.activities.SelectCountryCodeDialog;
import com.drarato.mobilesec.customview.dialog.utils.DialogUtils;
import com.drarato.mobilesec.database.tables.AccountTbl;
import com.drarato.mobilesec.sim.features.SimFeatures;
import com.drarato.mobilesec.utils.FileEncryptionUtils;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Verify user phone number
 */
public class PhoneNumberVerify extends Activity {
	
	private static final String TAG = "PhoneNumberVerify";

	private EditText phoneBox;
	private TextView codeButton;
	/**
	 * Parallel arrays indexed by the same country position: flags[i] and codes[i] belong to
	 * countries[i], which is how both setLocation overloads look them up.
	 */
	public TypedArray flags;
	public String[] codes;
	public String[] countries;
	
	private Context context;
	private ProgressDialog pd;
	private Handler hanndler;
	private String code;
	private String number;

	private boolean lockedMode;

	private IntentFilter filter;
	/**
	 * Counts one-second ticks of counterThread; with MAX_COUNT 30 and INTERVAL 1000 ms a send
	 * waits about 30 seconds for the reply before timing out.
	 */
	private int counter = 0;
	private static final int MAX_COUNT = 30;
	private static final long INTERVAL = 1000;
	/**
	 * An incoming message is checked only if its text starts with this prefix.
	 */
	private static final String SMS_HEADER = "[CMCIS]";
	private String verificationCode;
	private BroadcastReceiver sentStatusReceiver;
	private BroadcastReceiver smsReceiver;

	/**
	 * Re-posts itself every INTERVAL while counter is below MAX_COUNT. Runs 1 to 30 raise counter
	 * from 0 to 30, and run 31 dismisses the progress dialog, shows the timeout warning and resets
	 * counter so a later send gets a full window. The message switches to the final check only on
	 * the first run and only if smsSent is already true.
	 */
	private Runnable counterThread = new Runnable() {
		@Override
		public void run() {
			if (counter < MAX_COUNT) {
				if (counter++ == 0 && smsSent) {
					updateDialog(R.string.gnr_sms_finalcheck);
				}
				hanndler.postDelayed(counterThread, INTERVAL);
			} else {
				pd.dismiss();
				counter = 0;
				DialogUtils.showWarningDialog(context, context.getString(R.string.gnr_timeout),
                        context.getString(R.string.gnr_timeout_desc));
			}
		}
	};

	/**
	 * Replaces the progress dialog instead of editing its text, dismissing the old one first so
	 * only one shows; it cannot be cancelled, so only success, failure or timeout closes it.
	 */
	private void updateDialog(int StringRscId) {
		if (null != pd) pd.dismiss();
		pd = new ProgressDialog(context);
		pd.setMessage(getString(StringRscId));
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		pd.show();
	}
	
	  /**
	   * isWaiting and isSending record whether smsReceiver and sentStatusReceiver are registered,
	   * so repeated sends don't register twice and onDestroy unregisters only what was registered;
	   * smsSent is set by the send-status receiver.
	   */
	  private boolean isSending = false;
	  private boolean isWaiting = false;
	  private boolean smsSent = false; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extra is keyed by this class's name, matching what start() writes.
		lockedMode = getIntent().getBooleanExtra(getClass().getName(), false);
		if (lockedMode) {
			// Show above the lock screen while the SIM change is being handled
			Window window = getWindow();
			// The lock-screen flags are added before the layout is set.
			window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            window.setContentView(R.layout.layout_phonenumberverify);
		} else {
        setContentView(R.layout.layout_phonenumberverify);
		}
		context = this;
		hanndler = new Handler();
		countries = this.getResources().getStringArray(R.array.country_names);
		codes = this.getResources().getStringArray(R.array.country_codes);
		flags = this.getResources().obtainTypedArray(R.array.country_flags);
		phoneBox = (EditText) findViewById(R.id.phonenumberverify_edit_number);
		codeButton = (TextView) findViewById(R.id.phonenumberverify_button_countrycode);

		// Created up front so the receivers and onDestroy can dismiss it even before any send.
		pd = new ProgressDialog(context);
		// Needs codeButton, so it must follow findViewById.
		setLocation(-1);
		super.onCreate(savedInstanceState);
	}
	
	public void onCloseClick(View view) {
		finish();
	}

	  private void sendSMS() {
		    // The radio's send result is broadcast with action SMS_SENT, which the receiver
		    // registered below listens for.
		    PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(
		        "SMS_SENT"), 0);

		    if (sentStatusReceiver == null) sentStatusReceiver = new BroadcastReceiver() {

		      @Override
		      public void onReceive(Context ctx, Intent intent) {

		        String s = "";
		        // RESULT_OK only marks the send and keeps the countdown running for the reply. Any
		        // other code stops the countdown and maps the known SmsManager errors to a
		        // message; an unlisted code leaves s empty, so the warning has a blank body.
		        switch (getResultCode()) {
		        case Activity.RESULT_OK:
		          smsSent = true;
		          Toast.makeText(context, R.string.gnr_sms_sent, Toast.LENGTH_SHORT).show();
		          break;
		        default:
		          pd.dismiss();
		          hanndler.removeCallbacksAndMessages(null);
		          switch (getResultCode()) {
		          case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
		            s = getString(R.string.gnr_sms_sent_failure);
		            break;

		          case SmsManager.RESULT_ERROR_RADIO_OFF:
		            s = getString(R.string.gnr_sms_sent_radiooff);
		            break;

		          case SmsManager.RESULT_ERROR_NULL_PDU:
		            s = getString(R.string.gnr_sms_sent_nullpdu);
		            break;

		          case SmsManager.RESULT_ERROR_NO_SERVICE:
		            s = getString(R.string.gnr_sms_sent_noservice);
		            break;
		          }
		          DialogUtils.showWarningDialog(context, getString(R.string.gnr_error), s);
		        }
		      }
		    };

		    if (smsReceiver == null) smsReceiver = new BroadcastReceiver() {
		      // Passes only if the text starts with SMS_HEADER and its last space-separated token
		      // equals verificationCode, e.g. "[CMCIS] code 123456" matches code "123456", while
		      // the same text without the prefix does not.
		      private boolean isConfirmSms(String receivedSms) {
		        boolean result = true;
		        if (receivedSms.startsWith(SMS_HEADER)) {
		          String[] receivedContent = receivedSms.split(" ");
		          String receivedCode = receivedContent[receivedContent.length - 1];

		          if (!receivedCode.equals(verificationCode)) {
		            result = false;
		          }
		        } else {
		          result = false;
		        }
		        return result;
		      }

		      @Override
		      public void onReceive(Context ctx, Intent intent) {

		        // Fetches the extra information attached to this intent. In this case,
		        // we use it to retrieve the contents of the received SMS.
		        Bundle SmsBundle = intent.getExtras();

		        // It is possible that null is returned if no extra information was
		        // attached to the intent.
		        if (SmsBundle != null) {
		          // A PDU is a "protocol data unit", which is the industry format
		          // for an
		          // SMS message.
		          Object[] pdus = (Object[]) SmsBundle.get("pdus");

		          // A long SMS arrives as several PDUs: bodies are joined in order and the sender
		          // is taken from the first one.
		          SmsMessage[] messages = new SmsMessage[pdus.length];
		          StringBuilder sb = new StringBuilder();
		          String fromWhom = null;
		          if (pdus.length == 0) {
		            // With no PDUs the broadcast is left to continue to other receivers.
		            clearAbortBroadcast();
		          } else {
		            for (int i = 0; i < messages.length; i++) {
		              // Convert Object array
		              messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

		              if (null == fromWhom) {
		                fromWhom = messages[i].getOriginatingAddress();
		              }

		              String body = messages[i].getMessageBody();
		              sb.append(body);
		            }
		            if (sb.toString() != null && sb.toString().length() != 0) {

		              if (isConfirmSms(sb.toString())) {
		                // The countdown and dialog are stopped first so the timeout warning can't
		                // fire after the screen finishes.
		                hanndler.removeCallbacksAndMessages(null);
		                pd.dismiss();

		                SimFeatures.init(context);
		                // Records the address the reply came from together with the chosen country
		                // code.
		                new AccountTbl(context).update(context, fromWhom, code);

		                // Outside locked mode CreateOrLogin becomes the launcher screen and is
		                // opened; in locked mode the flag is just cleared before finishing.
		                if (!lockedMode) {
		                  CMCConfig.setLauncherClass(context, CreateOrLogin.class);
		                  startActivity(new Intent(context, CreateOrLogin.class));
		                } else {
		                  lockedMode = false;
		                }
		                finish();
		                // PhoneNumberUtils.compare tolerates format differences, so this logs only
		                // when the reply really came from another number than the one entered.
		                if (!PhoneNumberUtils.compare(number, fromWhom)) {
		                  Log.i(TAG, "Active number: " + fromWhom);
		                }
		              }

		            }
		          }
		        }
		      }
		    };

		    filter = new IntentFilter();
		    filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		    // Highest priority so this receiver sees SMS_RECEIVED ahead of lower-priority
		    // receivers.
		    filter.setPriority(Integer.MAX_VALUE);

		    if (!isWaiting) {
		    	Log.i(TAG, "smsReceiver");
		      context.registerReceiver(smsReceiver, filter);
		      isWaiting = true;
		    }
		    if (!isSending) {
		    	Log.i(TAG, "sentStatusReceiver");
		      context.registerReceiver(sentStatusReceiver, new IntentFilter(
		          "SMS_SENT"));
		      isSending = true;
		    }

		    // A fresh code per send, so a reply to an earlier send no longer matches.
		    verificationCode = FileEncryptionUtils.makeVerificationCode(this);
		    String smsContent = String.format(getString(R.string.gnr_verification_sms, verificationCode));
		    SmsManager sms = SmsManager.getDefault();
		    sms.sendTextMessage(number, null, smsContent, sentPI, null);
		    updateDialog(R.string.gnr_sending);
		    hanndler.postDelayed(counterThread, INTERVAL);
		  }

	public void onNextClick(View view) {
		String userEnteredNumber = phoneBox.getEditableText().toString();
		// The selected prefix is joined to the typed digits, e.g. "+84" and "912345678" give
		// "+84912345678"; the leading "+" lets parse work without a default region.
		number = code + userEnteredNumber;
		
		//Create the verification dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		
		//Phone number utilities
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		Phonenumber.PhoneNumber phoneNumber = null;
		try {
			phoneNumber = phoneUtil.parse(number, null);
		} catch (NumberParseException e) {
			builder.setTitle(R.string.gnr_error);
			builder.setMessage(R.string.gnr_invalid_number);
			builder.setNeutralButton(R.string.gnr_close, null);
			builder.show();
			return;
		}
		if (! phoneUtil.isValidNumber(phoneNumber)) {
			//invalid number format
			builder.setTitle(R.string.gnr_error);
			builder.setMessage(R.string.gnr_invalid_number);
			builder.setNeutralButton(R.string.gnr_close, null);
		} else {
			//confirm correct number
			number = "+" + phoneNumber.getCountryCode() + phoneNumber.getNationalNumber();
			builder.setTitle(R.string.gnr_warning);
			builder.setMessage(String.format(context.getString(R.string.gnr_confirm_number), number));
			// The SMS goes out only from the positive button; the negative button just closes the
			// dialog so the number can be edited.
			builder.setPositiveButton(R.string.gnr_send, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendSMS();
				}
			});
			builder.setNegativeButton(R.string.gnr_edit, null);
		}
		builder.show();
	}
	
	/**
	 * Clears the phone number.
	 *
	 * @param v the view from the xml layout
	 */
	public void onClearPhoneNumberClick(View v) {
		phoneBox.setText("");
	}

	public void onCountryCodeClick(View v) {
		new SelectCountryCodeDialog(this).show();
	}

	/**
	 * -1 selects the default "+84" with its flag drawable; any other value indexes the parallel
	 * flags and codes arrays.
	 */
	public void setLocation(int index) {
		if (index == -1) {
			codeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vietnam_flag, 0, 0, 0);
			codeButton.setText("+84");
			code="+84";
		} else {
			codeButton.setCompoundDrawablesWithIntrinsicBounds(
					flags.getResourceId(index, -1), 0, 0, 0);
			codeButton.setText(codes[index]);
			code = codes[index];
		}
	}

	/**
	 * Matches sim against the country names and applies that entry; no match leaves the current
	 * code unchanged, and null falls back to the "+84" default.
	 */
	public void setLocation(String sim) {
		if (sim != null) {
			int index = 0;
			for (String country : countries) {
				if (sim.equals(country)) {
					codeButton.setCompoundDrawablesWithIntrinsicBounds(
							flags.getResourceId(index, -1), 0, 0, 0);
					codeButton.setText(codes[index]);
					code = codes[index];
					break;
				}
				index++;
			}
		} else {
			codeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vietnam_flag, 0, 0, 0);
			codeButton.setText("+84");
			code = "+84";
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// In locked mode, while SimFeatures still reports a change, the screen relaunches itself
		// before finishing; any pause finishes it, which ends a pending verification through
		// onDestroy.
		if (lockedMode && SimFeatures.isChanged(context)) {
			start(this, true);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		// Unregisters only receivers that were registered, removes every pending callback so
		// counterThread can't run afterwards, and recycles the flags TypedArray.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		if (isWaiting) {
		      Log.e(TAG, "smsReceiver");
		      context.unregisterReceiver(smsReceiver);
		      isWaiting = false;
		}	
		if (isSending) {
		      Log.e(TAG, "sentStatusReceiver");
		      context.unregisterReceiver(sentStatusReceiver);
		      isSending = false;
		}
		hanndler.removeCallbacksAndMessages(null);
        flags.recycle();
		super.onDestroy();
	}

	/**
	 * The flags let it start from a non-activity context and clear any screens above an existing
	 * instance.
	 */
	public static void start(Context context, boolean lockedMode) {
		Intent i = new Intent(context, PhoneNumberVerify.class);
		i.putExtra(PhoneNumberVerify.class.getName(), lockedMode);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
}
