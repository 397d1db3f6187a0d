/*
 * Tests of the dashboard a fresh app shows: its counters and last-detection views, the frames and
 * menu items that start History, Settings, scanning and file-picking screens, the once-a-day
 * update popup, and the notifications with the screens they open. Unlike the filtering tests, the
 * app is reset here but not activated. setUp routes AsyncTasks into a paused executor and sets
 * ProtectionConfigs.monitorMode before any screen is built. dashboard() builds the activity, then
 * runs the queued background loads and what they post, so its views hold loaded values. Started
 * activities and services are read from Robolectric's shadows, and a History intent's tab is its
 * NEW_DETECTED_POSITION_EXTRA.
 */
package com.drarato.mobilesec.firstrun;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.drarato.mobilesec.AppProcess;
import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.CMCDashboard;
import com.drarato.mobilesec.CMCNotification;
import com.drarato.mobilesec.engine.CMCEngine;
import com.drarato.mobilesec.popup.PopupActivity;
import com.drarato.mobilesec.scanning.activities.FileSelectionActivity;
import com.drarato.mobilesec.scanning.activities.ScanningConfirmActivity;
import com.drarato.mobilesec.scanning.logic.ScanningTaskCollection;
import com.drarato.mobilesec.scanning.services.ScanningService;
import com.drarato.mobilesec.setting.activities.Settings;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.database.tables.CloneInfoTbl;
import com.drarato.mobilesec.database.tables.DetectedTbl;
import com.drarato.mobilesec.database.tables.RecentSmsTbl;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.history.activities.HistoryActivity;
import com.drarato.mobilesec.setting.configs.ProtectionConfigs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FirstRunDashboardTest {

	private Context context;
	/**
	 * JUnit makes a new test instance per test, so each test gets its own executor.
	 */
	private PausedExecutorService background = new PausedExecutorService();

	@Before
	public void setUp() throws Exception {
		context = AppProcess.reset();
		ShadowPausedAsyncTask.overrideExecutor(background);
		// A static field, so it keeps this value after the test until something sets it again.
		ProtectionConfigs.monitorMode = R.string.set_protection_title_file_off;
	}

	private CMCDashboard dashboard() {
		CMCDashboard dashboard = Robolectric.buildActivity(CMCDashboard.class).setup().get();
		// Runs the loads that onCreate queued, then lets their posted results update the views.
		background.runAll();
		ShadowLooper.idleMainLooper();
		return dashboard;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static int tab(Intent intent) {
		assertEquals(HistoryActivity.class.getName(), intent.getComponent().getClassName());
		// Returns -1 when the intent has no tab extra.
		return intent.getIntExtra("NEW_DETECTED_POSITION_EXTRA", -1);
	}

	private int clickTab(CMCDashboard dashboard, int id) {
		dashboard.findViewById(id).performClick();
		// getNextStartedActivity removes the intent it returns, so each click is checked against
		// its own start.
		return tab(shadowOf(dashboard).getNextStartedActivity());
	}

	private static String started(android.app.Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Null when nothing was started, which the popup test uses to check that no popup
		// appeared.
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void dashboardShowsCounts() {
		SharedPreferences.Editor prefs = CMCConfig.getPrefsEditor(context);
		prefs.putInt("TOTAL_CAPTURED_FILE", 12).putInt("TOTAL_DETECTED_FILE", 3)
				.putInt("TOTAL_CAPTURED_SMS", 5).putInt("TOTAL_SPAM_SMS", 2).commit();
		DatabaseUtils.insert(context, new CloneInfoTbl());
		DetectedTbl captured = new DetectedTbl();
		captured.time = 1; captured.typeScan = 2; captured.statusFile = DetectedTbl.DETECTED;
		captured.pathFile = "/sdcard/a.apk"; captured.nameApp = "a.apk";
		DatabaseUtils.insert(context, captured);
		// The keyword given to updateSpamStatus is shown wrapped in quotes in the dashboard's
		// keyword view.
		RecentSmsTbl sms = new RecentSmsTbl("+84912345678", 1, 0, 0, 1, 0, "win a prize", 1);
		sms.updateSpamStatus(1, 2, "win");
		DatabaseUtils.insert(context, sms);
		CMCDashboard dashboard = dashboard();
		View root = dashboard.findViewById(R.id.main_layout_wrap);
		assertEquals("12 files", text(root, R.id.firstpage_info_total_captured_files));
		assertEquals("3 files", text(root, R.id.firstpage_info_total_detected_files));
		assertEquals("a.apk", text(root, R.id.firstpage_info_detected_file_name));
		assertEquals("5 msges", text(root, R.id.firstpage_info_total_captured_sms));
		assertEquals("2 msges", text(root, R.id.firstpage_info_total_spam));
		assertEquals("+84912345678", text(root, R.id.firstpage_notify_detail_number));
		assertEquals("\"win\"", text(root, R.id.firstpage_notify_detail_keyword));
		// With a detected file stored, this button opens DETECTED_TAB. With an empty database, the
		// next test shows it opens REALTIME_TAB.
		assertEquals(HistoryActivity.DETECTED_TAB, clickTab(dashboard, R.id.firstpage_button_newdetected));
		// Reopened, it shows at once the values of its last load.
		Robolectric.buildActivity(CMCDashboard.class).setup();
		assertEquals("12 files", text(CMCDashboard.instance.getWindow().getDecorView(), R.id.firstpage_info_total_captured_files));
	}

	@Test
	public void framesOpenNamedHistoryTabs() {
		CMCDashboard dashboard = dashboard();
		String[] tabs = context.getResources().getStringArray(R.array.his_name_tab);
		assertEquals(HistoryActivity.REALTIME_TAB, clickTab(dashboard, R.id.firstpage_button_newdetected));
		assertEquals(HistoryActivity.REALTIME_TAB, clickTab(dashboard, R.id.firstpage_layout_total_captured));
		assertEquals(HistoryActivity.DETECTED_TAB, clickTab(dashboard, R.id.firstpage_layout_total_detected));
		assertEquals(HistoryActivity.REALTIME_TAB, clickTab(dashboard, R.id.firstpage_layout_last_captured));
		assertEquals(HistoryActivity.STATISTIC_TAB, clickTab(dashboard, R.id.firstpage_button_hint));
		dashboard.findViewById(R.id.firstpage_button_recent).performClick();
		Intent recent = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(HistoryActivity.SMS_TAB, tab(recent));
		// The tab extra is overridden to DETECTED_TAB, so the pager opens on that page. Its title
		// is the upper-cased his_name_tab entry at that index.
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class,
				new Intent(recent).putExtra("NEW_DETECTED_POSITION_EXTRA", HistoryActivity.DETECTED_TAB)).setup().get();
		ViewPager pager = (ViewPager) history.findViewById(R.id.pager);
		assertEquals(HistoryActivity.DETECTED_TAB, pager.getCurrentItem());
		assertEquals(tabs[HistoryActivity.DETECTED_TAB].toUpperCase(), pager.getAdapter().getPageTitle(pager.getCurrentItem()));
	}

	@Test
	public void optionsMenuOpensScreens() {
		CMCDashboard dashboard = dashboard();
		shadowOf(dashboard).clickMenuItem(R.id.menu_item_history);
		assertEquals(HistoryActivity.class.getName(), started(dashboard));
		shadowOf(dashboard).clickMenuItem(R.id.menu_item_settings);
		assertEquals(Settings.class.getName(), started(dashboard));
		shadowOf(dashboard).clickMenuItem(R.id.menu_item_scan_full);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ScanningService.class.getName(), scan.getComponent().getClassName());
		assertEquals(Arrays.asList("/"), scan.getStringArrayListExtra("SCANNING_FILE_LIST_EXTRA"));
		assertEquals(CMCNotification.FULL_SCAN, scan.getIntExtra("SCANNING_TYPE", 0));
		shadowOf(dashboard).clickMenuItem(R.id.menu_item_scan_custom);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The custom scan first starts file selection for a result. The "files" list sent back is
		// passed on to ScanningConfirmActivity under "items", with CUSTOM_SCAN as its type.
		ShadowActivity.IntentForResult pick = shadowOf(dashboard).getNextStartedActivityForResult();
		assertEquals(FileSelectionActivity.class.getName(), pick.intent.getComponent().getClassName());
		ArrayList<String> files = new ArrayList<String>(Arrays.asList("/sdcard/a.apk"));
		shadowOf(dashboard).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().putStringArrayListExtra("files", files));
		Intent confirm = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(ScanningConfirmActivity.class.getName(), confirm.getComponent().getClassName());
		assertEquals(files, confirm.getStringArrayListExtra("items"));
		assertEquals(CMCNotification.CUSTOM_SCAN, confirm.getIntExtra("scanType", 0));
	}

	@Test
	public void scanMenuRefusedWhileScanRuns() {
		CMCDashboard dashboard = dashboard();
		// ScanningTaskCollection is used through static calls, so the pushed task outlives the
		// test unless the finally block frees it.
		ScanningTaskCollection.pushTask(CMCNotification.SYSTEM_SCAN, null);
		try {
			shadowOf(dashboard).clickMenuItem(R.id.menu_item_scan_full);
			// While a scan is registered, the menu only shows a toast and starts no service.
			assertEquals(context.getString(R.string.firstpage_scanfile_duplicated), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		} finally {
			ScanningTaskCollection.freeTask(CMCNotification.SYSTEM_SCAN);
		}
	}

	@Test
	public void updatePopupOnceADayWhenNewerKnown() throws Exception {
		new CMCEngine(context);
		SharedPreferences prefs = CMCConfig.getPrefs(context);
		// The next-version hashes equal the MD5s of the bundled assets, so the first dashboard
		// starts no popup.
		prefs.edit().putString("HASH_NEXT_VERSION", md5("CMC.Hash.bin")).putString("SIG_NEXT_VERSION", md5("CMC.Sig.bin")).commit();
		assertNull(started(dashboard()));
		// A signature value other than the asset's MD5 makes the next dashboard start the popup
		// with EVENT_UPDATE_DATABASE.
		prefs.edit().putString("SIG_NEXT_VERSION", "0123456789abcdef0123456789abcdef").commit();
		Intent popup = shadowOf(dashboard()).getNextStartedActivity();
		assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
		assertEquals(PopupActivity.EVENT_UPDATE_DATABASE, popup.getIntExtra(PopupActivity.class.getName(), 0));
		PopupActivity shown = Robolectric.buildActivity(PopupActivity.class, popup).setup().get();
		// That event shows only the database-update section.
		assertEquals(View.VISIBLE, shown.findViewById(R.id.dialog_update_database).getVisibility());
		assertEquals(View.GONE, shown.findViewById(R.id.dialog_update_all).getVisibility());
		// A third dashboard on the same day starts no popup, though the signature still differs.
		assertNull(started(dashboard()));
		// The last popup time moves back two days, 2*24*60*60*1000 = 172,800,000 ms. With an app
		// version also set, the popup comes back with EVENT_UPDATE_ALL.
		prefs.edit().putLong("POPUP_LAST_TIME", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L)
				.putString("APP_NEXT_VERSION", "0123456789abcdef0123456789abcdef").commit();
		popup = shadowOf(dashboard()).getNextStartedActivity();
		assertEquals(PopupActivity.EVENT_UPDATE_ALL, popup.getIntExtra(PopupActivity.class.getName(), 0));
	}

	private String md5(String asset) throws Exception {
		java.security.MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
		java.io.InputStream in = context.getAssets().open(asset);
		byte[] buffer = new byte[4096];
		// read returns -1 at the end of the stream, so the loop stops there and adds only the n
		// bytes read each time.
		for (int n; (n = in.read(buffer)) > 0;)
			digest.update(buffer, 0, n);
		in.close();
		// Signum 1 reads the digest as unsigned, and %032x pads to 32 hex digits, so a digest with
		// leading zero bytes keeps them.
		return String.format("%032x", new java.math.BigInteger(1, digest.digest()));
	}

	private static Intent opens(Notification notification) {
		// The screen a notification opens is the intent saved in its PendingIntent.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void notificationsOpenTheirScreens() {
		dashboard();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The ongoing notice is filed under its title's string resource id and has
		// FLAG_ONGOING_EVENT set.
		Notification ongoing = shadowOf(manager).getNotification(R.string.noti_title_default);
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Applying the RemoteViews inflates the notice's layout so its texts can be read.
		View shown = ongoing.contentView.apply(context, null);
		assertEquals(context.getString(R.string.noti_title_default), text(shown, R.id.default_notification_title));
		assertEquals(context.getString(R.string.noti_info_default), text(shown, R.id.default_notification_info_state));
		assertEquals(CMCDashboard.class.getName(), opens(ongoing).getComponent().getClassName());

		CMCNotification scan = new CMCNotification(context, CMCNotification.FULL_SCAN);
		assertTrue(scan.make());
		// The scanned count, 7, is shown in the full-scan notice, and tapping that notice opens
		// STATISTIC_TAB.
		assertTrue(scan.updateScanningNotification("Scanning", "/sdcard", 7, 1));
		shown = shadowOf(manager).getNotification(R.string.noti_title_scan_full).contentView.apply(context, null);
		assertEquals("7", text(shown, R.id.scan_notification_info_total_scanned));
		assertEquals(HistoryActivity.STATISTIC_TAB, tab(opens(shadowOf(manager).getNotification(R.string.noti_title_scan_full))));
		// Each pair maps a disinfection mode to the tab its finished-scan notice opens when
		// threats were found: quarantine to QUARANTINE_TAB, delete to STATISTIC_TAB, disinfection
		// off to DETECTED_TAB.
		int[][] modeTab = { { R.string.set_protection_title_quarantine, HistoryActivity.QUARANTINE_TAB },
				{ R.string.set_protection_title_delete, HistoryActivity.STATISTIC_TAB },
				{ R.string.set_protection_title_disinfection_off, HistoryActivity.DETECTED_TAB } };
		for (int[] pair : modeTab) {
			CMCConfig.getPrefsEditor(context).putInt("ST_AUTO_DISINFECTION_MODE", pair[0]).commit();
			scan.finishNotification("", "done", 10, 2);
			Notification result = shadowOf(manager).getNotification(R.string.noti_title_scan_full);
			assertTrue((result.flags & Notification.FLAG_AUTO_CANCEL) != 0);
			assertEquals(pair[1], tab(opens(result)));
		}
		// With zero found, even under the disinfection-off mode set last, the notice opens
		// STATISTIC_TAB, not DETECTED_TAB.
		scan.finishNotification("", "done", 10, 0);
		assertEquals(HistoryActivity.STATISTIC_TAB, tab(opens(shadowOf(manager).getNotification(R.string.noti_title_scan_full))));

		// The finished SMS notice is filed under the default title's id and opens SMS_TAB.
		new CMCNotification(context, CMCNotification.SMS).finishNotification("", "spam", 5, 2);
		assertEquals(HistoryActivity.SMS_TAB, tab(opens(shadowOf(manager).getNotification(R.string.noti_title_default))));
	}
}
