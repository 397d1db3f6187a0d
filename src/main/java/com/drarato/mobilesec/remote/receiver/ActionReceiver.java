/*
 * Receives completion broadcasts from remote-command services and turns them into a notification
 * and, when the broadcast carries a remote id, into a RemoteResultInfo update for
 * RemoteResultHandler. onReceive stores the context and intent in fields, then chooses
 * notifyLocalTask or updateRemoteResultTask by whether "cmc_remote_service_id" is present. Both
 * map the action name to the keyword of the command that produced it and drop unknown actions. If
 * the handler refuses an update, the intent is sent again a second later with a marker extra so
 * the notification is not repeated.
 */
package com.drarato.mobilesec.remote.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.drarato.mobilesec.CMCNotification;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.parser.result.RemoteResultHandler;
import com.drarato.mobilesec.parser.result.RemoteResultInfo;
import com.drarato.mobilesec.remote.utils.RemoteUtils;

import java.util.ArrayList;

public class ActionReceiver extends BroadcastReceiver {

	/**
	 * Static scratch values overwritten on every receive and shared by all instances; they hold
	 * only the latest broadcast's data.
	 */
	private static String ACTION;
	private static String REMOTE_KEY;
	private static int REMOTE_ID;
	private static int REMOTE_RESULT;
	private static String REMOTE_DETAIL;
	/**
	 * Created lazily in onReceive; Handler() binds to the Looper of the thread that first
	 * receives.
	 */
	private static Handler handler;

	/**
	 * Tracks only the last enable or disable call in this process and is not read back from
	 * PackageManager, so it starts false after a restart.
	 */
	public static boolean enable = false;
	private Context context;
	private Intent intent;

	/**
	 * Retry step: tags the intent with a boolean extra keyed by this class name, then resends it
	 * as an ordered broadcast; the tag is what suppresses a second notification.
	 */
	private Runnable broadcast = new Runnable() {
		@Override
		public void run() {
			intent.putExtra(ActionReceiver.this.getClass().getName(), true);
			context.sendOrderedBroadcast(intent, null);
		}
	};

	public static void enable(Context context) {
		ComponentName component = new ComponentName(context, ActionReceiver.class);
		PackageManager pkMan = context.getPackageManager();
		// DONT_KILL_APP lets the component state change without stopping the app process.
		pkMan.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		enable = true;
	}

	public static void disable(Context context) {
		ComponentName component = new ComponentName(context, ActionReceiver.class);
		PackageManager pkMan = context.getPackageManager();
		pkMan.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		enable = false;
	}

	public static Intent createBroadcastIntent(String action, Integer id) {
		// Services send this intent on completion; the action matches createFilter.
		Intent intent = new Intent("android.intent.action.MAIN");
		// Only this app's receivers get the results; other apps can neither read them nor, as the
		// manifest keeps ActionReceiver unexported, send it forged ones.
		intent.setPackage("com.drarato.mobilesec");
		intent.putExtra("cmc_remote_service_name", action);
		// Omitted when id is null, which routes onReceive to notifyLocalTask.
		if (id != null) intent.putExtra("cmc_remote_service_id", (int) id);
		return intent;
	}

	public static IntentFilter createFilter() {
		return new IntentFilter("android.intent.action.MAIN");
	}

	/**
	 * Local tasks only notify; nothing is handed to RemoteResultHandler.
	 */
	private void notifyLocalTask() {
		if (this.intent.hasExtra("cmc_remote_service_name")) {
			ACTION = this.intent.getStringExtra("cmc_remote_service_name");
			if ("com.drarato.mobilesec.LOCATE_DONE".equals(ACTION)) {
				REMOTE_KEY = this.context.getString(R.string.remote_locate_pw);
			} else if ("com.drarato.mobilesec.TRACK_DONE".equals(ACTION)) {
				REMOTE_KEY = this.context.getString(R.string.remote_track_pw);
			} else if ("com.drarato.mobilesec.RESTORE_DONE".equals(ACTION)) {
				REMOTE_KEY = this.context.getString(R.string.remote_restore_pw);
			} else if ("com.drarato.mobilesec.CLEAR_DONE".equals(ACTION)) {
				REMOTE_KEY = this.context.getString(R.string.remote_clear_pw);
			} else if ("com.drarato.mobilesec.BACKUP_DONE".equals(ACTION)) {
				REMOTE_KEY = this.context.getString(R.string.remote_backup_pw);
			} else if ("com.drarato.mobilesec.RENEWING_DONE".equals(ACTION)) {
				REMOTE_KEY = this.context.getString(R.string.remote_addkey_pw);
			} else {
				return;
			}
			// The status extra is itself a string resource id; when absent it counts as failed.
			REMOTE_RESULT = this.intent.getIntExtra("cmc_remote_service_status",
					R.string.remote_result_failed);
			if (this.intent.hasExtra("cmc_remote_service_detail")) {
				REMOTE_DETAIL = this.intent.getStringExtra("cmc_remote_service_detail");
			} else {
				REMOTE_DETAIL = "";
			}
			CMCNotification noti = new CMCNotification(this.context, CMCNotification.DEFAULT);
			// Used only for logging.
			String sms = REMOTE_KEY + RemoteUtils.buildResultString(this.context.getString(REMOTE_RESULT), null);
			Log.i("", "" + sms);
			// The detail text is shown only when the result is not done.
			if (REMOTE_RESULT == R.string.remote_result_done) {
				noti.finishNotification(REMOTE_KEY,
						RemoteUtils.buildResultString(this.context.getString(REMOTE_RESULT), null),
						0, 0);
			} else {
				noti.finishNotification(REMOTE_KEY,
						RemoteUtils.buildResultString(this.context.getString(REMOTE_RESULT), REMOTE_DETAIL),
						0, 0);
			}
		}
	}

	private void updateRemoteResultTask() {
		if (this.intent.hasExtra("cmc_remote_service_name")) {
			ACTION = this.intent.getStringExtra("cmc_remote_service_name");
			if (this.intent.hasExtra("cmc_remote_service_id")) {
				// The default 0 is never used because presence was checked just above.
				REMOTE_ID = this.intent.getIntExtra("cmc_remote_service_id", 0);
			} else {
				return;
			}
			if ("com.drarato.mobilesec.LOCATE_DONE".equals(ACTION)) {
				REMOTE_KEY = this.context.getString(R.string.remote_locate_pw);
			} else if ("com.drarato.mobilesec.TRACK_DONE".equals(ACTION)) {
				REMOTE_KEY = this.context.getString(R.string.remote_track_pw);
			} else if ("com.drarato.mobilesec.RESTORE_DONE".equals(ACTION)) {
				REMOTE_KEY = this.context.getString(R.string.remote_restore_pw);
			} else if ("com.drarato.mobilesec.CLEAR_DONE".equals(ACTION)) {
				REMOTE_KEY = this.context.getString(R.string.remote_clear_pw);
			} else if ("com.drarato.mobilesec.BACKUP_DONE".equals(ACTION)) {
				REMOTE_KEY = this.context.getString(R.string.remote_backup_pw);
			} else if ("com.drarato.mobilesec.RENEWING_DONE".equals(ACTION)) {
				REMOTE_KEY = this.context.getString(R.string.remote_addkey_pw);
			} else {
				return;
			}
			REMOTE_RESULT = this.intent.getIntExtra("cmc_remote_service_status",
					R.string.remote_result_failed);
			if (this.intent.hasExtra("cmc_remote_service_detail")) {
				REMOTE_DETAIL = this.intent.getStringExtra("cmc_remote_service_detail");
			} else {
				REMOTE_DETAIL = "";
			}
			RemoteResultInfo result = RemoteResultInfo.create();
			result.id = REMOTE_ID;
			result.key = REMOTE_KEY;
			result.status = REMOTE_RESULT;
			result.detail = REMOTE_DETAIL;
			String sms = REMOTE_KEY + RemoteUtils.buildResultString(this.context.getString(REMOTE_RESULT), null);
			Log.i(getClass().getSimpleName(), String.format("%d - %s", REMOTE_ID, sms));
			ArrayList<RemoteResultInfo> resultList = new ArrayList<RemoteResultInfo>();
			resultList.add(result);
			// Each refusal schedules one resend after 1000 ms, which repeats this method on the
			// tagged intent.
			if (!RemoteResultHandler.start(this.context, RemoteResultHandler.TYPE_UPDATING, resultList)) {
				handler.postDelayed(this.broadcast, 1000);
			}
			// Only the first delivery notifies; resends carry the tag set to true.
			if (!this.intent.getBooleanExtra(getClass().getName(), false)) {
				CMCNotification noti = new CMCNotification(this.context, CMCNotification.DEFAULT);
				if (REMOTE_RESULT == R.string.remote_result_done) {
					noti.finishNotification(REMOTE_KEY,
							RemoteUtils.buildResultString(this.context.getString(REMOTE_RESULT), null),
							0, 0);
				} else {
					noti.finishNotification(REMOTE_KEY,
							RemoteUtils.buildResultString(this.context.getString(REMOTE_RESULT), REMOTE_DETAIL),
							0, 0);
				}
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (handler == null) {
			handler = new Handler();
		}
		this.context = context;
		this.intent = intent;
		// The id extra's presence decides between the local and remote paths.
		if (!this.intent.hasExtra("cmc_remote_service_id")) {
			notifyLocalTask();
		} else {
			updateRemoteResultTask();
		}
	}

}
