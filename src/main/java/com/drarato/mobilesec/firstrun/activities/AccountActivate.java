/*
 * Runs the account activation step: it shows the stored account email, sends the key the user
 * types for activation, or requests a confirmation code. Each network call runs in an AsyncTask
 * that shows a progress dialog and reports back through a dialog or a new screen. A successful
 * activation reads the licence file from internal storage and sets the account status from whether
 * the licence has expired. It then records the dashboard with CMCConfig and opens the anti-theft
 * activation screen. The submit task is held in a static field so it survives a rotation, while
 * the request task belongs to one instance.
 */
package com.drarato.mobilesec.firstrun.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.CMCDashboard;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.dialog.utils.DialogUtils;
import com.drarato.mobilesec.database.tables.AccountTbl;
import com.drarato.mobilesec.helper.FileHelper;
import com.drarato.mobilesec.licence.Licence;
import com.drarato.mobilesec.web.utils.WebUtils;

import java.util.List;

public class AccountActivate extends Activity {
	private TextView email;
	private EditText text;
	/**
	 * Static so a running submit outlives the activity instance; onCreate points it at the new
	 * instance, and onDestroy clears it unless the screen is only being recreated.
	 */
	private static SubmitTask submitTask;
	/**
	 * Per instance, so onDestroy always cancels it.
	 */
	private RequestTask requestTask;

	private String accEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_account_activate);
		AccountTbl acc = new AccountTbl(this);
		accEmail = acc.Email;

		text = (EditText) findViewById(R.id.account_key);
		email = (TextView) findViewById(R.id.account_email);
		email.setText(accEmail);
		// A submit that outlived the last instance (rotation) reports to this one.
		if (submitTask != null)
			submitTask.context = this;
		super.onCreate(savedInstanceState);
	}

	public void onNextClick(View view) {
		String keyString = text.getEditableText().toString();
		// An empty key shows a warning and nothing is sent.
		if (keyString == null || keyString.length() == 0) {
			DialogUtils.showWarningDialog(this,
					getString(R.string.gnr_warning),
					getString(R.string.activate_notice), null);
			return;
		}
		if (!WebUtils.isNetworkConnected(this)) {
			DialogUtils.showWarningDialog(this,
					getString(R.string.gnr_warning),
					getString(R.string.gnr_no_network_connection), null);
		} else {
			// At most one submit runs at a time; a tap while one is still running is ignored.
			if (submitTask == null || submitTask.getStatus() == AsyncTask.Status.FINISHED) {
				submitTask = new SubmitTask(this);
				submitTask.execute();
			}
		}
	}

	public void onCloseClick(View view) {
		finish();
	}

	public void onSupportClick(View view) {

	}

	public void onRequestKeyClick(View view) {
		DialogInterface.OnClickListener postiveClick = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Connectivity is checked when the user confirms, not when the dialog opens.
				if (!WebUtils.isNetworkConnected(AccountActivate.this)) {
					DialogUtils.showWarningDialog(AccountActivate.this,
							AccountActivate.this
									.getString(R.string.gnr_warning),
							AccountActivate.this
									.getString(R.string.gnr_no_network_connection),
							null);
				} else {
					// As with submit, a new request starts only when none is running or the last
					// one has finished.
					if (requestTask == null
							|| requestTask.getStatus() == AsyncTask.Status.FINISHED) {
						requestTask = new RequestTask(AccountActivate.this);
						requestTask.execute();
					}
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.set_acc_title_requestkey);
		builder.setMessage(String.format(
				getString(R.string.set_acc_sub_requestkey), accEmail));
		builder.setNegativeButton(R.string.gnr_cancel, null);
		builder.setPositiveButton(R.string.gnr_next, postiveClick);
		builder.show();
	}

	@Override
	protected void onDestroy() {
		// cancel(true) makes AsyncTask skip onPostExecute, so a finished task does not show
		// dialogs or start activities from a destroyed screen. A submit is kept across a
		// rotation, as the activation it sends must still update the account.
		if(submitTask!=null)
		{
			// pd is set in onPreExecute, which execute runs at once on the main thread, so it
			// exists here. It is dismissed even on rotation because it belongs to the old window.
			submitTask.pd.dismiss();
			if (!isChangingConfigurations()) {
				submitTask.cancel(true);
				submitTask=null;
			}
		}
		if(requestTask!=null)
		{
			requestTask.pd.dismiss();
			requestTask.cancel(true);
			requestTask=null;
		}
		super.onDestroy();		
	}
	private class RequestTask extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog pd;
		private Context context;

		public RequestTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable, so the user waits until the call returns.
			pd = ProgressDialog
					.show(context,
							context.getString(R.string.acc_dialog_header_accountregistrationcoderequesting),
							context.getString(R.string.gnr_wait), true, false);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The Boolean result only picks which message the result dialog shows.
			return WebUtils.requestConfirmationCode(context);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			pd.dismiss();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.acc_dialog_header_accountregistrationcoderequesting);
			if (result) {
				builder.setMessage(R.string.gnr_successfully);

			} else {
				builder.setMessage(R.string.acc_dialog_result_accountregistrationcoderequesting_failed);
			}
			builder.setNeutralButton(R.string.gnr_close, null);
			builder.show();
			super.onPostExecute(result);
		}

	}

	private class SubmitTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog pd;
		private Context context;

		public SubmitTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			pd = ProgressDialog
					.show(context,
							context.getString(R.string.acc_dialog_header_accountregistrationcodesubmiting),
							context.getString(R.string.gnr_wait), true, false);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The typed key is sent, and the result decides between moving on and an error dialog.
			return WebUtils.activate(context, text.getEditableText().toString());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			pd.dismiss();
			if (result) {

				// Update account status from the licence, then set launcher class
				AccountTbl account = new AccountTbl(context);
				// The licence lines from the internal file decide the status: 3 when expired, 4
				// otherwise.
				List<String> data = FileHelper.readFromInternal(context,
						"license.lic");
				Licence licence = new Licence(data);
				if (licence.isExpired()) {
					account.update(context, 3);
				} else {
					account.update(context, 4);
				}
				CMCConfig.setLauncherClass(context, CMCDashboard.class);

				// context is always this activity or the instance that replaced it after a
				// rotation, so the cast holds; finishing takes this screen off the back stack.
				context.startActivity(new Intent(context, AntiTheftActivate.class));
				((Activity) context).finish();
			} else {

				// On failure the user stays on this screen and can submit again.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.gnr_error);
				builder.setMessage(R.string.acc_dialog_result_accountregistrationcodesubmiting_failed);
				builder.setNeutralButton(R.string.gnr_close, null);
				builder.show();
			}
			super.onPostExecute(result);
		}

	}

}
