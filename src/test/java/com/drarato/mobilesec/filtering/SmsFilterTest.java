/*
 * Tests that send SMS broadcasts through the app's receivers and check which messages are held
 * back, how each is recorded in the recent SMS table, and the counters kept in the app's
 * preferences. setUpFilters gives the sender blacklist, keyword and learned smart filters one spam
 * source each, so each test message matches one of them. Results are read from recent(), newest
 * first, and also from notifications, the dashboard's views and the package manager's receiver
 * states. Filter switches are changed in the preferences, and FilterConfigs.commited is cleared
 * before the next delivery.
 */
package com.drarato.mobilesec.filtering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.drarato.mobilesec.CMCDashboard;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.database.tables.RecentSmsTbl;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.filtering.model.BlacklistItem;
import com.drarato.mobilesec.filtering.receiver.BlacklistReceiver;
import com.drarato.mobilesec.filtering.receiver.CommandReceiver;
import com.drarato.mobilesec.filtering.receiver.KeywordReceiver;
import com.drarato.mobilesec.filtering.receiver.SmartReceiver;
import com.drarato.mobilesec.history.activities.HistoryActivity;
import com.drarato.mobilesec.stubs.Network;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

public class SmsFilterTest extends FilterTestBase {
	private static final String SPAMMER = "+84901234567";
	private static final String FRIEND = "+84907654321";

	/** A blacklisted sender, a spam keyword and learned spam, each in a message of its own. */
	private void setUpFilters() {
		DatabaseUtils.insert(ctx, new BlacklistItem(SPAMMER, null));
		addKeyword("lottery");
		// Texts taught with type 1 are later blocked by the smart filter, while those taught with
		// type 0 pass.
		learn(1, "cheap loans approved today", "cheap loans fast cash today");
		learn(0, "see you at dinner", "call me when you land");
	}

	@Test
	public void eachFilterBlocksItsSpamWithItsType() {
		setUpFilters();
		// False means the broadcast stopped before the test's own SMS_RECEIVED receiver, so the
		// app held the message back.
		assertFalse(deliver(SPAMMER, "see you at dinner"));
		assertFalse(deliver(FRIEND, "You won the LOTTERY, reply now"));
		assertFalse(deliver(FRIEND, "cheap loans approved fast"));

		List<RecentSmsTbl> rows = recent();
		assertEquals(3, rows.size());
		// Rows come newest first, so types read in reverse order of delivery: smart 3, keyword 2,
		// blacklist 1.
		int[] types = { 3, 2, 1 };
		for (int i = 0; i < 3; i++) {
			assertEquals(1, rows.get(i).spam);
			assertEquals(types[i], rows.get(i).typeBlocking);
		}
		// Index 1 is the second newest row, the keyword message. The match is stored in lower case
		// though the text had LOTTERY.
		assertEquals("lottery", rows.get(1).keyword);
		assertEquals(SPAMMER, rows.get(2).number);
		assertEquals(3, prefs().getInt("TOTAL_SPAM_SMS", 0));
		assertEquals(3, prefs().getInt("TOTAL_CAPTURED_SMS", 0));
		NotificationManager nm = (NotificationManager) ctx.getSystemService(ctx.NOTIFICATION_SERVICE);
		// Three blocks leave a single notification, not one per message.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		// the notice opens the SMS tab of History
		Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(HistoryActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(0, open.getIntExtra("NEW_DETECTED_POSITION_EXTRA", -1));
	}

	@Test
	public void partsOfAMessageAreJoinedBeforeTheKeywordCheck() {
		addKeyword("lottery");
		// The keyword is split across two PDUs of one broadcast, so only their joined text
		// contains lottery. Type 2 below shows they were joined before matching.
		Intent sms = new Intent(SMS_RECEIVED).putExtra("format", "3gpp").putExtra("pdus",
				new Object[] { Network.pdu(FRIEND, "You won the lot"), Network.pdu(FRIEND, "tery, reply now") });
		// Sent as an ordered broadcast, so receivers run in turn and any of them can abort it.
		ctx.sendOrderedBroadcast(sms, null);
		ShadowLooper.idleMainLooper();
		assertEquals("You won the lottery, reply now", recent().get(0).content);
		assertEquals(2, recent().get(0).typeBlocking);
	}

	@Test
	public void cleanMessageIsRecordedAndPassedOn() {
		setUpFilters();
		// A clean message passes on, but it is still recorded with spam and type 0 and counted as
		// captured.
		assertTrue(deliver(FRIEND, "call me when you land"));
		List<RecentSmsTbl> rows = recent();
		assertEquals(1, rows.size());
		assertEquals(0, rows.get(0).spam);
		assertEquals(0, rows.get(0).typeBlocking);
		assertEquals(1, prefs().getInt("TOTAL_CAPTURED_SMS", 0));
		assertEquals(0, prefs().getInt("TOTAL_SPAM_SMS", 0));
	}

	@Test
	public void filterThatIsOffLetsItsMessageThrough() {
		setUpFilters();
		String[] keys = { "ST_FILTER_NUMER", "ST_FILTER_KEYWORD", "ST_FILTER_SMART" };
		String[][] messages = { { SPAMMER, "see you at dinner" }, { FRIEND, "lottery" },
				{ FRIEND, "cheap loans approved fast" } };
		for (int i = 0; i < 3; i++) {
			// Round i turns filter i off and switches keys[(i+2)%3] back on. That is the one
			// turned off in the round before: i=1 turns KEYWORD off and NUMER on, and i=2 turns
			// SMART off and KEYWORD on, so one filter is off at a time.
			prefs().edit().putBoolean(keys[i], false).putBoolean(keys[(i + 2) % 3], true).commit();
			com.drarato.mobilesec.setting.configs.FilterConfigs.commited = false;
			// The key name is the assertion message, so a failure names the filter that still
			// blocked.
			assertTrue(keys[i], deliver(messages[i][0], messages[i][1]));
			assertEquals(0, recent().get(0).spam);
		}
		assertEquals(0, prefs().getInt("TOTAL_SPAM_SMS", 0));

		// the master switch off: nothing is held, recorded or counted
		prefs().edit().putBoolean("ST_FILTER_STATE", false).commit();
		com.drarato.mobilesec.setting.configs.FilterConfigs.commited = false;
		// With the master switch off, the message passes and no row is added: the count stays at
		// the 3 rows from the loop.
		assertTrue(deliver(SPAMMER, "lottery"));
		assertEquals(3, recent().size());
	}

	@Test
	public void dashboardShowsTheBlockedSms() {
		// The dashboard is built before the delivery, so its views must be updated by the block
		// that happens after it opened.
		CMCDashboard dashboard = Robolectric.buildActivity(CMCDashboard.class).setup().get();
		addKeyword("lottery");
		deliver(FRIEND, "lottery winner");
		// Runs whatever the delivery posted for the dashboard before its views are read.
		ShadowLooper.idleMainLooper();
		View main = dashboard.findViewById(R.id.main_layout_wrap);
		assertEquals(FRIEND, text(main, R.id.firstpage_notify_detail_number));
		// The matched keyword is shown wrapped in double quotes.
		assertEquals("\"lottery\"", text(main, R.id.firstpage_notify_detail_keyword));
		assertEquals("lottery winner", text(main, R.id.firstpage_notify_detail_sms_content));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void filtersStayOnAfterABoot() {
		// Idling runs the boot receivers before their effects are checked.
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		// BootActionReceiver ran: its notice is up
		NotificationManager nm = (NotificationManager) ctx.getSystemService(ctx.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		PackageManager pm = ctx.getPackageManager();
		// After a boot, each of the four filter receivers must be explicitly enabled in the
		// package manager, not just left at its default state.
		for (Class<?> receiver : new Class<?>[] { CommandReceiver.class, BlacklistReceiver.class,
				KeywordReceiver.class, SmartReceiver.class })
			assertEquals(receiver.getSimpleName(), PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					pm.getComponentEnabledSetting(new ComponentName(ctx, receiver)));
		addKeyword("lottery");
		// The keyword filter still blocks after the boot, recording type 2.
		assertFalse(deliver(FRIEND, "lottery"));
		assertEquals(2, recent().get(0).typeBlocking);
	}
}
