/*
 * Robolectric tests cover the protection side: scanning newly added packages, the popup panel's
 * quarantine and uninstall actions, the install and uninstall controllers, the safe-installer
 * screen, and the file monitor started by boot, storage events and StartWatchingTask. Every
 * AsyncTask is routed to a paused executor, so background work runs only when flush() drains it
 * together with the main looper. Files live on the emulated external card, which is emptied before
 * each test, and the sample contents and row lookups come from ScanningTest's public helpers. Test
 * APKs are copies of the build's packed resources, and the MD5 of such a copy can be put into the
 * engine's hash database.
 */
package com.drarato.mobilesec.protection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drarato.mobilesec.AppProcess;
import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.database.tables.DetectedTbl;
import com.drarato.mobilesec.engine.CMCEngine;
import com.drarato.mobilesec.packages.controllers.InstallController;
import com.drarato.mobilesec.packages.controllers.UninstallController;
import com.drarato.mobilesec.packages.tasks.ProcessingTask;
import com.drarato.mobilesec.popup.PopupActivity;
import com.drarato.mobilesec.protection.activities.ProtectionActivity;
import com.drarato.mobilesec.protection.monitor.bases.RecursiveFileObserver;
import com.drarato.mobilesec.protection.monitor.tasks.StartWatchingTask;
import com.drarato.mobilesec.protection.receivers.PackageReceiver;
import com.drarato.mobilesec.protection.receivers.StorageActionReceiver;
import com.drarato.mobilesec.scanning.ScanningTest;
import com.drarato.mobilesec.utils.PackageManagerUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProtectionTest {

	/**
	 * The application returned by AppProcess.reset(); every receiver, controller and prefs call
	 * here uses it.
	 */
	Application app;
	/**
	 * The emulated external storage root; apk() and the tests write their files under it.
	 */
	File card;
	/**
	 * Holds queued AsyncTask work until runAll() is called, so each test chooses when background
	 * steps happen.
	 */
	final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void setUp() throws Exception {
		app = AppProcess.reset();
		card = Environment.getExternalStorageDirectory();
		// The card is a real folder on disk, so it is emptied while the folder itself is kept.
		ScanningTest.remove(card, false);
		ShadowPausedAsyncTask.overrideExecutor(background);
		// Runs before each test, after the executor override.
		PackageManagerUtils.activateApplication(app);
	}

	@After
	public void tearDown() {
		// RecursiveFileObserver.isRegistered is static, so each test ends with the monitor
		// unregistered, whatever it started.
		RecursiveFileObserver.unregister(app);
	}

	void flush() {
		// The main looper and the background executor are alternated because each can queue work
		// for the other; the loop ends only after a runAll() that ran no task.
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.runAll() > 0);
		// A last idle handles main-thread callbacks posted by the final background batch.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	String notification(int id) {
		// Reads a view of the notification posted under the default title id.
		return ScanningTest.notification(R.string.noti_title_default, id);
	}

	/** A real APK (the one the build packs with aapt); a threat name adds its MD5 to the hash database. */
	File apk(String name, String threat) throws Exception {
		// Files.copy refuses to overwrite, so every name used within one test must be different.
		File apk = new File(card, name);
		Files.copy(new File("target/resources.ap_").toPath(), apk.toPath());
		if (threat != null) {
			StringBuilder md5 = new StringBuilder();
			// Each digest byte becomes two lowercase hex digits, so the 16-byte MD5 turns into a
			// 32-character string.
			for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(apk.toPath())))
				md5.append(String.format("%02x", b));
			CMCEngine engine = new CMCEngine(app);
			// The hash file holds one line of the form md5:threat; it is loaded into the engine
			// and then dumped, so the next CMCEngine built here recognises the copy.
			engine.updateHashDb(ScanningTest.write(new File(card, "hashes"), md5 + ":" + threat + "\n").getPath());
			engine.dumpHashDb();
		}
		return apk;
	}

	void install(String name, File file) {
		// add() only queues the scan, and the flush runs it and the notification it posts.
		add(name, file);
		flush();
	}

	/** Installs the package and hands its PACKAGE_ADDED to the receiver, without running the scan. */
	void add(String name, File file) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.name = name;
		// Both source-dir fields point at the given file.
		info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = file.getPath();
		shadowOf(app.getPackageManager()).installPackage(info);
		// Robolectric matches manifest receivers by action only, so an intent with data reaches them
		// from here.
		new PackageReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + name)));
	}

	@Test
	public void newAppIsScannedAndMalwareOpensTheProtectionPanel() throws Exception {
		// A clean package gets a safe notification and starts no activity; a malicious one is
		// marked DETECTED and opens the popup.
		install("com.example.clean", ScanningTest.write(new File(card, "clean.apk"), "clean"));
		assertEquals("com.example.clean " + app.getString(R.string.noti_detail_safe),
				notification(R.id.default_notification_detail_state));
		assertNull(shadowOf(app).getNextStartedActivity());

		File evil = ScanningTest.write(new File(card, "evil.apk"), ScanningTest.SIG);
		install("com.example.evil", evil);
		assertEquals("com.example.evil " + app.getString(R.string.noti_detail_malware),
				notification(R.id.default_notification_detail_state));
		assertEquals(DetectedTbl.DETECTED, ScanningTest.row(evil).statusFile);
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
		PopupActivity panel = Robolectric.buildActivity(PopupActivity.class, popup).setup().get();
		// The popup built from the started intent shows its protection layout with the threat name
		// from the signature sample.
		assertEquals(View.VISIBLE, panel.findViewById(R.id.dialog_layout_protection).getVisibility());
		assertEquals("Test.SigSample", text(panel, R.id.dialog_protection_malwarename));
	}

	@Test
	public void twoAppsInstalledTogetherAreEachScanned() throws Exception {
		File clean = ScanningTest.write(new File(card, "clean.apk"), "clean");
		File evil = ScanningTest.write(new File(card, "evil.apk"), ScanningTest.SIG);
		// Both packages are added before a single flush, so their scans are queued together and
		// each must still record its own row.
		add("com.example.clean", clean);
		add("com.example.evil", evil);
		flush();
		assertEquals(DetectedTbl.CLEAR, ScanningTest.row(clean).statusFile);
		assertEquals(DetectedTbl.DETECTED, ScanningTest.row(evil).statusFile);
	}

	@Test
	public void protectionPanelQuarantinesOrUninstallsEachAppThroughTheUninstaller() throws Exception {
		File apk = apk("app.apk", "Test.ApkSample");
		// No threat is given, but the copy has the same bytes as the first APK, so its MD5 is
		// already in the hash database and it is detected as well.
		File second = apk("second.apk", null);
		// one after the other in one process: the first is quarantined, the second uninstalled
		for (File file : new File[] { apk, second }) {
			// Each file gets a detection row and a popup for the app's own package; the first is
			// quarantined by ticking the box, the second uninstalled.
			new DetectedTbl(app, 1, 2, file.getPath()).update(app, new CMCEngine(app).detectMalware(file.getPath()));
			PopupActivity.startProtectionPopup(app, file.getPath(), app.getPackageName(), "App", "Test.ApkSample");
			PopupActivity panel = Robolectric.buildActivity(PopupActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
			if (file == apk) {
				panel.findViewById(R.id.dialog_checkbox_quarantine).performClick();
				panel.findViewById(R.id.dialog_button_quarantine).performClick();
			} else
				panel.findViewById(R.id.dialog_button_uninstall).performClick();
			flush();
			// Either action goes through the system uninstaller, which is started with
			// ACTION_DELETE.
			assertEquals(Intent.ACTION_DELETE, shadowOf(app).getNextStartedActivity().getAction());
			// The PACKAGE_REMOVED broadcast for the package acts as the uninstaller's answer; the
			// row's final status is set only after this broadcast and the flush that follows.
			app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + app.getPackageName())));
			flush();
		}
		// The quarantined file has a copy at pathQuarantine, while the uninstalled one is marked
		// DELETED.
		assertEquals(DetectedTbl.QUARANTINED, ScanningTest.row(apk).statusFile);
		assertTrue(new File(ScanningTest.row(apk).pathQuarantine).exists());
		assertEquals(DetectedTbl.DELETED, ScanningTest.row(second).statusFile);
	}

	@Test
	public void uninstallSkipsADetectedFileThatIsNoPackage() throws Exception {
		File file = ScanningTest.write(new File(card, "evil.apk"), ScanningTest.SIG);
		new DetectedTbl(app, 1, 5, file.getPath()).update(app, "Test.SigSample");
		// The file holds the signature sample but is not a package, so the controller starts no
		// uninstaller and leaves the row DETECTED.
		new UninstallController(false, 1, app, null, Arrays.asList(ScanningTest.row(file)));
		flush();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(DetectedTbl.DETECTED, ScanningTest.row(file).statusFile);
	}

	@Test
	public void installerSkipsNoPackageAndAdvancesEachControllerInTurn() throws Exception {
		File text = ScanningTest.write(new File(card, "note.txt"), ScanningTest.SIG);
		new DetectedTbl(app, 1, 5, text.getPath()).update(app, "Test.SigSample");
		// Each controller gets the non-package text file first and an APK second; it skips the
		// text file and starts the installer for the APK.
		for (File file : new File[] { apk("first.apk", null), apk("second.apk", null) }) {
			new DetectedTbl(app, 1, 5, file.getPath()).update(app, "Test.ApkSample");
			new InstallController(false, 1, app, null, Arrays.asList(ScanningTest.row(text), ScanningTest.row(file)));
			flush();
			assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
			// The PACKAGE_ADDED broadcast acts as the installer's answer; after it the APK's row
			// is DELETED, and a new controller then works the same way for the second APK.
			app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + app.getPackageName())));
			flush();
			assertEquals(DetectedTbl.DELETED, ScanningTest.row(file).statusFile);
		}
		assertEquals(DetectedTbl.DETECTED, ScanningTest.row(text).statusFile);
	}

	@Test
	public void processingDialogClosesWhenTheWorkEndsBeforeItsTaskRuns() throws Exception {
		// The task is queued on the paused executor, and isRunning is cleared before it gets to
		// run.
		ProcessingTask task = (ProcessingTask) new ProcessingTask(Robolectric.buildActivity(android.app.Activity.class)
				.setup().get(), "wait").execute();
		task.isRunning = false;
		// The task is drained on another thread with a five-second join, so a task that waits
		// forever fails the assert instead of hanging the test.
		Thread runner = new Thread(background::runAll);
		runner.start();
		runner.join(5000);
		assertFalse(runner.isAlive());
		// Idling the main looper then delivers the closing of the dialog the task opened.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void safeInstallerScansAnApkAndQuarantinesIt() throws Exception {
		// The APK holds the hash sample and is opened the way the system hands over a package
		// archive, through ACTION_VIEW with the archive MIME type.
		File apk = ScanningTest.write(new File(card, "got.apk"), ScanningTest.HASH);
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		ProtectionActivity activity = Robolectric.buildActivity(ProtectionActivity.class, view).setup().get();
		flush();
		assertEquals(app.getString(R.string.protection_status_malware), text(activity, R.id.protection_content_filestatus));
		assertEquals("Test.HashSample", text(activity, R.id.protection_content_malwarename));
		// Quarantine removes the file and hides the install button.
		activity.findViewById(R.id.protection_button_quarantine).performClick();
		assertEquals(app.getString(R.string.protection_status_quarantined), text(activity, R.id.protection_content_filestatus));
		assertFalse(apk.exists());
		assertEquals(View.GONE, activity.findViewById(R.id.protection_button_install).getVisibility());

		// A clean APK shows its permissions and goes to the system installer.
		view.setData(Uri.fromFile(apk("clean.apk", null)));
		activity = Robolectric.buildActivity(ProtectionActivity.class, view).setup().get();
		flush();
		assertEquals(app.getString(R.string.protection_status_safe), text(activity, R.id.protection_content_filestatus));
		ListView permissions = (ListView) activity.findViewById(R.id.protection_list_permission);
		// The list first shows a shorter set of permissions, and the "all" button makes it longer.
		int critical = permissions.getCount();
		activity.findViewById(R.id.protection_button_all).performClick();
		assertTrue(permissions.getCount() > critical);
		// Installing starts an activity with the same file URI and finishes the screen.
		activity.findViewById(R.id.protection_button_install).performClick();
		assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());
		assertTrue(activity.isFinishing());

		// The dummy APK that makes it the default handler only finishes it.
		CMCConfig.getPrefsEditor(app).putLong("ST_PROTECTION_TIME", 1234L).commit();
		view.setData(Uri.fromFile(new File("1234.apk")));
		assertTrue(Robolectric.buildActivity(ProtectionActivity.class, view).create().get().isFinishing());
	}

	@Test
	public void bootStartsProtectionAndStorageEventsStopAndStartTheMonitor() throws Exception {
		// A download folder exists before monitoring starts, as in every monitor test here.
		new File(card, "download").mkdirs();
		// Boot registers the monitor and schedules an alarm.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		flush();
		assertTrue(RecursiveFileObserver.isRegistered);
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

		// The receiver is called directly with the card's URI: removal unregisters the monitor and
		// mounting registers it again, each posting its info notification.
		new StorageActionReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(card)));
		flush();
		assertFalse(RecursiveFileObserver.isRegistered);
		assertEquals(app.getString(R.string.noti_info_mediaremoved), notification(R.id.default_notification_info_state));
		new StorageActionReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
		flush();
		assertEquals(app.getString(R.string.noti_info_mediamounted), notification(R.id.default_notification_info_state));
		assertTrue(RecursiveFileObserver.isRegistered);
	}

	@Test
	public void monitorStopsOnRemovalAfterAMountDuringAStop() throws Exception {
		new File(card, "download").mkdirs();
		StartWatchingTask.execute(app);
		flush();
		// Removal and mounting arrive back to back before any flush, so the start follows a stop
		// that is still pending; the monitor must end up registered and still stop on a later
		// removal.
		new StorageActionReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(card)));
		new StorageActionReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
		flush();
		assertTrue(RecursiveFileObserver.isRegistered);
		new StorageActionReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(card)));
		flush();
		assertFalse(RecursiveFileObserver.isRegistered);
	}

	@Test
	public void cancelStopsAPendingStartOfTheMonitor() throws Exception {
		new File(card, "download").mkdirs();
		StartWatchingTask.execute(app);
		// Cancelling before the queued start runs leaves the monitor unregistered.
		StartWatchingTask.cancel();
		flush();
		assertFalse(RecursiveFileObserver.isRegistered);
	}

	@Test
	public void monitorWatchesACapitalizedDownloadFolder() throws Exception {
		// The folder name is capitalised here, and the monitor still registers.
		new File(card, "Download").mkdirs();
		StartWatchingTask.execute(app);
		flush();
		assertTrue(RecursiveFileObserver.isRegistered);
	}
}
