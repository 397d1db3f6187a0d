/*
 * Robolectric tests cover on-demand and realtime scanning, the folder picker and scan
 * confirmation, the per-type scan slots in ScanningTaskCollection, and the History tabs that
 * delete, quarantine, ignore, restore and clear results. setUp builds a "scan" folder on the
 * emulated card holding a hash-sample file, a signature-sample file, a clean file and a
 * hash-sample file in a folder added to the engine's exclusions, plus one file outside the folder;
 * auto-disinfection is switched off. AsyncTasks run on a paused executor, which flush() drains
 * together with the main looper. The service is driven through ServiceController, and scan() polls
 * until the service stops itself. The public static helpers and samples are also used by
 * ProtectionTest.
 */
package com.drarato.mobilesec.scanning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.drarato.mobilesec.AppProcess;
import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.CMCDashboard;
import com.drarato.mobilesec.CMCNotification;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.database.tables.DetectedTbl;
import com.drarato.mobilesec.database.tables.ScanTbl;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.engine.CMCEngine;
import com.drarato.mobilesec.history.activities.HistoryActivity;
import com.drarato.mobilesec.history.fragments.JailFragment;
import com.drarato.mobilesec.history.fragments.StatisticsFragment;
import com.drarato.mobilesec.scanning.activities.FileCheckListItem;
import com.drarato.mobilesec.protection.monitor.bases.EventStack;
import com.drarato.mobilesec.protection.monitor.bases.RecursiveFileObserver;
import com.drarato.mobilesec.protection.monitor.tasks.StartWatchingTask;
import com.drarato.mobilesec.scanning.logic.ScanningTask;
import com.drarato.mobilesec.scanning.logic.ScanningTaskCollection;
import com.drarato.mobilesec.scanning.logic.ScanningTaskStatus;
import com.drarato.mobilesec.scanning.activities.FileSelectionActivity;
import com.drarato.mobilesec.scanning.activities.ScanningConfirmActivity;
import com.drarato.mobilesec.scanning.services.ScanningService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.util.concurrent.PausedExecutorService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanningTest {

	/**
	 * Files with this content are expected to be reported as Test.HashSample.
	 */
	public static final String HASH = "engine hash test sample";
	/**
	 * Files with this content are expected to be reported as Test.SigSample.
	 */
	public static final String SIG = "xx ENGINE-SIGNATURE-TEST-PATTERN yy";

	Application app;
	/**
	 * The four sample files under "scan", set in setUp.
	 */
	File card, hashFile, sigFile, cleanFile, excludedFile;

	@Before
	public void setUp() throws Exception {
		app = AppProcess.reset();
		card = Environment.getExternalStorageDirectory();
		remove(card, false);
		ShadowPausedAsyncTask.overrideExecutor(background);
		// With disinfection off, detected files stay in place unless a test picks another mode.
		mode("ST_AUTO_DISINFECTION_MODE", R.string.set_protection_title_disinfection_off);
		File dir = new File(card, "scan");
		dir.mkdirs();
		hashFile = write(new File(dir, "a.bin"), HASH);
		sigFile = write(new File(dir, "b.txt"), SIG);
		cleanFile = write(new File(dir, "c.txt"), "clean text");
		// Same content as hashFile, but inside the folder that is excluded below.
		excludedFile = write(new File(dir, "skip/d.bin"), HASH);
		// Lies outside the chosen folder, so a custom scan of "scan" never reaches it.
		write(new File(card, "other.txt"), "not chosen");
		CMCEngine engine = new CMCEngine(app);
		engine.addExclusion(excludedFile.getParent());
		// The exclusion is dumped so engines built later see it.
		engine.dumpExclusionDb();
	}

	/** Empties a folder (and removes it with self): the card is a folder on disk, which outlives a test. */
	public static void remove(File f, boolean self) {
		// listFiles() returns null for a plain file or an unreadable path; such an entry is then
		// only deleted.
		File[] children = f.listFiles();
		if (children != null)
			for (File child : children)
				remove(child, true);
		// Passing self as false empties the folder but keeps it, which is how the card root is
		// cleared.
		if (self)
			f.delete();
	}

	final PausedExecutorService background = new PausedExecutorService();

	/**
	 * Preferences store the chosen option as the int id of its string resource.
	 */
	void mode(String key, int value) {
		CMCConfig.getPrefsEditor(app).putInt(key, value).commit();
	}

	/** Runs the queued background tasks and the main looper until both are idle. */
	void flush() {
		// Alternates the main looper and the background executor, since each can queue work for
		// the other, until a runAll() runs nothing.
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.runAll() > 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static File write(File f, String text) throws IOException {
		// Creates missing parent folders and overwrites any existing file; returning f lets
		// callers build and write in one expression.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(text.getBytes("UTF-8"));
		}
		return f;
	}

	static void accept() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the service on the intent until it stops itself. */
	static void scan(Intent intent) throws InterruptedException {
		// One start command with start id 1; the work is expected to end with stopSelf.
		ServiceController<ScanningService> c = Robolectric.buildService(ScanningService.class, intent).create()
				.startCommand(0, 1);
		// Polls at most 1000 times with 10 ms sleeps, about ten seconds, idling the main looper
		// each time so posted completions get through.
		for (int i = 0; i < 1000 && !shadowOf(c.get()).isStoppedBySelf(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		c.destroy();
	}

	static List<DetectedTbl> detected() {
		// A null selection and null arguments return every DetectedTbl row.
		return DatabaseUtils.getSelectionList(RuntimeEnvironment.getApplication(), DetectedTbl.class, null, null);
	}

	/**
	 * Matches on the absolute path and returns the first such row, or null when the file has no
	 * row.
	 */
	public static DetectedTbl row(File f) {
		for (DetectedTbl row : detected())
			if (row.pathFile.equals(f.getAbsolutePath()))
				return row;
		return null;
	}

	static String path(ListView list, int pos) {
		// Items in the picker lists are FileCheckListItem objects.
		return ((FileCheckListItem) list.getItemAtPosition(pos)).file.getAbsolutePath();
	}

	/** The text of a view of the notification whose id is a title id. */
	public static String notification(int titleId, int viewId) {
		Application app = RuntimeEnvironment.getApplication();
		// Notifications are posted under the id of their title string, so titleId finds the one to
		// read.
		android.app.Notification n = shadowOf((android.app.NotificationManager) app
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(titleId);
		// The notification's RemoteViews are inflated into a throwaway FrameLayout so a view can
		// be read by id.
		View view = n.contentView.apply(app, new android.widget.FrameLayout(app));
		return ((android.widget.TextView) view.findViewById(viewId)).getText().toString();
	}

	static List<ScanTbl> scans() {
		return DatabaseUtils.getSelectionList(RuntimeEnvironment.getApplication(), ScanTbl.class, null, null);
	}

	@Test
	public void customScanRecordsInfectedFiles() throws Exception {
		CMCDashboard dash = Robolectric.buildActivity(CMCDashboard.class).setup().get();
		shadowOf(dash).clickMenuItem(R.id.menu_item_scan_custom);
		// Accepting the prompt makes the dashboard start the first picker level for a result.
		accept();
		// Walk down from "/" to the card's "scan" folder, check it and finish every level.
		String target = new File(card, "scan").getAbsolutePath();
		List<Activity> levels = new ArrayList<Activity>(Arrays.asList(dash));
		List<Intent> intents = new ArrayList<Intent>();
		FileSelectionActivity level;
		ListView list;
		int pos;
		// Each pass builds the level the last activity started, then scans its list from the
		// bottom for the entry that is the target or one of its folders; the trailing "/" keeps
		// "/sd" from matching "/sdcard". If the entry is not the target, clicking it opens the
		// next level.
		do {
			intents.add(shadowOf(levels.get(levels.size() - 1)).getNextStartedActivityForResult().intent);
			levels.add(level = Robolectric.buildActivity(FileSelectionActivity.class, intents.get(intents.size() - 1)).setup().get());
			list = (ListView) level.findViewById(R.id.headered_list_main_list);
			for (pos = list.getCount() - 1; !(target + "/").startsWith(path(list, pos) + "/"); pos--);
			if (!target.equals(path(list, pos)))
				level.onItemClick(list, null, pos, pos);
		} while (!target.equals(path(list, pos)));
		// populateItems() creates the row views, so the checkbox of the target row can be clicked.
		shadowOf(list).populateItems();
		list.getChildAt(pos).findViewById(R.id.item_check_box).performClick();
		level.onFinishButtonClick(null);
		// Results are passed back from the deepest level up to the dashboard, each parent
		// receiving its child's result code and intent.
		for (int i = intents.size(); i > 0; i--)
			shadowOf(levels.get(i - 1)).receiveResult(intents.get(i - 1), shadowOf(levels.get(i)).getResultCode(),
					shadowOf(levels.get(i)).getResultIntent());
		Intent confirmIntent = shadowOf(dash).getNextStartedActivity();
		ScanningConfirmActivity confirm = Robolectric.buildActivity(ScanningConfirmActivity.class, confirmIntent).setup().get();
		ListView items = (ListView) confirm.findViewById(R.id.headered_list_main_list);
		// The confirm screen lists only the chosen folder, and starting it launches the service
		// with scan type 5.
		assertEquals(1, items.getCount());
		assertEquals(target, items.getItemAtPosition(0).toString());
		confirm.onStartButtonClick(null);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(5, service.getIntExtra("SCANNING_TYPE", 0));
		scan(service);

		// Two rows, for the hash and signature samples; the clean file gets none.
		assertEquals(2, detected().size());
		assertEquals("Test.HashSample", row(hashFile).nameMalware);
		assertEquals("Test.SigSample", row(sigFile).nameMalware);
		assertEquals(DetectedTbl.DETECTED, row(sigFile).statusFile);
		assertNull(row(cleanFile));
		assertEquals(app.getString(R.string.scn_result_infected), notification(R.string.noti_title_scan_ondemand, R.id.scan_notification_detail_state));
		ScanTbl scan = scans().get(0);
		assertEquals(5, scan.scanType);
		// The scan row counts four scanned and two infected for the chosen folder.
		assertEquals(4, scan.totalScanned);
		assertEquals(2, scan.totalInfected);
	}

	@Test
	public void fullScanIsSingleAndStopsFromStatisticsTab() throws Exception {
		CMCDashboard dash = Robolectric.buildActivity(CMCDashboard.class).setup().get();
		// The History screen is built before the scan so its statistics tab can stop it.
		HistoryActivity history = history(HistoryActivity.STATISTIC_TAB);
		shadowOf(dash).clickMenuItem(R.id.menu_item_scan_full);
		accept();
		Intent service = shadowOf(app).getNextStartedService();
		// A full scan is type 6 and its list starts at "/".
		assertEquals(6, service.getIntExtra("SCANNING_TYPE", 0));
		assertEquals("/", service.getStringArrayListExtra("SCANNING_FILE_LIST_EXTRA").get(0));
		// The service is started but not waited for, so the full scan is still running below.
		ServiceController<ScanningService> full = Robolectric.buildService(ScanningService.class, service).create()
				.startCommand(0, 1);

		// A second scan of types 3-6 is refused while this one runs.
		shadowOf(dash).clickMenuItem(R.id.menu_item_scan_custom);
		assertEquals(app.getString(R.string.firstpage_scanfile_duplicated), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());

		// The stop button on the statistics tab stops the service, and destroying it lets the scan
		// end.
		history.findViewById(R.id.tab_statistics_button_scanning_stop).performClick();
		assertEquals(ScanningService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		full.destroy();
		// Polls for up to about ten seconds until type 6 may start again, that is until the slot
		// is freed.
		for (int i = 0; i < 1000 && !ScanningTaskCollection.canStartTask(6); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(ScanningTaskCollection.canStartTask(6));
		ScanTbl scan = scans().get(0);
		assertEquals(6, scan.scanType);
		// The %1$s placeholder is stripped from the stop text, and what remains is checked as a
		// prefix of the notification text.
		assertTrue(notification(R.string.noti_title_scan_full, R.id.scan_notification_detail_state).startsWith(app.getString(R.string.scn_result_stop).replace("%1$s", "")));
		// After the flush, the statistics tab shows its clear-all layout.
		flush();
		assertEquals(View.VISIBLE, history.findViewById(R.id.tab_statistics_layout_clear_all).getVisibility());
	}

	@Test
	public void aStartRefusedWhileAFullScanRunsLeavesThatScanToTheService() throws Exception {
		Intent full = new Intent(app, ScanningService.class).putExtra("SCANNING_TYPE", 6)
				.putStringArrayListExtra("SCANNING_FILE_LIST_EXTRA", new ArrayList<String>(Arrays.asList("/")));
		ServiceController<ScanningService> c = Robolectric.buildService(ScanningService.class, full).create().startCommand(0, 1);
		// A realtime request (type 2) arrives in the same service while the type 6 scan runs; the
		// service must not stop itself and must leave the running scan alone.
		c.withIntent(scanIntent(2, cleanFile)).startCommand(0, 2);
		assertFalse(shadowOf(c.get()).isStoppedBySelf());
		c.destroy();
		// The type 6 slot is freed only after the destroy.
		for (int i = 0; i < 1000 && !ScanningTaskCollection.canStartTask(6); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(ScanningTaskCollection.canStartTask(6));
	}

	@Test
	public void twoScansOfOneServiceEachFreeTheirOwnSlot() throws Exception {
		// Two scans of different types run in one service instance.
		ServiceController<ScanningService> c = Robolectric.buildService(ScanningService.class, scanIntent(2, hashFile)).create()
				.startCommand(0, 1);
		c.withIntent(scanIntent(0, cleanFile)).startCommand(0, 2);
		// Waits until both slots 0 and 2 are empty, so each scan must free its own slot.
		for (int i = 0; i < 1000 && (ScanningTaskCollection.getTask(0) != null || ScanningTaskCollection.getTask(2) != null); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(ScanningTaskCollection.getTask(2));
		assertNull(ScanningTaskCollection.getTask(0));
	}

	static Intent scanIntent(int type, File f) {
		// Builds a service intent with a scan type and a one-file list.
		return new Intent(RuntimeEnvironment.getApplication(), ScanningService.class).putExtra("SCANNING_TYPE", type)
				.putStringArrayListExtra("SCANNING_FILE_LIST_EXTRA", new ArrayList<String>(Arrays.asList(f.getPath())));
	}

	@Test
	public void aTaskWithoutCallbackRunsItsQueuedCallsHarmlessly() throws Exception {
		// The task is started directly with one clean file, and its callback is removed at once.
		ScanningTask task = new ScanningTask(app, Arrays.asList(cleanFile.getPath()), 5);
		task.start();
		task.removeCallback();
		// The loop waits only for the COMPLETED state; the later idle then runs the calls the task
		// posted without a callback, which must not throw.
		for (int i = 0; i < 1000 && task.status.state != ScanningTaskStatus.State.COMPLETED; i++)
			Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, task.status.numScanned);
	}

	@Test
	public void finishNotificationRefusesATypeWithoutNotification() {
		// ENGINE_UPDATE is a notification type with no finish notification, so the call returns
		// false.
		assertFalse(new CMCNotification(app, CMCNotification.ENGINE_UPDATE).finishNotification("", "", 0, 0));
	}

	@Test
	public void systemAndExternalScansFromTheDashboard() throws Exception {
		CMCDashboard dash = Robolectric.buildActivity(CMCDashboard.class).setup().get();
		// The system-memory panel starts a type 3 scan, and the external-memory panel a type 4
		// scan whose list includes the card root.
		dash.findViewById(R.id.firstpage_layout_system_memory_status).performClick();
		accept();
		Intent system = shadowOf(app).getNextStartedService();
		assertEquals(3, system.getIntExtra("SCANNING_TYPE", 0));
		scan(system);
		dash.findViewById(R.id.firstpage_layout_extra_memory_status).performClick();
		accept();
		Intent external = shadowOf(app).getNextStartedService();
		assertEquals(4, external.getIntExtra("SCANNING_TYPE", 0));
		assertTrue(external.getStringArrayListExtra("SCANNING_FILE_LIST_EXTRA").contains(card.getAbsolutePath()));
		scan(external);
		// Across both scans the only rows are the two samples in "scan", and each scan writes one
		// ScanTbl row.
		assertEquals(2, detected().size());
		assertEquals(2, scans().size());
	}

	@Test
	public void scanThatReachesNoFileFreesItsSlot() throws Exception {
		File empty = new File(card, "empty");
		empty.mkdirs();
		Intent intent = new Intent(app, ScanningService.class)
				.putStringArrayListExtra("SCANNING_FILE_LIST_EXTRA", new ArrayList<String>(Arrays.asList(empty.getPath())))
				.putExtra("SCANNING_TYPE", 5);
		// The folder is empty, so the scan reaches no file, yet the type 5 slot is freed and the
		// row records zero scanned.
		scan(intent);
		assertTrue(ScanningTaskCollection.canStartTask(5));
		assertEquals(0, scans().get(0).totalScanned);
	}

	@Test
	public void historyDetectedAndQuarantineTabs() throws Exception {
		for (File f : new File[] { hashFile, sigFile, cleanFile })
			new DetectedTbl(app, 1, 5, f.getAbsolutePath()).update(app, "Test.HashSample");
		HistoryActivity history = history(HistoryActivity.DETECTED_TAB);
		flush();
		ListView list = (ListView) history.findViewById(R.id.dectected_fragmnent_list);
		assertEquals(3, list.getCount());

		// Delete removes both the file and its row.
		check(list, hashFile, R.id.tab_detected_cb);
		history.findViewById(R.id.tab_detected_delete).performClick();
		accept();
		flush();
		assertFalse(hashFile.exists());
		assertNull(row(hashFile));

		// Quarantine moves the file away and marks the row QUARANTINED.
		check(list, sigFile, R.id.tab_detected_cb);
		history.findViewById(R.id.tab_detected_quarantine).performClick();
		accept();
		flush();
		assertFalse(sigFile.exists());
		assertEquals(DetectedTbl.QUARANTINED, row(sigFile).statusFile);

		// Ignore keeps the file but drops its row, which empties the detected list.
		check(list, cleanFile, R.id.tab_detected_cb);
		history.findViewById(R.id.tab_detected_ignore).performClick();
		accept();
		flush();
		assertTrue(cleanFile.exists());
		assertNull(row(cleanFile));
		assertEquals(0, list.getCount());

		// The quarantine tab lists the quarantined file, and restoring it brings the file back and
		// empties the tab.
		ListView jail = (ListView) history.findViewById(R.id.quarantine_fragmnent_list);
		assertEquals(1, jail.getCount());
		check(jail, sigFile, R.id.tab_quarantine_cb);
		history.findViewById(R.id.tab_quarantine_restore).performClick();
		accept();
		flush();
		assertTrue(sigFile.exists());
		assertEquals(0, jail.getCount());

		// The file is detected and quarantined again through the row API, and the jail tab reloads
		// through onLoadTask before the delete.
		new DetectedTbl(app, 1, 5, sigFile.getAbsolutePath()).update(app, "Test.SigSample");
		row(sigFile).quarantineDetected(app);
		String quarantined = row(sigFile).pathQuarantine;
		JailFragment.instance.onLoadTask(history);
		flush();
		check(jail, sigFile, R.id.tab_quarantine_cb);
		history.findViewById(R.id.tab_quarantine_delete).performClick();
		accept();
		flush();
		// Deleting from quarantine removes the quarantined copy and the row.
		assertFalse(new File(quarantined).exists());
		assertNull(row(sigFile));
	}

	@Test
	public void historyStatisticsAndRealtimeClearAll() throws Exception {
		// Two scan rows of types 5 and 2, and two detection rows, one clean and one quarantined.
		DatabaseUtils.insert(app, new ScanTbl(5));
		DatabaseUtils.insert(app, new ScanTbl(2));
		new DetectedTbl(app, 2, 2, cleanFile.getAbsolutePath()).update(app, null);
		new DetectedTbl(app, 2, 2, sigFile.getAbsolutePath()).update(app, "Test.SigSample");
		row(sigFile).quarantineDetected(app);
		HistoryActivity history = history(HistoryActivity.STATISTIC_TAB);
		flush();
		ListView stats = (ListView) history.findViewById(R.id.statistic_list_item_list);
		// The statistics list shows one of the two scan rows, and clear-all empties it.
		assertEquals(1, stats.getCount());
		history.findViewById(R.id.tab_statistics_button_clear_all).performClick();
		accept();
		flush();
		assertEquals(0, stats.getCount());
		ListView realtime = (ListView) history.findViewById(R.id.realtime_fragmnent_list);
		// The realtime tab lists both detection rows, and its clear-all removes the clean row.
		assertEquals(2, realtime.getCount());
		history.findViewById(R.id.tab_realtime_clear_all).performClick();
		accept();
		flush();
		assertEquals(0, realtime.getCount());
		assertNull(row(cleanFile));
		// the quarantined file leaves the realtime list only: the Quarantine tab restores it
		history = history(HistoryActivity.QUARANTINE_TAB);
		flush();
		ListView jail = (ListView) history.findViewById(R.id.quarantine_fragmnent_list);
		check(jail, sigFile, R.id.tab_quarantine_cb);
		history.findViewById(R.id.tab_quarantine_restore).performClick();
		accept();
		flush();
		assertTrue(sigFile.exists());
	}

	@Test
	public void historyButtonsAndMenusBeforeTheFirstLoadDoNothing() {
		// The tabs' loads are still queued on the paused executor, since nothing is flushed here.
		HistoryActivity history = history(HistoryActivity.DETECTED_TAB);
		// the loads still wait in the background
		history.findViewById(R.id.tab_realtime_clear_all).performClick();
		history.findViewById(R.id.tab_detected_delete).performClick();
		history.findViewById(R.id.tab_quarantine_restore).performClick();
		// Menu ids 0 to 2 on the detected tab and 0 to 1 on the quarantine tab are clicked as
		// well; none of this may open a dialog.
		for (int id = 0; id < 3; id++)
			shadowOf(history).clickMenuItem(id);
		history = history(HistoryActivity.QUARANTINE_TAB);
		for (int id = 0; id < 2; id++)
			shadowOf(history).clickMenuItem(id);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void historyListsLoadAfterPauseAndChangeOnlyOnTheUiThread() throws Exception {
		// One scan row and one detection row of each kind, so every list should hold one entry.
		DatabaseUtils.insert(app, new ScanTbl(5));
		new DetectedTbl(app, 2, 2, cleanFile.getAbsolutePath()).update(app, null);
		new DetectedTbl(app, 1, 5, hashFile.getAbsolutePath()).update(app, "Test.HashSample");
		new DetectedTbl(app, 1, 5, sigFile.getAbsolutePath()).update(app, "Test.SigSample");
		row(sigFile).quarantineDetected(app);
		List<ActivityController<HistoryActivity>> screens = new ArrayList<ActivityController<HistoryActivity>>();
		List<ListView> lists = new ArrayList<ListView>();
		for (int tab : new int[] { HistoryActivity.STATISTIC_TAB, HistoryActivity.DETECTED_TAB }) {
			// left and back before the lists have loaded
			ActivityController<HistoryActivity> screen = screen(tab).pause().resume();
			screens.add(screen);
			for (int id : new int[] { R.id.statistic_list_item_list, R.id.realtime_fragmnent_list,
					R.id.dectected_fragmnent_list, R.id.quarantine_fragmnent_list })
				if (screen.get().findViewById(id) != null)
					lists.add((ListView) screen.get().findViewById(id));
		}
		flush();
		for (ListView list : lists)
			assertEquals(1, list.getCount());
		// Every row is deleted, and pause and resume queue reloads.
		for (DetectedTbl row : detected())
			DatabaseUtils.delete(app, row);
		DatabaseUtils.delete(app, scans().get(0));
		for (ActivityController<HistoryActivity> screen : screens)
			screen.pause().resume();
		// Only the background part runs here, without idling the main looper, so any list change
		// must still be waiting on the UI thread.
		background.runAll();
		// until a reload is posted, its list and the list's adapter agree
		for (ListView list : lists)
			assertEquals(list.getCount(), list.getAdapter().getCount());
		flush();
		for (ListView list : lists)
			assertEquals(0, list.getCount());
	}

	@Test
	public void historyTasksEndAfterTheScreenIsLeft() throws Exception {
		new DetectedTbl(app, 1, 5, hashFile.getAbsolutePath()).update(app, "Test.HashSample");
		new DetectedTbl(app, 1, 5, sigFile.getAbsolutePath()).update(app, "Test.SigSample");
		row(sigFile).quarantineDetected(app);
		// Two History screens, one on the detected tab and one on statistics; both load in the
		// flush.
		ActivityController<HistoryActivity> files = screen(HistoryActivity.DETECTED_TAB);
		ActivityController<HistoryActivity> stats = screen(HistoryActivity.STATISTIC_TAB);
		flush();
		HistoryActivity history = files.get();
		check((ListView) history.findViewById(R.id.dectected_fragmnent_list), hashFile, R.id.tab_detected_cb);
		// The quarantine and the restore are confirmed but not flushed, so both are still queued
		// when the screen is destroyed.
		history.findViewById(R.id.tab_detected_quarantine).performClick();
		accept();
		check((ListView) history.findViewById(R.id.quarantine_fragmnent_list), sigFile, R.id.tab_quarantine_cb);
		history.findViewById(R.id.tab_quarantine_restore).performClick();
		accept();
		// the user leaves while the quarantine and the restore still run
		files.pause().stop().destroy();
		// a scan ends while History is in the background, which is then closed
		stats.pause().stop();
		// The statistics screen is told that a scan has finished while it is stopped, and is then
		// destroyed.
		StatisticsFragment.instance.setFinishStatus();
		stats.destroy();
		// The queued work runs after every screen is gone, and its file changes must still take
		// effect.
		flush();
		assertEquals(DetectedTbl.QUARANTINED, row(hashFile).statusFile);
		assertTrue(sigFile.exists());
	}

	HistoryActivity history(int tab) {
		return screen(tab).get();
	}

	ActivityController<HistoryActivity> screen(int tab) {
		// The extra picks the tab the screen opens on.
		Intent intent = new Intent(app, HistoryActivity.class).putExtra("NEW_DETECTED_POSITION_EXTRA", tab);
		return Robolectric.buildActivity(HistoryActivity.class, intent).setup();
	}

	void check(ListView list, File f, int checkbox) {
		// Row views exist only after populateItems(); each row is matched on its file-name text,
		// the detected tab's or the quarantine tab's by which checkbox id is passed, and every
		// matching row's box is clicked.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (f.getAbsolutePath().equals(((android.widget.TextView) row.findViewById(checkbox == R.id.tab_detected_cb
					? R.id.tab_detected_file_name : R.id.tab_quarantine_file_name)).getText().toString()))
				row.findViewById(checkbox).performClick();
		}
	}

	@Test
	public void realtimeMonitorScansAFileWrittenInAWatchedFolder() throws Exception {
		// The monitor is set to its default mode and disinfection to quarantine, so the detected
		// file is moved away.
		mode("ST_FILE_MONITOR_MODE", R.string.set_protection_title_default);
		mode("ST_AUTO_DISINFECTION_MODE", R.string.set_protection_title_quarantine);
		File written = write(new File(card, "download/new.bin"), HASH);
		StartWatchingTask.execute(app);
		flush();
		assertTrue(RecursiveFileObserver.isRegistered);
		// The observer list is a private static field, read by reflection to feed events to the
		// first observer by hand.
		java.lang.reflect.Field observers = RecursiveFileObserver.class.getDeclaredField("observerList");
		observers.setAccessible(true);
		RecursiveFileObserver observer = ((List<RecursiveFileObserver>) observers.get(null)).get(0);
		try {
			// Two MODIFY events followed by CLOSE_WRITE start a realtime scan (type 2) of the
			// written file.
			observer.onEvent(FileObserver.MODIFY, written.getPath());
			observer.onEvent(FileObserver.MODIFY, written.getPath());
			observer.onEvent(FileObserver.CLOSE_WRITE, written.getPath());
			Intent intent = shadowOf(app).getNextStartedService();
			assertEquals(2, intent.getIntExtra("SCANNING_TYPE", 0));
			assertEquals(written.getPath(), intent.getStringArrayListExtra("SCANNING_FILE_LIST_EXTRA").get(0));
			scan(intent);
		} finally {
			RecursiveFileObserver.unregister(app);
		}
		// The realtime counters count one captured and one detected file.
		assertEquals(1, CMCConfig.getPrefs(app).getInt("TOTAL_CAPTURED_FILE", 0));
		assertEquals(1, CMCConfig.getPrefs(app).getInt("TOTAL_DETECTED_FILE", 0));
		assertFalse(written.exists());
		assertEquals(DetectedTbl.QUARANTINED, row(written).statusFile);
	}

	@Test
	public void autoDisinfectionDeleteAndCleanRealtimeFiles() throws Exception {
		mode("ST_AUTO_DISINFECTION_MODE", R.string.set_protection_title_delete);
		// The intent has no SCANNING_TYPE, only a list of two files; with delete mode the
		// signature file is removed and the clean one gets a CLEAR row.
		scan(new Intent(app, ScanningService.class).putExtra("SCANNING_FILE_LIST_EXTRA",
				new ArrayList<String>(Arrays.asList(sigFile.getPath(), cleanFile.getPath()))));
		assertFalse(sigFile.exists());
		assertEquals(DetectedTbl.DELETED, row(sigFile).statusFile);
		assertTrue(cleanFile.exists());
		assertEquals(DetectedTbl.CLEAR, row(cleanFile).statusFile);
		// Both files count as captured, and only one as detected.
		assertEquals(2, CMCConfig.getPrefs(app).getInt("TOTAL_CAPTURED_FILE", 0));
		assertEquals(1, CMCConfig.getPrefs(app).getInt("TOTAL_DETECTED_FILE", 0));
	}

	@Test
	public void eventStackStartsARealtimeScanOnlyForAWrittenFile() {
		int m = FileObserver.MODIFY, w = FileObserver.CLOSE_WRITE, n = FileObserver.CLOSE_NOWRITE;
		// The first three sequences end in a scan, the last three don't.
		int[][] sequences = { { m, m, w }, { m, w, w }, { m, w, n }, { m, w }, { w, w }, { m, n, w } };
		for (int i = 0; i < sequences.length; i++) {
			// A fresh stack per sequence, and each check consumes at most one started service, so
			// a start from one sequence cannot count for the next.
			EventStack stack = new EventStack(app);
			for (int e : sequences[i])
				stack.pushEvent(e, "/f");
			assertEquals(i < 3, shadowOf(app).getNextStartedService() != null);
		}
	}

	@Test
	public void fileSelectionKeepsAFolderCheckedOnlyWithAllItsChildren() throws Exception {
		// The picker opens at the card root, whose first entry is the "scan" folder.
		Intent top = new Intent(app, FileSelectionActivity.class).putExtra("baseDir", card.getPath());
		FileSelectionActivity parent = Robolectric.buildActivity(FileSelectionActivity.class, top).setup().get();
		ListView list = (ListView) parent.findViewById(R.id.headered_list_main_list);
		shadowOf(list).populateItems();
		// Checking the folder and then opening it shows its four entries in the child level.
		list.getChildAt(0).findViewById(R.id.item_check_box).performClick();
		parent.onItemClick(list, null, 0, 0);
		Intent open = shadowOf(parent).getNextStartedActivityForResult().intent;
		FileSelectionActivity child = Robolectric.buildActivity(FileSelectionActivity.class, open).setup().get();
		ListView rows = (ListView) child.findViewById(R.id.headered_list_main_list);
		shadowOf(rows).populateItems();
		assertEquals(4, rows.getCount());
		// Unchecking one child and going up clears the folder's own check in the parent.
		rows.getChildAt(1).findViewById(R.id.item_check_box).performClick();
		child.onUpButtonClick(null);
		shadowOf(parent).receiveResult(open, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		assertFalse(((FileCheckListItem) list.getItemAtPosition(0)).isSelected);
		parent.onFinishButtonClick(null);
		// Finishing returns the three remaining children without the unchecked one, and discarding
		// afterwards sets RESULT_CANCELED.
		List<String> files = shadowOf(parent).getResultIntent().getStringArrayListExtra("files");
		assertEquals(3, files.size());
		assertFalse(files.contains(path(rows, 1)));
		parent.onDiscardButtonClick(null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(parent).getResultCode());

		// A long press removes an item from the confirmation list before the start.
		Intent confirmIntent = new Intent(app, ScanningConfirmActivity.class).putExtra("scanType", 5)
				.putStringArrayListExtra("items", new ArrayList<String>(Arrays.asList(hashFile.getPath(), sigFile.getPath())));
		ScanningConfirmActivity confirm = Robolectric.buildActivity(ScanningConfirmActivity.class, confirmIntent).setup().get();
		ListView items = (ListView) confirm.findViewById(R.id.headered_list_main_list);
		shadowOf(items).populateItems();
		// A long press opens a menu; item 0 followed by the confirm removes the first file, so
		// only the signature file is sent to the service.
		items.getChildAt(0).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		accept();
		confirm.onStartButtonClick(null);
		assertEquals(Arrays.asList(sigFile.getPath()),
				shadowOf(app).getNextStartedService().getStringArrayListExtra("SCANNING_FILE_LIST_EXTRA"));
	}

	@Test
	public void fileSelectionOpensAFolderUncheckedInACheckedOneUnchecked() throws Exception {
		Intent top = new Intent(app, FileSelectionActivity.class).putExtra("baseDir", card.getPath());
		FileSelectionActivity parent = Robolectric.buildActivity(FileSelectionActivity.class, top).setup().get();
		ListView list = (ListView) parent.findViewById(R.id.headered_list_main_list);
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.item_check_box).performClick();
		parent.onItemClick(list, null, 0, 0);
		FileSelectionActivity child = Robolectric.buildActivity(FileSelectionActivity.class,
				shadowOf(parent).getNextStartedActivityForResult().intent).setup().get();
		ListView rows = (ListView) child.findViewById(R.id.headered_list_main_list);
		shadowOf(rows).populateItems();
		// The first entry inside "scan" is the excluded folder.
		assertEquals(excludedFile.getParent(), path(rows, 0));
		// Its box is clicked inside the checked "scan" level, so it becomes unchecked; the level
		// opened for it then shows its file unselected.
		rows.getChildAt(0).findViewById(R.id.item_check_box).performClick();
		child.onItemClick(rows, null, 0, 0);
		FileSelectionActivity skip = Robolectric.buildActivity(FileSelectionActivity.class,
				shadowOf(child).getNextStartedActivityForResult().intent).setup().get();
		ListView skipped = (ListView) skip.findViewById(R.id.headered_list_main_list);
		assertFalse(((FileCheckListItem) skipped.getItemAtPosition(0)).isSelected);
	}
}
