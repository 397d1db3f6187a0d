/*
 * Queues incoming SMS bundles in a static stack and processes them in a short-lived service that
 * filters each message and records it. Callers add bundles with push and trigger processing with
 * start, which either starts the service or, if it is already running, sets an alarm to start it
 * again shortly. Every start command runs an AsyncTask that pops bundles until the stack is empty
 * and analyzes each one. When the stack is empty the task refreshes the dashboard and stops the
 * service. Messages judged not spam, and messages whose filtering throws, are handed to the stock
 * messaging app.
 */
package com.drarato.mobilesec.filtering.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.SmsMessage;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.CMCDashboard;
import com.drarato.mobilesec.CMCNotification;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.database.tables.BlockedSmsTbl;
import com.drarato.mobilesec.database.tables.RecentSmsTbl;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.engine.CMCEngine;
import com.drarato.mobilesec.filtering.model.BlacklistItem;
import com.drarato.mobilesec.filtering.receiver.SmsReceiver;
import com.drarato.mobilesec.remote.controller.RemoteController;
import com.drarato.mobilesec.remote.utils.RemoteUtils;
import com.drarato.mobilesec.setting.configs.FilterConfigs;

import java.util.Stack;

public class FilterService extends Service {
	/**
	 * Cached across calls to start and created on first use from the caller's context.
	 */
	private static AlarmManager mgrAlarm;
	private static PendingIntent intent;

	/**
	 * Milliseconds between a call to start that finds the service running and the alarm that
	 * restarts it.
	 */
	private static final long delayDuration = 500;
	/**
	 * Shared by push and the analyze task; as a stack is last in, first out, the newest bundle is
	 * analyzed first.
	 */
	private static Stack<Bundle> smsBundleStack;

	private CMCEngine engine;
	private CMCNotification notiController;

	/**
	 * Creates the stack lazily. Returns false only for a null bundle, because Stack.push returns
	 * the item it was given.
	 */
	public static boolean push(Bundle smsBundle) {
		if (smsBundleStack == null) {
			smsBundleStack = new Stack<Bundle>();
		}
		return smsBundleStack.push(smsBundle) != null;
	}

	public static void start(Context context, SmsReceiver receiver) {
		if (mgrAlarm == null) {
			mgrAlarm = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
		}
		if (intent == null) {
			intent = PendingIntent.getService(context, 0, new Intent(context,
					FilterService.class), PendingIntent.FLAG_CANCEL_CURRENT);
		}

		boolean isServiceRunning = RemoteUtils.isServiceRunning(context,
				FilterService.class);
		// If the service is already running, an alarm 500 ms later delivers a new start command,
		// so bundles pushed after the running task emptied the stack still get analyzed. Reusing
		// the same PendingIntent makes each new alarm replace the pending one.
		if (!isServiceRunning) {
			context.startService(new Intent(context, FilterService.class));
		} else {
			mgrAlarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ delayDuration, intent);
		}

	}

	/**
	 * Set only when a filter flags the message, and read only in the spam branch of analyze.
	 */
	private String spamKeyword = "";
	private int typeBlocking;
	private RecentSmsTbl recentSMS;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void analyze(Bundle bundle) {
		String phoneNumber = null;

		StringBuilder sb = new StringBuilder();

		// A long message arrives as several PDUs; their bodies are joined in order and the sender
		// is taken from the first.
		Object pdus[] = (Object[]) bundle.get("pdus");

		SmsMessage smsMessage[] = new SmsMessage[pdus.length];

		for (int i = 0; i < pdus.length; i++) {
			smsMessage[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
			if (phoneNumber == null)
				phoneNumber = smsMessage[i].getOriginatingAddress();
			sb.append(smsMessage[i].getMessageBody());
		}

		// The text is offered to the remote controller first; any result other than ignored means
		// it was handled as a remote command, so it is not filtered, stored or forwarded.
		int remoteAction = RemoteController.start(this, 0, sb.toString());
		if (R.string.remote_result_ignored != remoteAction) {
			return;
		}

		recentSMS = new RecentSmsTbl(phoneNumber,
				smsMessage[0].getTimestampMillis(), RecentSmsTbl.MESSAGE_IS_NOT_READ,
				smsMessage[0].getStatus(), RecentSmsTbl.MESSAGE_TYPE_INBOX,
				RecentSmsTbl.MESSAGE_IS_NOT_SEEN, sb.toString(), RecentSmsTbl.CLEAR);

		try {
			// The filters run in the order blacklist, keyword, smart mode, and each later one is
			// skipped once isSpam is set, so the first match decides the blocking type.
			boolean isSpam = false;

			// Number Filter
			if (FilterConfigs.numberFilter && !isSpam
					&& BlacklistItem.isInBlacklist(this, phoneNumber)) {
				isSpam = true;
				typeBlocking = BlockedSmsTbl.TYPE_BLACK_LIST;
				spamKeyword = "";
			}
			// Keyword filter
			if (FilterConfigs.keywordFilter && !isSpam) {
				String matchKeyword = engine.detectSpamKeyword(sb.toString());
				if (matchKeyword != null) {
					isSpam = true;
					typeBlocking = BlockedSmsTbl.TYPE_SPAM_KEYWORD;
					spamKeyword = matchKeyword;
				}
			}
			// Smart mode
			if (FilterConfigs.smartFiter && !isSpam) {
				if (engine.detectSpamContent(sb.toString()) != 0) {
					isSpam = true;
					typeBlocking = BlockedSmsTbl.TYPE_SMART_FILTER;
					spamKeyword = "";
				}
			}

			SharedPreferences prefs = CMCConfig.getPrefs(this);
			SharedPreferences.Editor editor = prefs.edit();
			// The counters are read before the branch, so the notification gets the old values.
			// With 10 captured and 3 spam stored, a spam message notifies with 10 and 3 and saves
			// 11 and 4.
			int totalCapturedSMS = prefs.getInt(
					"TOTAL_CAPTURED_SMS", 0);
			int totalSpamSMS = prefs
					.getInt("TOTAL_SPAM_SMS", 0);
			if (isSpam) {
				recentSMS.updateSpamStatus(RecentSmsTbl.SPAM, typeBlocking, spamKeyword);
				String detail = String.format(
						getString(R.string.noti_detail_receivedspam),
						recentSMS.number);
				notiController.finishNotification("", detail,
						totalCapturedSMS, totalSpamSMS);
				totalCapturedSMS += 1;
				editor.putInt("TOTAL_CAPTURED_SMS",
						totalCapturedSMS);
				totalSpamSMS += 1;
				editor.putInt("TOTAL_SPAM_SMS", totalSpamSMS);

			} else {
				// Only non-spam messages reach the stock app, and the spam counter is left
				// unchanged.
				makeSmsNotification(pdus);
				totalCapturedSMS += 1;
				editor.putInt("TOTAL_CAPTURED_SMS",
						totalCapturedSMS);
			}
			editor.commit();
			DatabaseUtils.insert(this, recentSMS);
		} catch (Exception e) {
			// Any exception during filtering or storing still passes the message to the stock app.
			makeSmsNotification(pdus);
			e.printStackTrace();
		}

	}

	/**
	 * Notify to stock app
	 */
	private void makeSmsNotification(Object pdus[]) {
		// An explicit intent to the stock messaging service with the received-SMS action and the
		// original PDUs, so it handles the message as a newly received SMS.
		Intent intent = new Intent();
		intent.setClassName("com.android.mms",
				"com.android.mms.transaction.SmsReceiverService");
		intent.setAction("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", pdus);
		startService(intent);
	}

	@Override
	public void onCreate() {
		// The engine is built only when filtering is enabled.
		if (FilterConfigs.enable && engine == null) {
			engine = new CMCEngine(this);
		}
		notiController = new CMCNotification(this, CMCNotification.SMS);
		super.onCreate();
	}

	private class SmsAnalyzeTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a background thread and keeps popping until no bundle is left, including
			// bundles pushed while it runs.
			while (smsBundleStack != null && !smsBundleStack.isEmpty()) {
				Bundle smsBundle = smsBundleStack.pop();
				analyze(smsBundle);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			// Runs on the main thread and refreshes the dashboard only if one is open.
			if (CMCDashboard.instance != null) {
				CMCDashboard.instance.updateUI();
			}
			stopSelf();
			super.onPostExecute(result);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Each start command launches its own task, including commands sent by the alarm.
		new SmsAnalyzeTask().execute();
		return super.onStartCommand(intent, flags, startId);
	}

}
