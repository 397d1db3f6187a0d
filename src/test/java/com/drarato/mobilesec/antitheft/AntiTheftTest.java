/*
 * Drives the anti-theft features end to end under Robolectric: owner SMS commands, command files
 * fetched from the web service, SIM changes, device-admin events and alarm-started services. Each
 * test starts from AppProcess.reset(), a free account registered and signed in on the web side,
 * and a paused executor, so background tasks run only when settle() pumps them in turn with the
 * main looper. Outcomes are read from RemoteController.start return codes, from the broadcasts
 * that collector() records, from the shadowed device (password, alarms, started services, content
 * providers) and from the web account's stored locations, files and phone number.
 */
package com.drarato.mobilesec.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.admin.DeviceAdminReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;

import com.drarato.mobilesec.CMCLauncher;
import com.drarato.mobilesec.licence.AutoUpdateLicenseExpiration;
import com.drarato.mobilesec.licence.Licence;
import com.drarato.mobilesec.network.receiver.NetworkStateReceiver;
import com.drarato.mobilesec.sim.receivers.ServiceStateReceiver;
import com.drarato.mobilesec.userdata.making.services.AutoBackupData;
import com.drarato.mobilesec.utils.FileUtils;
import com.drarato.mobilesec.utils.PackageManagerUtils;
import com.drarato.mobilesec.web.services.AutoDownloadCmdFile;
import com.drarato.mobilesec.web.services.AutoReportPhoneNumber;
import com.drarato.mobilesec.web.services.AutoUploadCmdFile;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import java.time.Duration;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import android.app.Application;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.drarato.mobilesec.AppProcess;
import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.alert.AlertActivity;
import com.drarato.mobilesec.database.tables.AccountTbl;
import com.drarato.mobilesec.deviceadmin.receiver.CMCDeviceAdminReceiver;
import com.drarato.mobilesec.helper.FileHelper;
import com.drarato.mobilesec.licence.RemoteSubmitLicenceKeyService;
import com.drarato.mobilesec.phone.Sms;
import com.drarato.mobilesec.remote.controller.ADBController;
import com.drarato.mobilesec.remote.controller.RemoteController;
import com.drarato.mobilesec.remote.receiver.ActionReceiver;
import com.drarato.mobilesec.setting.configs.AntiTheftConfigs;
import com.drarato.mobilesec.sim.features.SimFeatures;
import com.drarato.mobilesec.stubs.Network;
import com.drarato.mobilesec.stubs.WebServer;
import com.drarato.mobilesec.tracking.ReportLocation;
import com.drarato.mobilesec.userdata.clearing.services.ClearData;
import com.drarato.mobilesec.userdata.making.services.BackupData;
import com.drarato.mobilesec.userdata.restoring.services.RestoreData;
import com.drarato.mobilesec.web.utils.WebUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AntiTheftTest {
	/**
	 * PASS is also the device password that a lock sets, so smsLockThenUnlock and the later lock
	 * checks compare password() with it; OWNER is the sender of every command SMS.
	 */
	static final String EMAIL = "owner@mail.example", PASS = "secret1", OWNER = "+84911111111";

	private Application ctx;
	private WebServer web;
	/**
	 * Installed as the AsyncTask executor, so queued background work stays queued until settle()
	 * calls runNext on it.
	 */
	private PausedExecutorService executor;
	/**
	 * Gathers, in arrival order, every broadcast after setUp that matches ActionReceiver's filter;
	 * result() searches it by service name.
	 */
	private final List<Intent> results = new ArrayList<Intent>();

	@Before
	public void setUp() throws Exception {
		// Must come first: it clears the static state earlier tests left and registers the web
		// side that the next line reads.
		ctx = AppProcess.reset();
		web = AppProcess.web;
		executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		// a free account, anti-theft on (active device admin) with its options chosen
		new AccountTbl(ctx).update(ctx, AccountTbl.FREE, EMAIL, PASS, "912345678", "84");
		// Records the SIM present now as the verified one; changeSim() later alters the operator
		// so isChanged sees a difference from this baseline.
		SimFeatures.init(ctx); // the SIM that the first run verified
		SimFeatures.needCheck(true);
		// Makes the app's receiver the active device admin, so locking can set a device password
		// that password() reads back.
		shadowOf((DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setActiveAdmin(new ComponentName(ctx, CMCDeviceAdminReceiver.class));
		// GPS must be enabled for the simulated GPS locations fed in by the location tests.
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		options(true);
		// Registration runs only when the web side holds no account for EMAIL; reactivate then
		// signs in with the md5 of both values, and getSessionKey inside it first gets the session
		// key that later web calls send.
		if (web.signIn.account(EMAIL) == null)
			assertTrue(WebUtils.register(ctx, EMAIL, PASS));
		assertTrue(WebUtils.reactivate(ctx, EMAIL, PASS));
		// the phone plays any sound
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// Registered last, so broadcasts sent during the setup above are not recorded.
		ctx.registerReceiver(collector(results), ActionReceiver.createFilter());
	}

	private static BroadcastReceiver collector(final List<Intent> into) {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				into.add(intent);
			}
		};
	}

	/**
	 * Writes the same value to all six anti-theft and backup switches in one commit, then sets
	 * AntiTheftConfigs.commited back to false as AppProcess.reset() does.
	 */
	private void options(boolean on) {
		CMCConfig.getPrefsEditor(ctx).putBoolean("ST_ANTITHEFT_NORMAL_TRACK", on)
				.putBoolean("ST_ANTITHEFT_NORMAL_BACKUP", on).putBoolean("ST_ANTITHEFT_NORMAL_CLEAR", on)
				.putBoolean("ST_ANTITHEFT_NORMAL_RESTORE", on).putBoolean("ST_BACKUP_CONTACT", on)
				.putBoolean("ST_BACKUP_SMS", on).commit();
		AntiTheftConfigs.commited = false;
	}

	/** A licensed account, as a granted licence leaves it: type 4 and a licence file not yet expired. */
	private void licensed() {
		// Status 200 with an expiration far ahead; licenceCheckFollowsTheRefusingServer later
		// writes a 402 with a past date for the opposite case.
		FileHelper.writeToInternal(ctx, "license.lic", Arrays.asList("Status: 200", "Expiration: 12/31/2099 11:00:00"));
		new AccountTbl(ctx).update(ctx, AccountTbl.LICENCED);
		options(true);
	}

	/** Runs background work and the main looper in turn until both are idle. */
	private void settle() {
		// Each pass idles the main looper and then runs one queued task; a task may post to the
		// looper and a looper callback may queue another task. Example: task A posts a callback
		// that queues task B: pass one runs A, pass two runs the callback and B, pass three finds
		// the queue empty, and the last idle handles whatever B posted.
		do
			ShadowLooper.idleMainLooper();
		while (executor.runNext());
		ShadowLooper.idleMainLooper();
	}

	private void sms(String text) {
		// settle() follows so that the command and any background work it queued have finished
		// before the caller asserts.
		Network.deliver(ctx, OWNER, text);
		settle();
	}

	private String cmd(String key) {
		return key + " " + EMAIL + " " + PASS;
	}

	@SuppressWarnings("unchecked")
	private <T extends Service> ServiceController<T> started(Class<T> type) {
		// Takes the next intent from the started-services queue, so callers must consume services
		// in the order the app started them.
		Intent intent = shadowOf(ctx).getNextStartedService();
		assertNotNull(type.getSimpleName() + " not started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Builds the service from that intent and calls onCreate and onStartCommand with flags 0
		// and start id 1, then lets its work run.
		ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
		settle();
		return service;
	}

	private void stop(ServiceController<? extends Service> service) {
		// Settling first lets the service finish its work and call stopSelf; destroy() then runs
		// onDestroy, and the second settle runs what that queued.
		settle();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		settle();
	}

	private Intent result(String name) {
		// Returns the first match: the service-name extra carries the package prefix, so
		// "LOCATE_DONE" matches "com.drarato.mobilesec.LOCATE_DONE"; null when no such broadcast
		// arrived.
		for (Intent intent : results)
			if (("com.drarato.mobilesec." + name).equals(intent.getStringExtra("cmc_remote_service_name")))
				return intent;
		return null;
	}

	private void assertResult(String name, int id, int status) {
		Intent intent = result(name);
		assertNotNull(name, intent);
		// The -1 defaults make a missing id or status extra fail the comparison.
		assertEquals(id, intent.getIntExtra("cmc_remote_service_id", -1));
		assertEquals(status, intent.getIntExtra("cmc_remote_service_status", -1));
	}

	private String password() {
		// Null while no password was ever set, as credentialsDecide expects; an unlock leaves the
		// empty string.
		return shadowOf((DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE)).getLastSetPassword();
	}

	@Test
	public void smsLockThenUnlock() {
		sms(cmd("CMC_LOCK"));
		assertEquals(PASS, password());
		assertTrue(AntiTheftConfigs.isLocked(ctx));
		// The lowercase key is still accepted.
		sms(cmd("cmc_unlock"));
		assertEquals("", password());
		assertFalse(AntiTheftConfigs.isLocked(ctx));
	}

	@Test
	public void credentialsDecide() {
		// a stranger's SMS and a wrong password are ignored: CommandReceiver passes them on
		Network.deliver(ctx, "+84922222222", "see you at " + PASS);
		assertEquals(R.string.remote_result_ignored, RemoteController.start(ctx, 0, "see you at " + PASS));
		assertEquals(R.string.remote_result_ignored, RemoteController.start(ctx, 0, "CMC_LOCK " + EMAIL + " wrong"));
		// The right words in the wrong order (password before email) fail instead of being
		// ignored.
		assertEquals(R.string.remote_result_failed, RemoteController.start(ctx, 0, "CMC_LOCK " + PASS + " " + EMAIL));
		assertEquals(R.string.remote_result_failed, RemoteController.start(ctx, 0, cmd("CMC_NOTHING")));
		// An add-key command whose key groups are "12 3 4" fails.
		assertEquals(R.string.remote_result_failed, RemoteController.start(ctx, 0, cmd("CMC_ADDKEY") + " 12 3 4"));
		assertNull(password());
		// Once the account is HUNG, even a correct lock command is ignored.
		new AccountTbl(ctx).update(ctx, AccountTbl.HUNG);
		assertEquals(R.string.remote_result_ignored, RemoteController.start(ctx, 0, cmd("CMC_LOCK")));
	}

	@Test
	public void remoteResultsReachOnlyThisApp() throws Exception {
		assertEquals(ctx.getPackageName(), ActionReceiver.createBroadcastIntent("com.drarato.mobilesec.LOCATE_DONE", 0).getPackage());
		// MATCH_DISABLED_COMPONENTS lets the receiver's info be found even when it is disabled, as
		// ActionReceiver.enable is false after reset.
		assertFalse(ctx.getPackageManager().getReceiverInfo(new ComponentName(ctx, ActionReceiver.class),
				PackageManager.MATCH_DISABLED_COMPONENTS).exported);
	}

	@Test
	public void adbSwitchesWriteTheAdbSetting() throws Exception {
		assertTrue(ADBController.toggleON(ctx));
		assertEquals(1, Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.ADB_ENABLED));
		assertTrue(ADBController.toggleOFF(ctx));
		assertEquals(0, Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.ADB_ENABLED));
	}

	@Test
	public void smsAlertRingsUntilDismissed() {
		// The alert starts AlertActivity; setup() runs its lifecycle up to resume, by which time
		// the ringtone file exists.
		sms(cmd("CMC_ALERT"));
		Intent alert = shadowOf(ctx).getNextStartedActivity();
		assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
		AlertActivity activity = Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
		assertTrue(FileHelper.existsInInternal(ctx, "Alert.ringtone"));
		activity.onDismissButtonClick(null);
		assertTrue(activity.isFinishing());
	}

	private void fix(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		// The clock moves one minute before the elapsed time is stamped, so consecutive locations
		// are a minute apart in elapsed time as well.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		settle();
	}

	@Test
	public void smsLocateReportsOneFix() {
		// Locations already stored on the account are counted first, so only this command's report
		// is checked.
		int before = web.signIn.account(EMAIL).locations.size();
		sms(cmd("CMC_LOCATE"));
		ServiceController<ReportLocation> service = started(ReportLocation.class);
		fix(21.03, 105.85);
		stop(service);
		List<String> sent = web.signIn.account(EMAIL).locations;
		assertEquals(before + 1, sent.size());
		// The stored line begins with latitude and longitude, "21.03,105.85,", followed by further
		// fields.
		assertTrue(sent.get(before).startsWith("21.03,105.85,"));
		assertResult("LOCATE_DONE", 0, R.string.remote_result_done);
	}

	@Test
	public void smsTrackUntilStopped() {
		int before = web.signIn.account(EMAIL).locations.size();
		sms(cmd("CMC_TRACK"));
		ServiceController<ReportLocation> service = started(ReportLocation.class);
		fix(21.01, 105.81);
		fix(21.02, 105.82);
		// After two locations the tracking service is still running and has sent both.
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		assertEquals(before + 2, web.signIn.account(EMAIL).locations.size());
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(ctx, ReportLocation.class);
		// ActivityManager is told ReportLocation is running, so the stop command finds a service
		// to stop.
		shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
		sms(cmd("CMC_STOPTRACKING"));
		assertTrue(shadowOf(ctx).getNextStoppedService() != null);
		service.destroy();
		settle();
		assertResult("TRACK_DONE", 0, R.string.remote_result_done);
	}

	/**
	 * One raw contact with a name row "Anna" and a phone row "0912000111" of phone type 2, plus
	 * one SMS; the clear, backup and restore tests check these rows.
	 */
	private void phoneData() {
		ContentValues values = new ContentValues();
		values.put(RawContacts.ACCOUNT_NAME, "phone");
		long raw = ContentUris.parseId(ctx.getContentResolver().insert(RawContacts.CONTENT_URI, values));
		String[][] rows = { { StructuredName.CONTENT_ITEM_TYPE, "Anna", null }, { Phone.CONTENT_ITEM_TYPE, "0912000111", "2" } };
		for (String[] row : rows) {
			values = new ContentValues();
			values.put(Data.RAW_CONTACT_ID, raw);
			values.put(Data.MIMETYPE, row[0]);
			values.put(Data.DATA1, row[1]);
			values.put(Data.DATA2, row[2]);
			ctx.getContentResolver().insert(Data.CONTENT_URI, values);
		}
		sms("+84933333333", "meet at noon");
	}

	private void sms(String address, String body) {
		ContentValues values = new ContentValues();
		values.put(Sms.ADDRESS, address);
		values.put(Sms.DATE, 1000L);
		values.put(Sms.TYPE, 1);
		values.put(Sms.BODY, body);
		ctx.getContentResolver().insert(Sms.SMS_URI, values);
	}

	private List<String> rows(Uri uri, String column) {
		List<String> values = new ArrayList<String>();
		Cursor cursor = ctx.getContentResolver().query(uri, new String[] { column }, null, null, null);
		while (cursor.moveToNext())
			values.add(cursor.getString(0));
		cursor.close();
		return values;
	}

	private void backup() {
		sms(cmd("CMC_BACKUP"));
		stop(started(BackupData.class));
	}

	@Test
	public void smsBackupUploadsContactsAndSms() throws Exception {
		phoneData();
		backup();
		assertResult("BACKUP_DONE", 0, R.string.remote_result_done);
		assertFalse(BackupData.running);
		// Backup packs one archive entry per data kind, named by extension.
		assertEquals(Arrays.asList("contact", "sms"), uploaded());
		// a later backup packs only what changed
		sms("+84944444444", "after the backup");
		backup();
		assertEquals(Arrays.asList("sms"), uploaded());
	}

	private List<String> uploaded() throws Exception {
		List<String> entries = new ArrayList<String>();
		// Reads the last archive uploaded under "BAK" and keeps each entry name's text after its
		// last dot, e.g. "x.contact" gives "contact".
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(web.signIn.account(EMAIL).files.get("BAK")));
		for (ZipEntry entry; (entry = zip.getNextEntry()) != null;)
			entries.add(entry.getName().replaceAll(".*\\.", ""));
		return entries;
	}

	@Test
	public void packingAMissingFileFails() throws Exception {
		assertFalse(FileHelper.compressInternal(ctx, "backup.zip", new ArrayList<String>(Arrays.asList("gone.sms"))));
	}

	@Test
	public void internalFileIsReadByItsName() {
		FileHelper.writeToInternal(ctx, "note.sms", "hello".getBytes());
		assertEquals("hello", new String(FileUtils.readByte(ctx, "note.sms")));
	}

	@Test
	public void autoBackupRunsAtItsInterval() {
		// Interval index 0 maps to one hour, 3600000 ms, as the assertion shows.
		CMCConfig.getPrefsEditor(ctx).putBoolean("ST_BACKUP_AUTO", true).putInt("ST_BACKUP_INTERVALINDEX", 0).commit();
		AntiTheftConfigs.init(ctx);
		AutoBackupData.enable(ctx);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(3600000L, alarm.getIntervalMs());
		phoneData();
		// The stored archive is removed, so its presence afterwards shows this alarm-started run
		// uploaded one.
		web.signIn.account(EMAIL).files.remove("BAK");
		ServiceController<AutoBackupData> service = Robolectric.buildService(AutoBackupData.class,
				shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);
		settle();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertNotNull(web.signIn.account(EMAIL).files.get("BAK"));
	}

	@Test
	public void clearAndRestoreNeedALicence() {
		phoneData();
		// On a free account both commands fail, no service starts and the SMS row stays.
		assertEquals(R.string.remote_result_failed, RemoteController.start(ctx, 0, cmd("CMC_CLEAR")));
		assertEquals(R.string.remote_result_failed, RemoteController.start(ctx, 0, cmd("CMC_RESTORE")));
		assertNull(shadowOf(ctx).getNextStartedService());
		assertEquals(1, rows(Sms.SMS_URI, Sms.BODY).size());
	}

	@Test
	public void backupRestoreAndClearExcludeOneAnother() {
		licensed();
		// The running flags are set by hand: with one job marked running, the others answer
		// "processing" instead of starting.
		BackupData.running = true;
		assertEquals(R.string.remote_result_processing, RemoteController.start(ctx, 0, cmd("CMC_CLEAR")));
		assertEquals(R.string.remote_result_processing, RemoteController.start(ctx, 0, cmd("CMC_RESTORE")));
		BackupData.running = false;
		ClearData.running = true;
		assertEquals(R.string.remote_result_processing, RemoteController.start(ctx, 0, cmd("CMC_BACKUP")));
		ClearData.running = false;
		// an option turned off in the settings refuses its command
		options(false);
		assertEquals(R.string.remote_result_failed, RemoteController.start(ctx, 0, cmd("CMC_BACKUP")));
		assertEquals(R.string.remote_result_failed, RemoteController.start(ctx, 0, cmd("CMC_TRACK")));
		assertNull(shadowOf(ctx).getNextStartedService());
	}

	@Test
	public void smsClearWipesContactsAndSms() {
		licensed();
		phoneData();
		sms(cmd("CMC_CLEAR"));
		stop(started(ClearData.class));
		assertResult("CLEAR_DONE", 0, R.string.remote_result_done);
		assertTrue(rows(Sms.SMS_URI, Sms.BODY).isEmpty());
		assertTrue(rows(RawContacts.CONTENT_URI, RawContacts._ID).isEmpty());
	}

	@Test
	public void smsRestoreBringsBackTheBackup() {
		licensed();
		phoneData();
		backup();
		sms("+84944444444", "after the backup");
		// RestoreData starts first and then starts ClearData, so they are taken from the queue in
		// that order; ClearData is stopped before RestoreData.
		sms(cmd("CMC_RESTORE"));
		ServiceController<RestoreData> restore = started(RestoreData.class);
		stop(started(ClearData.class));
		stop(restore);
		assertResult("RESTORE_DONE", 0, R.string.remote_result_done);
		// The SMS added after the backup is gone: the device is wiped before the archive is
		// restored.
		assertEquals(Arrays.asList("meet at noon"), rows(Sms.SMS_URI, Sms.BODY));
		assertTrue(rows(Data.CONTENT_URI, Data.DATA1).containsAll(Arrays.asList("Anna", "0912000111")));
	}

	@Test
	public void restoreWithoutBackupFailsAndKeepsData() {
		licensed();
		phoneData();
		// With no archive on the web side, restore fails, starts no ClearData and leaves the
		// device data in place.
		web.signIn.account(EMAIL).files.remove("BAK");
		sms(cmd("CMC_RESTORE"));
		stop(started(RestoreData.class));
		assertResult("RESTORE_DONE", 0, R.string.remote_result_failed);
		assertNull(shadowOf(ctx).getNextStartedService());
		assertEquals(Arrays.asList("meet at noon"), rows(Sms.SMS_URI, Sms.BODY));
		assertFalse(RestoreData.running);
	}

	@Test
	public void smsLicenceKeyIsRefused() {
		// The web side refuses the key groups 1234 123456 1234, so the account stays FREE and the
		// running flag is reset.
		sms(cmd("CMC_ADDKEY") + " 1234 123456 1234");
		ServiceController<RemoteSubmitLicenceKeyService> service = started(RemoteSubmitLicenceKeyService.class);
		stop(service);
		assertResult("RENEWING_DONE", 0, R.string.remote_result_failed);
		assertEquals(AccountTbl.FREE, new AccountTbl(ctx).typeAccount);
		assertFalse(RemoteSubmitLicenceKeyService.running);
	}

	private static String command(int id, String key, String user, String pass) {
		// Builds one command element with empty licence-key elements, as non-key commands carry
		// them.
		return "<Command><Cmdid>" + id + "</Cmdid><CmdKey>" + key + "</CmdKey><CmdUsername>" + user
				+ "</CmdUsername><CmdPassword>" + pass + "</CmdPassword><LicKey1/><LicKey2/><LicKey3/></Command>";
	}

	@Test
	public void webCommandFileRunsAndIsAnswered() throws Exception {
		// The earlier result file is deleted so the uploaded answer reflects only this run.
		new File(PackageManagerUtils.getCMCRemoteDir(), CMCConfig.REMOTE_RESULT_FILE).delete();
		// Three commands: 7 locks, 8 locates and 9 unlocks with a wrong password; the password
		// still equal to PASS afterwards shows 9 had no effect.
		web.signIn.storeFile(EMAIL, "CMD", ("<Commands>" + command(7, "CMC_LOCK", EMAIL, PASS)
				+ command(8, "CMC_LOCATE", EMAIL, PASS) + command(9, "CMC_UNLOCK", EMAIL, "wrong") + "</Commands>").getBytes("UTF-8"));
		Robolectric.buildService(AutoDownloadCmdFile.class).create().startCommand(0, 1);
		settle();
		assertEquals(PASS, password());
		ServiceController<ReportLocation> locate = started(ReportLocation.class);
		fix(21.05, 105.85);
		stop(locate);
		// Only create() is called; settle() runs the work that queues, which writes the answer
		// back under "CMD".
		Robolectric.buildService(AutoUploadCmdFile.class).create();
		settle();
		String answer = new String(web.signIn.account(EMAIL).files.get("CMD"), "UTF-8");
		// Each entry must show its key, then its status, with its id later in the answer.
		assertTrue(answer, answer.matches(".*<CmdKey>CMC_LOCK</CmdKey><CmdStatus>Done</CmdStatus>.*<Cmdid>7</Cmdid>.*"));
		assertTrue(answer, answer.matches(".*<CmdKey>CMC_LOCATE</CmdKey><CmdStatus>Done</CmdStatus>.*<Cmdid>8</Cmdid>.*"));
		assertTrue(answer, answer.matches(".*<CmdKey>CMC_UNLOCK</CmdKey><CmdStatus>Ignored</CmdStatus>.*<Cmdid>9</Cmdid>.*"));
	}

	private void changeSim() {
		// The operator "45299" differs from the SIM recorded in setUp.
		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("45299");
	}

	@Test
	public void simChangeLocksAtLaunch() {
		changeSim();
		Robolectric.buildActivity(CMCLauncher.class).setup();
		assertEquals(PASS, password());
		assertTrue(AntiTheftConfigs.isLocked(ctx));
	}

	@Test
	public void newSimBaselineEndsTheChange() {
		changeSim();
		assertTrue(SimFeatures.isChanged(ctx));
		// A new baseline taken after the change makes the same SIM count as unchanged.
		SimFeatures.init(ctx);
		SimFeatures.needCheck(true);
		assertFalse(SimFeatures.isChanged(ctx));
	}

	@Test
	public void simChangeKeepsNumberAndIdentitiesOutOfTheLog() {
		TelephonyManager phone = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// The line number, subscriber id and SIM serial are set before the check; none of them may
		// appear in any log message it writes.
		shadowOf(phone).setLine1Number("0912000999");
		shadowOf(phone).setSubscriberId("452990000000001");
		shadowOf(phone).setSimSerialNumber("8984000000000000001");
		assertTrue(SimFeatures.isChanged(ctx));
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertFalse(item.msg, item.msg.matches(".*(0912000999|452990000000001|8984000000000000001).*"));
	}

	@Test
	public void simChangeLocksAndReportsByServiceState() {
		changeSim();
		// The SIM-state receiver locks the device and schedules an alarm whose saved intent starts
		// the phone-number report.
		new ServiceStateReceiver().onReceive(ctx, new Intent("android.intent.action.SIM_STATE_CHANGED"));
		assertEquals(PASS, password());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		Robolectric.buildService(AutoReportPhoneNumber.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);
		settle();
		// The reported number is the one the account was given in setUp.
		assertEquals("912345678", web.signIn.account(EMAIL).phoneNumber);
		assertFalse(SimFeatures.needReport(ctx));
	}

	@Test
	public void deviceAdminEnableDisableAndUnlock() {
		CMCDeviceAdminReceiver admin = new CMCDeviceAdminReceiver();
		admin.onReceive(ctx, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
		assertTrue(AntiTheftConfigs.enable);
		// Enabling the admin schedules two alarms; disabling it below cancels all of them.
		assertEquals(2, shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
		sms(cmd("CMC_LOCK"));
		// Marks the SIM as not reported, so the unlock by a correct password is what clears
		// needReport.
		CMCConfig.save(ctx, "SIM_REPORTED_STATE", false);
		admin.onReceive(ctx, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED));
		settle();
		assertFalse(AntiTheftConfigs.isLocked(ctx));
		assertEquals("", password());
		assertFalse(SimFeatures.needReport(ctx));
		admin.onReceive(ctx, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
		assertFalse(AntiTheftConfigs.enable);
		assertTrue(shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
	}

	@Test
	public void licenceCheckFollowsTheRefusingServer() {
		// Stores whatever licence the web side returns; checking it keeps the account FREE.
		FileHelper.writeToInternal(ctx, "license.lic", Licence.getLicenceInfo(ctx));
		Robolectric.buildService(AutoUpdateLicenseExpiration.class).create().startCommand(0, 1);
		assertEquals(AccountTbl.FREE, new AccountTbl(ctx).typeAccount);
		licensed();
		// A 402 status with a past expiration is stored, so the alarm-started check downgrades the
		// licensed account to FREE and turns the clear option off.
		FileHelper.writeToInternal(ctx, "license.lic", Arrays.asList("Status: 402", "Expiration: 01/01/2020 11:00:00"));
		AutoUpdateLicenseExpiration.enable(ctx);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		Robolectric.buildService(AutoUpdateLicenseExpiration.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);
		assertEquals(AccountTbl.FREE, new AccountTbl(ctx).typeAccount);
		assertFalse(AntiTheftConfigs.clear);
	}

	@Test
	public void networkEnablesWebServicesAndSendsLocations() {
		// A location saved while offline; the connectivity change schedules three alarms, uploads
		// the line without its line ending and deletes the file.
		FileHelper.appendToInternal(ctx, CMCConfig.LOCATION_FILE, new StringBuffer("21.07,105.87,1000\r\n"));
		new NetworkStateReceiver().onReceive(ctx, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
		assertEquals(3, shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
		assertTrue(web.signIn.account(EMAIL).locations.contains("21.07,105.87,1000"));
		assertFalse(FileHelper.existsInInternal(ctx, CMCConfig.LOCATION_FILE));
	}
}
