package com.drarato.mobilesec.filtering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.database.tables.BlockedSmsTbl;
import com.drarato.mobilesec.database.tables.RecentSmsTbl;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.engine.CMCEngine;
import com.drarato.mobilesec.filtering.model.BlacklistItem;
import com.drarato.mobilesec.history.activities.HistoryActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

public class SmsHistoryTest extends FilterTestBase {
	private static final String SPAMMER = "+84901234567";
	private static final String FRIEND = "+84907654321";

	private PausedExecutorService tasks;
	private HistoryActivity history;

	@Before
	public void setUpTasks() {
		// JUnit runs the base class's @Before first, so the app is reset before the executor is
		// swapped, and no screen exists yet.
		tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	/** Runs the app's background tasks and what they post back, until all is done. */
	private void settle() {
		// Each pass idles the main looper, then runs queued tasks. It repeats while runAll ran
		// any, because a task's posted result may queue another task.
		do
			ShadowLooper.idleMainLooper();
		while (tasks.runAll() > 0);
		// Runs what the last tasks posted back to the main thread.
		ShadowLooper.idleMainLooper();
	}

	/** Opens History on its SMS tab, as the dashboard's SMS frame does. */
	private void open() {
		history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		settle();
	}

	private ListView list() {
		ListView list = (ListView) history.findViewById(R.id.sms_fragmnent_list);
		list.measure(0, 0);
		// Measured and laid out 2000 pixels tall so every row in these tests, up to 4, gets a
		// child view.
		list.layout(0, 0, 480, 2000);
		return list;
	}

	/** Picks the entry of the open context menu or options menu whose title is that string. */
	private void choose(int titleId) {
		// Entries are matched by their text, so this works the same for context and options menus
		// shown as alert dialogs, whatever their order.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Adapter items = shadowOf(menu).getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i).toString().equals(history.getString(titleId))) {
				shadowOf(menu).clickOnItem(i);
				settle();
				return;
			}
		// Fails with the missing title's text when no entry matches.
		throw new AssertionError("no menu entry " + history.getString(titleId));
	}

	private void longPress(int row, int titleId) {
		list().getChildAt(row).performLongClick();
		choose(titleId);
	}

	/**
	 * Presses the positive button of the newest dialog, which must be an AlertDialog, then runs
	 * the work it started.
	 */
	private void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	private void menu(int titleId) {
		// The item is found by the title's string resource id, so the screen's options items must
		// use that id. Each item used here must open a confirm dialog.
		shadowOf(history).clickMenuItem(titleId);
		confirm();
	}

	private List<BlockedSmsTbl> blocked() {
		return DatabaseUtils.getSelectionList(ctx, BlockedSmsTbl.class, null, null);
	}

	private int inbox() {
		// Counts the inbox provider's rows, where restored messages are written.
		Cursor c = ctx.getContentResolver().query(Uri.parse("content://sms/inbox"), null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void recentAndSpamListsAndClear() {
		DatabaseUtils.insert(ctx, new BlacklistItem(SPAMMER, null));
		deliver(FRIEND, "see you at dinner");
		deliver(SPAMMER, "buy now");
		open();
		assertEquals(2, list().getAdapter().getCount());
		// Row 0 is the newest message, the blacklisted sender's, labelled by its filter.
		assertEquals("Black List", ((TextView) list().getChildAt(0).findViewById(R.id.recent_block_type)).getText());

		// Clearing empties the recent list but keeps the blocked message in the blocked table.
		menu(R.string.menutitle_clear_recent_sms_list);
		assertEquals(0, recent().size());
		assertEquals(1, blocked().size());
		assertEquals("buy now", blocked().get(0).content);

		history.findViewById(R.id.tab_sms_spam).performClick();
		settle();
		assertEquals(1, list().getAdapter().getCount());
		menu(R.string.menutitle_delete_spam_sms_list);
		assertEquals(0, blocked().size());
		// Deleting the spam list drops the messages without restoring any to the inbox.
		assertEquals(0, inbox());
	}

	@Test
	public void aRestoreStillEndsAfterTheScreenIsLeft() {
		// The blocked row is inserted directly, so the spam tab has one row without any delivery.
		DatabaseUtils.insert(ctx, new BlockedSmsTbl(1000, SPAMMER, 1, "", "buy now"));
		ActivityController<HistoryActivity> screen = Robolectric.buildActivity(HistoryActivity.class).setup();
		history = screen.get();
		history.findViewById(R.id.tab_sms_spam).performClick();
		settle();
		shadowOf(history).clickMenuItem(R.string.menutitle_restore_spam_sms_list);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only the main looper is idled, so the restore task stays queued and has not run.
		ShadowLooper.idleMainLooper();
		// the user leaves while the restore still waits to run
		screen.pause().stop().destroy();
		// The queued restore runs after the activity is destroyed and still moves its row from the
		// blocked table to the inbox.
		settle();
		assertEquals(0, blocked().size());
		assertEquals(1, inbox());
	}

	@Test
	public void aQuickTabSwitchStillLoadsTheOpenTab() {
		deliver(FRIEND, "see you at dinner");
		open();
		// Arrives after History loaded, so only a reload can show it.
		deliver(FRIEND, "running late");
		// back on Recent before the Spam tab has loaded
		history.findViewById(R.id.tab_sms_spam).performClick();
		history.findViewById(R.id.tab_sms_recent).performClick();
		// Runs the queued loads without idling the looper, so their results are not yet posted and
		// the list still shows the first load's 1 row.
		tasks.runAll();
		// the list changes when the load is posted to the UI thread
		assertEquals(1, list().getAdapter().getCount());
		settle();
		// After the posted results run, the Recent tab shows both messages, not the Spam tab's
		// result.
		assertEquals(2, list().getAdapter().getCount());
	}

	@Test
	public void markAsSpamOrNormalThenUpdateTrainsTheSmartFilter() {
		deliver(FRIEND, "cheap loans approved today");
		deliver(FRIEND, "see you at dinner");
		open();
		// a tap opens the training menu
		list().getChildAt(1).performClick();
		// Row 1 is the older cheap loans message. Marking it as spam sets type 5 and marking it
		// normal sets type 4, each mark replacing the one before.
		choose(R.string.contextmenutitle_mark_as_spam);
		assertEquals(5, recent().get(1).typeBlocking);
		list().getChildAt(1).performClick();
		choose(R.string.contextmenutitle_mark_as_normal);
		assertEquals(4, recent().get(1).typeBlocking);
		list().getChildAt(1).performClick();
		choose(R.string.contextmenutitle_mark_as_spam);

		// Update trains on the marks: the recent list is emptied and the row marked spam moves to
		// the blocked table. A similar text is then blocked with type 3, while the unmarked dinner
		// text still passes.
		menu(R.string.menutitle_update_recent_sms_list);
		assertEquals(0, recent().size());
		assertEquals(1, blocked().size());
		assertFalse(deliver(FRIEND, "cheap loans approved fast"));
		assertEquals(3, recent().get(0).typeBlocking);
		assertTrue(deliver(FRIEND, "see you at dinner"));
	}

	@Test
	public void blockSenderThenForgiveIt() {
		deliver(SPAMMER, "buy now");
		open();
		// Blocking the sender adds it to the blacklist and moves its message from the recent list
		// to the blocked table.
		longPress(0, R.string.contextmenutitle_block_by_sender_number);
		confirm();
		assertTrue(BlacklistItem.isInBlacklist(ctx, SPAMMER));
		assertEquals(0, recent().size());
		assertEquals(1, blocked().size());

		assertFalse(deliver(SPAMMER, "buy more"));
		// Switching back to Recent and settling reloads the list, so row 0 is the newly blocked
		// message.
		history.findViewById(R.id.tab_sms_recent).performClick();
		settle();
		// Forgiving removes the sender from the blacklist, marks row 0 not spam and empties the
		// blocked table. Both messages, the one in the blocked table and the new one, end up in
		// the inbox, 2 rows.
		longPress(0, R.string.contextmenutitle_unblock_by_forgiving_number);
		confirm();
		assertFalse(BlacklistItem.isInBlacklist(ctx, SPAMMER));
		assertEquals(0, recent().get(0).spam);
		assertEquals(0, blocked().size());
		assertEquals(2, inbox());
	}

	@Test
	public void blockByNewKeywordThenForgetIt() {
		deliver(FRIEND, "win a free cruise");
		deliver(SPAMMER, "free cruise tickets");
		open();
		// Row 1 is the older message from FRIEND, and its suggestion dialog lists 3 words.
		longPress(1, R.string.contextmenutitle_block_by_new_keyword);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView suggestions = (ListView) dialog.findViewById(R.id.add_keyword_listview);
		assertEquals(3, suggestions.getAdapter().getCount());
		suggestions.measure(0, 0);
		suggestions.layout(0, 0, 480, 800);
		// The position of cruise among the suggestions is searched for, not assumed.
		int cruise = 0;
		while (!"cruise".equals(((TextView) suggestions.getChildAt(cruise).findViewById(R.id.spam_keyword)).getText()))
			cruise++;
		suggestions.performItemClick(suggestions.getChildAt(cruise), cruise, cruise);
		dialog.findViewById(R.id.add_keyword_button_ok).performClick();
		// OK raises a second alert dialog, answered below with its negative button. Both messages
		// contain cruise, and each is then recorded as type 2.
		settle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertEquals("cruise", new CMCEngine(ctx).detectSpamKeyword("cruise"));
		for (RecentSmsTbl row : recent())
			assertEquals(2, row.typeBlocking);

		// Row 0 is the newer message. Forgetting the keyword removes it from the engine, clears
		// row 0's type and marks row 1 not spam.
		longPress(0, R.string.contextmenutitle_unblock_by_forgetting_keyword);
		confirm();
		assertNull(new CMCEngine(ctx).detectSpamKeyword("cruise"));
		assertEquals(0, recent().get(0).typeBlocking);
		assertEquals(0, recent().get(1).spam);
	}

	@Test
	public void spamListDeletesAndRestores() {
		DatabaseUtils.insert(ctx, new BlacklistItem(SPAMMER, null));
		DatabaseUtils.insert(ctx, new BlacklistItem(FRIEND, null));
		// Both senders are blacklisted. Message 0 comes from FRIEND and messages 1 to 3 from
		// SPAMMER, so all four are blocked.
		for (int i = 0; i < 4; i++)
			deliver(i == 0 ? FRIEND : SPAMMER, "spam " + i);
		// messages delivered in the same second share their time
		for (RecentSmsTbl row : recent()) {
			// Every row gets the same time, 1000, so the spam-list actions below run on rows whose
			// time is equal.
			row.time = 1000;
			DatabaseUtils.update(ctx, row);
		}
		open();
		// Clearing moves all 4 blocked messages to the spam list.
		menu(R.string.menutitle_clear_recent_sms_list);
		history.findViewById(R.id.tab_sms_spam).performClick();
		settle();
		assertEquals(4, list().getAdapter().getCount());

		// the selected rows go, the first (another sender's) stays
		longPress(1, R.string.contextmenutitle_delete_spam);
		// One delete and one restore leave 2 of the 4 rows, with FRIEND's row still first, and put
		// exactly 1 message in the inbox.
		longPress(1, R.string.contextmenutitle_restore_spam);
		assertEquals(2, blocked().size());
		assertEquals(FRIEND, blocked().get(0).number);
		assertEquals(1, inbox());
		// Restoring the rest brings the inbox to 3: the 1 restored before plus these 2.
		menu(R.string.menutitle_restore_spam_sms_list);
		assertEquals(0, blocked().size());
		assertEquals(3, inbox());
	}
}
