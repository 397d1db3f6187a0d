package com.drarato.mobilesec.filtering;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.drarato.mobilesec.AppProcess;
import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.database.tables.RecentSmsTbl;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.engine.CMCEngine;
import com.drarato.mobilesec.stubs.Network;
import com.drarato.mobilesec.utils.PackageManagerUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The app's state for the SMS filter tests: a fresh run, activated as the first run does. */
@RunWith(RobolectricTestRunner.class)
public abstract class FilterTestBase {
	protected static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	protected Context ctx;

	@Before
	public void setUpApp() throws Exception {
		ctx = AppProcess.reset();
		PackageManagerUtils.activateApplication(ctx);
	}

	protected SharedPreferences prefs() {
		return CMCConfig.getPrefs(ctx);
	}

	/** The recent rows, newest first. */
	protected List<RecentSmsTbl> recent() {
		return DatabaseUtils.getSelectionList(ctx, RecentSmsTbl.class, null, null);
	}

	/** Delivers a message; true when it went on past the app's receivers to the phone's SMS app. */
	protected boolean deliver(String from, String text) {
		final boolean[] passed = new boolean[1];
		BroadcastReceiver smsApp = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				passed[0] = true;
			}
		};
		ctx.registerReceiver(smsApp, new IntentFilter(SMS_RECEIVED));
		Network.deliver(ctx, from, text);
		ShadowLooper.idleMainLooper();
		ctx.unregisterReceiver(smsApp);
		return passed[0];
	}

	protected void addKeyword(String keyword) {
		CMCEngine engine = new CMCEngine(ctx);
		engine.addSpamKeyword(keyword);
		engine.dumpSpamKeywordDb();
	}

	/** Teaches the smart filter as the history tab's Update does. */
	protected void learn(int type, String... texts) {
		CMCEngine engine = new CMCEngine(ctx);
		engine.prepareUpdateSmartSpamFilter();
		for (String text : texts)
			engine.updateSmartSpamFilter(type, text);
		engine.completeUpdateSmartSpamFilter();
		engine.dumpSmartSpamFilterDb();
	}
}
