/*
 * Tests that drive the blacklist and spam keyword screens through their options-menu add dialog
 * and their row context menu, then check both the list adapter's row count and the stored data.
 * The add and remove helpers run the whole UI path and idle the main looper, so any reload the
 * click posted has landed before rows reads the count. Each test starts from the reset, activated
 * state that FilterTestBase's @Before sets up. Rows inserted with DatabaseUtils before a screen is
 * built appear as its first rows. Other tests check DatabaseUtils queries and that keyword
 * suggestions leave the stored keywords unchanged.
 */
package com.drarato.mobilesec.filtering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.engine.CMCEngine;
import com.drarato.mobilesec.filtering.activities.BlacklistActivity;
import com.drarato.mobilesec.filtering.activities.SpamKeywordActivity;
import com.drarato.mobilesec.filtering.model.BlacklistItem;
import com.drarato.mobilesec.filtering.model.SpamKeywordItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class FilterListsTest extends FilterTestBase {

	/** Add from the options menu: types into the add dialog and presses Add. */
	private static void add(Activity screen, int menuId, String text) {
		shadowOf(screen).clickMenuItem(menuId);
		// The dialog's whole custom view is cast to EditText, so this helper fits only screens
		// whose add dialog uses a lone EditText as its view.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the click posted, such as a toast or a list reload, before the caller counts
		// rows.
		ShadowLooper.idleMainLooper();
	}

	/** Long-press on a row, then Remove in its context menu. */
	private static void remove(Activity screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.headered_list_main_list);
		// A ListView creates child views only after measure and layout, and 480x800 is room enough
		// for the few rows here, so getChildAt(position) is not null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		list.getChildAt(position).performLongClick();
		ShadowLooper.idleMainLooper();
		// Under Robolectric the context menu shows as an alert dialog, and entry 0 is taken to be
		// Remove.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
	}

	private static int rows(Activity screen) {
		// Counts adapter items, not child views, so it needs no layout and includes rows off
		// screen.
		return ((ListView) screen.findViewById(R.id.headered_list_main_list)).getAdapter().getCount();
	}

	@Test
	public void blacklistScreenAddsListsAndDeletes() {
		DatabaseUtils.insert(ctx, new BlacklistItem("+84901111111", null));
		BlacklistActivity screen = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
		assertEquals(1, rows(screen));

		add(screen, R.id.blacklist_menu_add, "+84902222222");
		assertEquals(2, rows(screen));
		assertTrue(BlacklistItem.isInBlacklist(ctx, "+84902222222"));

		// Text that is not a phone number is refused with a toast and adds no row, so the count
		// stays at 2.
		add(screen, R.id.blacklist_menu_add, "call me");
		assertEquals(ctx.getString(R.string.please_enter_valid_phone), ShadowToast.getTextOfLatestToast());
		assertEquals(2, rows(screen));

		// Row 0 is the number inserted first: after removal only +84901111111 has left the
		// blacklist.
		remove(screen, 0);
		assertEquals(1, rows(screen));
		assertFalse(BlacklistItem.isInBlacklist(ctx, "+84901111111"));
		assertTrue(BlacklistItem.isInBlacklist(ctx, "+84902222222"));
	}

	@Test
	public void filteredListIsNotTheCachedOne() {
		DatabaseUtils.insert(ctx, new BlacklistItem("+84901111111", null));
		DatabaseUtils.insert(ctx, new BlacklistItem("+84902222222", null));
		// The unfiltered call runs first, so if its two rows were reused for the filtered call
		// below, that call would return 2 instead of the 1 matching row.
		assertEquals(2, DatabaseUtils.getFullList(ctx, BlacklistItem.class, null, null).size());
		assertEquals(1, DatabaseUtils.getFullList(ctx, BlacklistItem.class, "address='+84902222222'", null).size());
	}

	@Test
	public void queryLastOfNoRowsIsNull() {
		// The table holds a row, but the selection matches none, so queryLast must return null
		// rather than that row or an exception.
		DatabaseUtils.insert(ctx, new BlacklistItem("+84901111111", null));
		assertNull(DatabaseUtils.queryLast(ctx, BlacklistItem.class, null, "address=?",
				new String[] { "+84902222222" }, null, null, null));
	}

	@Test
	public void keywordSuggestionsLeaveTheKeywordList() {
		addKeyword("lottery");
		assertTrue(SpamKeywordItem.isSpamKeyword(ctx, "lottery"));
		// Building suggestions from a message must not store its words: lottery stays a keyword
		// and cheap does not become one.
		assertFalse(SpamKeywordItem.getSuggestList(ctx, "cheap loans today").isEmpty());
		assertTrue(SpamKeywordItem.isSpamKeyword(ctx, "lottery"));
		assertFalse(SpamKeywordItem.isSpamKeyword(ctx, "cheap"));
	}

	@Test
	public void spamKeywordScreenAddsListsAndDeletes() {
		addKeyword("lottery");
		SpamKeywordActivity screen = Robolectric.buildActivity(SpamKeywordActivity.class).setup().get();
		assertEquals(1, rows(screen));

		add(screen, R.id.spam_keyword_menu_add, "casino");
		assertEquals(2, rows(screen));
		// A new engine finds casino in a message, so the keyword added through the screen reaches
		// what detectSpamKeyword checks.
		assertEquals("casino", new CMCEngine(ctx).detectSpamKeyword("Best casino in town"));

		// A duplicate keyword is refused with a toast and no second row is listed.
		add(screen, R.id.spam_keyword_menu_add, "lottery");
		assertEquals(ctx.getString(R.string.ftr_keyword_exists), ShadowToast.getTextOfLatestToast());
		assertEquals(2, rows(screen));

		remove(screen, 0);
		assertEquals(1, rows(screen));
		// Row 0 was lottery, so once it is removed, no keyword matches this message.
		assertNull(new CMCEngine(ctx).detectSpamKeyword("lottery winner"));
	}
}
