/*
 * Drives the Settings screen and the screens it opens (password popup, folder picker, anti-theft
 * panel, update popup) under Robolectric as a user would: clicking rows, picking menu items and
 * answering dialogs. Each test then checks the shared preferences, account table, internal files
 * and stub web server calls that the actions leave behind. setUp resets the app process, takes its
 * stub server, makes AsyncTask bodies run on the calling thread and empties the update folder;
 * tearDown unregisters the file observer and empties the folder again. Task results are posted to
 * the main looper, so most steps that start network or background work are followed by idle()
 * before anything is asserted.
 */
package com.drarato.mobilesec.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.drarato.mobilesec.AppProcess;
import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.CMCDashboard;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.database.tables.AccountTbl;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.deviceadmin.receiver.CMCDeviceAdminReceiver;
import com.drarato.mobilesec.filtering.activities.BlacklistActivity;
import com.drarato.mobilesec.filtering.activities.SpamKeywordActivity;
import com.drarato.mobilesec.filtering.model.BlacklistItem;
import com.drarato.mobilesec.firstrun.activities.CreateOrLogin;
import com.drarato.mobilesec.helper.FileHelper;
import com.drarato.mobilesec.helper.HashHelper;
import com.drarato.mobilesec.popup.PopupActivity;
import com.drarato.mobilesec.protection.activities.ProtectionActivity;
import com.drarato.mobilesec.protection.monitor.bases.RecursiveFileObserver;
import com.drarato.mobilesec.setting.activities.AntiTheftSettings;
import com.drarato.mobilesec.setting.activities.FileSelectingActivity;
import com.drarato.mobilesec.setting.activities.Settings;
import com.drarato.mobilesec.setting.configs.AntiTheftConfigs;
import com.drarato.mobilesec.setting.configs.ProtectionConfigs;
import com.drarato.mobilesec.stubs.Launcher;
import com.drarato.mobilesec.stubs.Network;
import com.drarato.mobilesec.stubs.WebServer;
import com.drarato.mobilesec.utils.PackageManagerUtils;
import com.drarato.mobilesec.web.utils.WebUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The Settings screen's jobs (issue 7), run from the screen as the user runs them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Credentials written into the account table by account(). The password popups are given
	 * PASSWORD, so the password gate accepts it only because the two match.
	 */
	private static final String EMAIL = "owner@mail.example", PASSWORD = "pw1234";
	/**
	 * Bytes served as the hash database. Tests compare the downloaded file and the stored MD5 with
	 * exactly these bytes; one test swaps in an upper-case copy of the same length to get a
	 * different MD5.
	 */
	private static final byte[] HASH_DB = "engine hash test sample".getBytes(StandardCharsets.UTF_8);
	/**
	 * Stub server from the reset app process. Its update folder holds the files that update checks
	 * see, and calls() lists recorded requests by path, so tests can count them before and after
	 * an action.
	 */
	private WebServer web;
	private Context context;

	@Before
	public void setUp() throws Exception {
		// Every helper below uses the context returned here, so each test works on the freshly
		// reset process rather than one left by an earlier test.
		context = AppProcess.reset();
		web = AppProcess.web;
		// AsyncTasks run at once on the caller; their results wait for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The folder is cleared before as well as after each test, so a test that fails midway
		// still leaves no served file for the next one.
		clearUpdates();
	}

	@After
	public void tearDown() {
		// The monitor tests register the file observer when Back is pressed. Unregistering here
		// keeps RecursiveFileObserver.isRegistered false at the start of the next test, which
		// monitorModesFromContextMenuRestartMonitorOnBack asserts.
		RecursiveFileObserver.unregister(context);
		clearUpdates();
	}

	/** The update server's folder outlives a test: start from (and leave) no updates. */
	private void clearUpdates() {
		// Deletes only top-level entries, which is enough because the tests write their update
		// files directly into the folder.
		for (File file : web.update.folder.listFiles())
			file.delete();
	}

	private static void idle() {
		// Runs every task waiting on the main looper, which is where AsyncTask results land once
		// the executor is overridden. Without it, assertions would see the state from before the
		// results were handled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An account of the type, with the licence file the licence server would give it. */
	private void account(int type) {
		// The account row gets the fixed email and password, and the licence file then decides
		// what the screen shows. A LICENCED account gets status 200 with an expiry date; any other
		// type gets status 402, which the screen treats as free.
		new AccountTbl(context).update(context, type, EMAIL, PASSWORD, "912345678", "84");
		FileHelper.writeToInternal(context, "license.lic", type == AccountTbl.LICENCED
				? Arrays.asList("Status: 200", "Expiration: 2030-12-31") : Arrays.asList("Status: 402", "Remain: 0"));
	}

	private ComponentName admin() {
		// The receiver the app uses as device admin. Tests compare it with the extra in the admin
		// request and check whether it is active.
		return new ComponentName(context, CMCDeviceAdminReceiver.class);
	}

	private DevicePolicyManager policy() {
		return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	/** The user grants device admin: the system activates it and tells the app's receiver. */
	private void grantAdmin() {
		// Both steps are needed: the shadow only marks the admin active, while onEnabled runs the
		// app's own response to the grant, as the system would.
		shadowOf(policy()).setActiveAdmin(admin());
		new CMCDeviceAdminReceiver().onEnabled(context, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
	}

	private static Settings settings() {
		// setup() takes the activity through create, start, resume and visible. idle() then
		// finishes any work the screen posted while starting, before the screen is returned.
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		idle();
		return settings;
	}

	private static String texts(Activity activity) {
		// Joins the visible texts with " | ", so a test can check that two texts sit next to each
		// other, such as the email followed by the account type.
		return String.join(" | ", Launcher.visibleTexts(activity.getWindow().getDecorView()));
	}

	private String string(int id) {
		return context.getString(id);
	}

	private static String alert() {
		// Reads the most recent AlertDialog, so it must follow the action that opened it.
		// String.valueOf turns the CharSequence message into a String for equality checks.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private static void answer(int button) {
		// Clicks a button of the latest AlertDialog by its DialogInterface constant, such as
		// BUTTON_POSITIVE or BUTTON_NEGATIVE, then idles so any work the click posts is done.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	private Intent nextStarted() {
		// Each call consumes one recorded activity start. Tests call it once just to drop an
		// earlier start, so the following call returns the start they want to check.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Taps the view, which opens a context menu, and picks its item. */
	private static void pick(View view, int item) {
		view.performClick();
		// The context menu appears as an AlertDialog whose list holds the items. item is the
		// zero-based position, e.g. 1 for the second entry.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
		idle();
	}

	/** Long-presses the auto-backup dialog's interval row and picks an interval from its menu. */
	private static void pickInterval(Dialog backup, int item) {
		// The interval menu opens on a long press rather than a tap. Unlike pick, no idle follows
		// the item click.
		backup.findViewById(R.id.dialog_backup_data_duration).performLongClick();
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
	}

	/** The user types the account password into the password popup the app asked for. */
	private void confirmPassword() {
		// Builds the popup from the intent the app started last, so the caller must have just
		// triggered a password request. Typing PASSWORD matches the account row, which lets the
		// protected change through.
		Activity popup = Robolectric.buildActivity(PopupActivity.class, nextStarted()).setup().get();
		((EditText) popup.findViewById(R.id.dialog_text_password)).setText(PASSWORD);
		popup.findViewById(R.id.dialog_button_continue).performClick();
	}

	private SharedPreferences prefs() {
		return CMCConfig.getPrefs(context);
	}

	private void noNetwork() {
		// Setting the active network info to null leaves the app with no connection. This is done
		// after the screen is open, so the app sees it only when a row is clicked.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private void serveDatabase(byte[] content) throws Exception {
		// Writing the file again replaces its content. downloadedFileThatFailsItsCheckIsNotStored
		// uses this to change the file between the check and the download.
		Files.write(new File(web.update.folder, "CMC.Hash.bin").toPath(), content);
	}

	@Test
	public void languageRowSwitchesTextsAndFlag() {
		Settings settings = settings();
		TextView language = settings.findViewById(R.id.setting_languageview);
		assertTrue(texts(settings).contains("Account"));
		settings.findViewById(R.id.setting_layout_language).performClick();
		assertEquals("Tiếng Việt", language.getText().toString());
		assertEquals(R.drawable.vietnam_flag, shadowOf(language.getCompoundDrawables()[2]).getCreatedFromResId());
		assertTrue(texts(settings).contains("Tài khoản"));
		settings.findViewById(R.id.setting_layout_language).performClick();
		assertEquals(R.drawable.unitedkingdom_flag, shadowOf(language.getCompoundDrawables()[2]).getCreatedFromResId());
		assertTrue(texts(settings).contains("Account"));
	}

	@Test
	public void accountPanelShowsStateAndLicence() {
		// With no account, the panel shows the unregistered title. Each later settings() call
		// builds a new screen, so it reads the changed account and licence.
		assertTrue(texts(settings()).contains(string(R.string.set_acc_title_unregistered)));
		account(AccountTbl.LICENCED);
		String licensed = texts(settings());
		assertTrue(licensed.contains(EMAIL + " | " + string(R.string.set_acc_sub_licenceduser)));
		assertTrue(licensed.contains("2030-12-31"));
		// a licensed account whose licence has expired is shown, and kept, as free
		FileHelper.writeToInternal(context, "license.lic", Arrays.asList("Status: 402"));
		String free = texts(settings());
		assertTrue(free.contains(EMAIL + " | " + string(R.string.set_acc_sub_freeuser)));
		// Once the licence is not valid, no expiry row appears.
		assertFalse(free.contains(string(R.string.set_acc_title_expireddate)));
		assertEquals(AccountTbl.FREE, new AccountTbl(context).typeAccount);
	}

	@Test
	public void requestKeyAsksServerForActivationCode() {
		// The account is registered with the stub server and stored locally as HUNG, the state in
		// which the panel shows the waiting title and the request-key row.
		WebUtils.register(context, "waiting@mail.example", PASSWORD);
		new AccountTbl(context).update(context, AccountTbl.HUNG, "waiting@mail.example", PASSWORD, "912345678", "84");
		// The code issued at registration is kept to prove that the request made the server issue
		// a new and different one.
		String first = web.signIn.activationCode("waiting@mail.example");
		Settings settings = settings();
		assertTrue(texts(settings).contains(string(R.string.set_acc_title_waiting)));
		settings.findViewById(R.id.setting_layout_acc_requestkey).performClick();
		idle();
		assertNotNull(web.signIn.activationCode("waiting@mail.example"));
		assertFalse(web.signIn.activationCode("waiting@mail.example").equals(first));
		assertEquals(String.format(string(R.string.set_acc_sub_requestkey), "waiting@mail.example"), alert());
	}

	@Test
	public void registerButtonRegistersOrSubmitsTheIssuedCode() {
		// With no account, Register opens the create-or-login flow instead of asking for a code.
		settings().findViewById(R.id.setting_button_register).performClick();
		assertEquals(CreateOrLogin.class.getName(), nextStarted().getComponent().getClassName());
		WebUtils.register(context, "code@mail.example", PASSWORD);
		new AccountTbl(context).update(context, AccountTbl.HUNG, "code@mail.example", PASSWORD, "912345678", "84");
		Settings settings = settings();
		// For a HUNG account, Register instead shows an AlertDialog whose custom view is the code
		// input. The test types the code the server issued and confirms it.
		settings.findViewById(R.id.setting_button_register).performClick();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView())
				.setText(web.signIn.activationCode("code@mail.example"));
		answer(DialogInterface.BUTTON_POSITIVE);
		// the licence server refuses, so the activated account is free
		assertEquals(AccountTbl.FREE, new AccountTbl(context).typeAccount);
		assertTrue(texts(settings).contains("code@mail.example | " + string(R.string.set_acc_sub_freeuser)));
	}

	@Test
	public void withoutNetworkAccountAndUpdateRowsSaySo() {
		account(AccountTbl.HUNG);
		Settings settings = settings();
		noNetwork();
		// Requests are counted first, so the later equal count shows that the click sent nothing
		// without a network.
		int requests = web.calls("RequestActivateCode").size();
		settings.findViewById(R.id.setting_layout_acc_requestkey).performClick();
		assertEquals(string(R.string.gnr_no_network_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(requests, web.calls("RequestActivateCode").size());
		// onSubmitClick is called directly with a null view. Without a network it opens no submit
		// dialog, so no dialog has been shown afterwards.
		settings.onSubmitClick(null);
		assertNull(ShadowDialog.getLatestDialog());
		// The database row reports the missing network in an alert, whereas the account rows use a
		// toast.
		settings.findViewById(R.id.setting_layout_dbupdate_info).performClick();
		idle();
		assertEquals(string(R.string.gnr_no_network_connection), alert());
	}

	/** Opens the submit dialog from the account panel and submits the three parts. */
	private Dialog submitKey(Settings settings, String key1, String key2, String key3) {
		// Returns the submit dialog so callers can check whether it is still showing after the
		// result alert.
		settings.findViewById(R.id.setting_layout_acc_submitkey).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.submit_dialog_key1)).setText(key1);
		((EditText) dialog.findViewById(R.id.submit_dialog_key2)).setText(key2);
		((EditText) dialog.findViewById(R.id.submit_dialog_key3)).setText(key3);
		dialog.findViewById(R.id.submit_license_submit_btn).performClick();
		idle();
		return dialog;
	}

	@Test
	public void keyOfWrongFormIsRefusedWithTheAppsMessage() {
		account(AccountTbl.FREE);
		int submits = web.calls("/clms2/clm.cmc").size();
		// Parts of 4, 5 and 4 digits fail the 4-6-4 form named in the message. The dialog is
		// hidden and no request reaches the licence server; confirming the alert shows the dialog
		// again for correction.
		Dialog dialog = submitKey(settings(), "1234", "12345", "1234");
		assertEquals(string(R.string.key_format_4_6_4), alert());
		assertFalse(dialog.isShowing());
		assertEquals(submits, web.calls("/clms2/clm.cmc").size());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(dialog.isShowing());
	}

	@Test
	public void wellFormedKeyReachesLicenceServerWhichRefusesIt() {
		account(AccountTbl.FREE);
		Settings settings = settings();
		submitKey(settings, "1234", "567890", "4321");
		// Takes the last recorded call whose do parameter is core and checks that its k parameter
		// holds the three parts joined by hyphens.
		assertEquals("1234-567890-4321", web.calls("/clms2/clm.cmc").stream()
				.filter(call -> "core".equals(call.params.get("do"))).reduce((a, b) -> b).get().params.get("k"));
		// The stub server refuses the key, and the app shows the entry at index 2 of its
		// submit-result messages. The account stays FREE.
		assertEquals(context.getResources().getStringArray(R.array.lic_submit_detail)[2], alert());
		assertEquals(AccountTbl.FREE, new AccountTbl(context).typeAccount);
		assertTrue(texts(settings).contains(string(R.string.set_acc_sub_freeuser)));
	}

	@Test
	public void databaseRowDownloadsChangedFileAndShowsNewVersion() throws Exception {
		// The row compares the served file with the local state and asks for confirmation. After
		// the positive answer it downloads and stores the file and its MD5, and sets a version and
		// an update time above zero.
		serveDatabase(HASH_DB);
		Settings settings = settings();
		settings.findViewById(R.id.setting_layout_dbupdate_info).performClick();
		idle();
		assertEquals(string(R.string.upd_dialog_title_update_confirm), alert());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(string(R.string.gnr_successfully), alert());
		assertTrue(Arrays.equals(HASH_DB, FileHelper.readByteFromInternal(context, "CMC.Hash.bin")));
		assertEquals(HashHelper.md5(HASH_DB), prefs().getString("ENGINE_MD5_CMC_HASH", ""));
		// The version is read from prefs rather than fixed, so the text check uses whatever number
		// the update stored.
		int version = prefs().getInt("SIG_VERSION", 0);
		assertTrue(version > 0);
		assertTrue(texts(settings).contains(String.format(string(R.string.fmt_dbversion), version)));
		assertTrue(prefs().getLong("SIG_UPDATE_TIME", 0) > 0);
		// nothing changed since: both rows say up to date
		settings.findViewById(R.id.setting_layout_dbupdate_info).performClick();
		idle();
		assertEquals(string(R.string.upd_dialog_title_update_uptodate), alert());
		// With only the database served, the app row also reports that it is up to date.
		settings.findViewById(R.id.setting_layout_appupdate_info).performClick();
		idle();
		assertEquals(string(R.string.upd_dialog_title_update_uptodate), alert());
	}

	@Test
	public void downloadedFileThatFailsItsCheckIsNotStored() throws Exception {
		serveDatabase(HASH_DB);
		Settings settings = settings();
		settings.findViewById(R.id.setting_layout_dbupdate_info).performClick();
		idle();
		// the file changes after the list was read: same size, other MD5
		serveDatabase("ENGINE HASH TEST SAMPLE".getBytes(StandardCharsets.UTF_8));
		answer(AlertDialog.BUTTON_POSITIVE);
		// After the mismatch nothing is stored: no file, no MD5 and no version, so the altered
		// download does not replace the earlier state.
		assertEquals(string(R.string.upd_dialog_title_update_error), alert());
		assertFalse(FileHelper.existsInInternal(context, "CMC.Hash.bin"));
		assertEquals("", prefs().getString("ENGINE_MD5_CMC_HASH", ""));
		assertEquals(0, prefs().getInt("SIG_VERSION", 0));
	}

	@Test
	public void popupUpdateOfAppAndDatabaseDownloadsBoth() throws Exception {
		serveDatabase(HASH_DB);
		Files.write(new File(web.update.folder, "CMCMobileSecurity.apk").toPath(), "app package".getBytes(StandardCharsets.UTF_8));
		// EVENT_UPDATE_ALL sets up the popup for updating both the app and the database.
		// onUpdateClick is called directly with a null view, and idle processes the download
		// results.
		Intent intent = new Intent(context, PopupActivity.class).putExtra(PopupActivity.class.getName(), PopupActivity.EVENT_UPDATE_ALL);
		Robolectric.buildActivity(PopupActivity.class, intent).setup().get().onUpdateClick(null);
		idle();
		assertTrue(Arrays.equals(HASH_DB, FileHelper.readByteFromInternal(context, "CMC.Hash.bin")));
		assertEquals(HashHelper.md5(HASH_DB), prefs().getString("ENGINE_MD5_CMC_HASH", ""));
		assertTrue(prefs().getInt("SIG_VERSION", 0) > 0);
	}

	@Test
	public void backgroundCheckSetsTheNextVersionThatDashboardPopupReads() throws Exception {
		serveDatabase(HASH_DB);
		// The app is activated, then a connectivity change broadcast starts the background check.
		// The check stores the served file's MD5 under HASH_NEXT_VERSION without downloading it,
		// and Settings then shows the new-version text.
		PackageManagerUtils.activateApplication(context);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(HashHelper.md5(HASH_DB), prefs().getString("HASH_NEXT_VERSION", null));
		assertTrue(texts(settings()).contains(string(R.string.gnr_newversion)));
		// Drops any leftover start, so the next one read is the popup the dashboard opens when a
		// database version is pending.
		nextStarted();
		Robolectric.buildActivity(CMCDashboard.class).setup();
		Intent popup = nextStarted();
		assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
		assertEquals(R.string.dialog_update_database, popup.getIntExtra(PopupActivity.class.getName(), -1));
	}

	@Test
	public void monitorModesFromContextMenuRestartMonitorOnBack() {
		Settings settings = settings();
		assertFalse(RecursiveFileObserver.isRegistered);
		// Item 1 of the file-protection menu selects full mode and item 0 of the disinfection menu
		// selects delete, as the subtitles then show. The monitor is only restarted when Back
		// commits these choices.
		pick(settings.findViewById(R.id.setting_layout_protection_file), 1);
		pick(settings.findViewById(R.id.setting_layout_protection_disinfection), 0);
		assertTrue(texts(settings).contains(string(R.string.set_protection_sub_full)));
		assertTrue(texts(settings).contains(string(R.string.set_protection_sub_delete)));
		settings.onBackPressed();
		idle();
		assertTrue(RecursiveFileObserver.isRegistered);
		// Modes are stored as the string resource id of their title, so the prefs hold R.string
		// values rather than menu indexes.
		assertEquals(R.string.set_protection_title_full, prefs().getInt("ST_FILE_MONITOR_MODE", 0));
		assertEquals(R.string.set_protection_title_delete, prefs().getInt("ST_AUTO_DISINFECTION_MODE", 0));
	}

	@Test
	public void uncheckingMonitorAndDisinfectionTurnsThemOff() {
		Settings settings = settings();
		// Monitoring is turned on and committed first, so the later uncheck has something to
		// switch off.
		pick(settings.findViewById(R.id.setting_layout_protection_file), 1);
		settings.onBackPressed();
		idle();
		assertTrue(RecursiveFileObserver.isRegistered);
		settings = settings();
		// Tapping each check box turns its option off. Back stores the off titles and unregisters
		// the observer, and a fresh screen shows both boxes unchecked.
		settings.findViewById(R.id.setting_button_protection_file).performClick();
		settings.findViewById(R.id.setting_button_protection_disinfection).performClick();
		settings.onBackPressed();
		idle();
		assertFalse(RecursiveFileObserver.isRegistered);
		assertEquals(R.string.set_protection_title_file_off, prefs().getInt("ST_FILE_MONITOR_MODE", 0));
		assertEquals(R.string.set_protection_title_disinfection_off, prefs().getInt("ST_AUTO_DISINFECTION_MODE", 0));
		settings = settings();
		assertFalse(((CheckBox) settings.findViewById(R.id.setting_button_protection_file)).isChecked());
		assertFalse(((CheckBox) settings.findViewById(R.id.setting_button_protection_disinfection)).isChecked());
	}

	@Test
	public void customModeOpensTheFolderPicker() {
		Settings settings = settings();
		// Drops an earlier start, so the nextStarted call below returns the folder picker.
		nextStarted();
		// Item 2 sets the custom mode in ProtectionConfigs at once and opens the picker.
		pick(settings.findViewById(R.id.setting_layout_protection_file), 2);
		assertEquals(R.string.set_protection_title_custom, ProtectionConfigs.monitorMode);
		Intent picker = nextStarted();
		assertEquals(FileSelectingActivity.class.getName(), picker.getComponent().getClassName());
		Activity folders = Robolectric.buildActivity(FileSelectingActivity.class, picker).setup().get();
		// The picker's root level lists the folder named by EXTERNAL_STORAGE.
		assertTrue(texts(folders).contains(new File(System.getenv("EXTERNAL_STORAGE")).getName()));
	}

	@Test
	public void folderPickerKeepsAChildsSelectionWhenRecreated() {
		ActivityController<FileSelectingActivity> root = Robolectric.buildActivity(FileSelectingActivity.class).setup();
		// Clicking position 0 of the root opens the next level for a result, passing its folder as
		// baseDir.
		root.get().onItemClick(null, null, 0, 0);
		Intent child = shadowOf(root.get()).getNextStartedActivityForResult().intent;
		String chosen = new File(child.getStringExtra("baseDir"), "DCIM").getAbsolutePath();
		// The child level returns DCIM under its base folder as the chosen path.
		shadowOf(root.get()).receiveResult(child, Activity.RESULT_OK, new Intent().putExtra("baseDir",
				child.getStringExtra("baseDir")).putStringArrayListExtra("files", new ArrayList<String>(Arrays.asList(chosen))));
		// the screen turns: the root level is recreated, then the user finishes
		root.recreate().get().onFinishButtonClick(null);
		// After the root level is recreated, Finish still writes the selection received earlier
		// into monitorList, here as that single path.
		assertEquals(chosen, ProtectionConfigs.monitorList);
	}

	@Test
	public void safeInstallerMakesProtectionActivityTheApkHandler() {
		Settings settings = settings();
		// Turning the installer option on starts a VIEW intent for an .apk named after the stored
		// protection time. The package manager lists ProtectionActivity first as the handler for
		// it.
		settings.findViewById(R.id.setting_button_protection_installer).performClick();
		Intent install = nextStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(prefs().getLong("ST_PROTECTION_TIME", 0) + ".apk", install.getData().getLastPathSegment());
		assertEquals(ProtectionActivity.class.getName(), context.getPackageManager()
				.queryIntentActivities(install, 0).get(0).activityInfo.name);
	}

	@Test
	public void filterSettingsAreCommittedOnBackAndFiltersFollow() {
		// A blacklisted number is stored first, so the delivered message would be caught if the
		// blacklist filter were on.
		DatabaseUtils.insert(context, new BlacklistItem("0901234567", "spammer"));
		Settings settings = settings();
		settings.findViewById(R.id.setting_button_filter_blacklist).performClick();
		settings.findViewById(R.id.setting_button_filter_keyword).performClick();
		settings.findViewById(R.id.setting_layout_filter_smartlevel).performClick();
		// One tap on the smart-level row leaves the level showing 3.
		assertEquals("3", ((TextView) settings.findViewById(R.id.setting_button_filter_smartlevel)).getText().toString());
		settings.onBackPressed();
		// Back writes these values. The filter as a whole stays on while the number and keyword
		// filters are off.
		assertFalse(prefs().getBoolean("ST_FILTER_NUMER", true));
		assertFalse(prefs().getBoolean("ST_FILTER_KEYWORD", true));
		assertTrue(prefs().getBoolean("ST_FILTER_STATE", false));
		assertEquals(3, prefs().getInt("ST_FILTER_LEVEL", 0));
		// the blacklist filter is off: a message from a blacklisted number is not caught
		Network.deliver(context, "0901234567", "hello");
		// TOTAL_SPAM_SMS stays 0, so the message was not counted as spam.
		assertEquals(0, prefs().getInt("TOTAL_SPAM_SMS", 0));
	}

	@Test
	public void blacklistAndKeywordRowsOpenTheirScreens() {
		Settings settings = settings();
		settings.findViewById(R.id.setting_layout_filter_blacklist).performClick();
		assertEquals(BlacklistActivity.class.getName(), nextStarted().getComponent().getClassName());
		settings.findViewById(R.id.setting_layout_filter_keyword).performClick();
		assertEquals(SpamKeywordActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void antiTheftSwitchAsksForDeviceAdmin() {
		// With no account the anti-theft switch cannot be clicked; once a FREE account exists it
		// can.
		assertFalse(settings().findViewById(R.id.setting_button_antitheft).isClickable());
		account(AccountTbl.FREE);
		Settings settings = settings();
		CompoundButton toggle = settings.findViewById(R.id.setting_button_antitheft);
		assertTrue(toggle.isClickable());
		toggle.performClick();
		// Tapping the switch asks for device admin through an activity started for a result,
		// carrying the app's receiver. The test grants admin and returns RESULT_OK, after which
		// the switch is checked and the report option becomes clickable.
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
		assertEquals(admin(), request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		grantAdmin();
		shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, null);
		idle();
		assertTrue(toggle.isChecked());
		assertTrue(settings.findViewById(R.id.setting_button_antitheft_report).isClickable());
	}

	@Test
	public void switchingAntiTheftOffNeedsThePassword() {
		account(AccountTbl.FREE);
		grantAdmin();
		Settings settings = settings();
		// With admin already active, tapping the switch first asks for the password and leaves
		// admin active. After the right password the popup finishes, and a second tap removes
		// admin.
		settings.findViewById(R.id.setting_button_antitheft).performClick();
		assertTrue(policy().isAdminActive(admin()));
		Activity popup = Robolectric.buildActivity(PopupActivity.class, nextStarted()).setup().get();
		((EditText) popup.findViewById(R.id.dialog_text_password)).setText(PASSWORD);
		popup.findViewById(R.id.dialog_button_continue).performClick();
		assertTrue(popup.isFinishing());
		settings.findViewById(R.id.setting_button_antitheft).performClick();
		assertFalse(policy().isAdminActive(admin()));
	}

	@Test
	public void leftOrRecreatedSettingsScreenIsNotKept() {
		ActivityController<Settings> screen = Robolectric.buildActivity(Settings.class).setup();
		// confirmed is set on the first instance. The recreated screen becomes Settings.instance
		// with confirmed false, so an earlier password confirmation does not carry over.
		// Destroying the screen clears the static instance.
		screen.get().confirmed = true;
		Settings recreated = screen.recreate().get();
		assertTrue(Settings.instance == recreated);
		assertFalse(Settings.instance.confirmed);
		screen.pause().stop().destroy();
		assertNull(Settings.instance);
	}

	@Test
	public void passwordGateLetsAProtectedOptionOffOnlyWithTheRightPassword() {
		account(AccountTbl.FREE);
		// The backup option starts on, so unchecking it is the protected change.
		prefs().edit().putBoolean("ST_ANTITHEFT_NORMAL_BACKUP", true).commit();
		grantAdmin();
		Settings settings = settings();
		CheckBox backup = settings.findViewById(R.id.setting_button_antitheft_backup);
		assertTrue(backup.isChecked());
		// The tap leaves the box checked and only asks for the password. A wrong password gives a
		// toast and keeps the popup open, and a tap made before the right password still changes
		// nothing.
		backup.performClick();
		assertTrue(backup.isChecked());
		Intent request = nextStarted();
		assertEquals(R.string.dialog_password, request.getIntExtra(PopupActivity.class.getName(), -1));
		Activity popup = Robolectric.buildActivity(PopupActivity.class, request).setup().get();
		EditText password = popup.findViewById(R.id.dialog_text_password);
		password.setText("wrong");
		popup.findViewById(R.id.dialog_button_continue).performClick();
		assertEquals(string(R.string.dialog_password_invalid), ShadowToast.getTextOfLatestToast());
		assertFalse(popup.isFinishing());
		backup.performClick();
		assertTrue(backup.isChecked());
		password.setText(PASSWORD);
		popup.findViewById(R.id.dialog_button_continue).performClick();
		assertTrue(popup.isFinishing());
		// After the right password, the same tap unchecks the box, and Back stores false.
		backup.performClick();
		assertFalse(backup.isChecked());
		settings.onBackPressed();
		assertFalse(prefs().getBoolean("ST_ANTITHEFT_NORMAL_BACKUP", true));
	}

	@Test
	public void licensedAccountSetsAntiTheftOptionsStoredOnBack() {
		account(AccountTbl.LICENCED);
		grantAdmin();
		Settings settings = settings();
		// A licensed account can turn on tracking, auto backup with SMS, and the backup, clear and
		// restore options; contact backup is left off.
		settings.findViewById(R.id.setting_layout_antitheft_report).performClick();
		settings.findViewById(R.id.setting_layout_antitheft_autobackup).performClick();
		Dialog backup = ShadowDialog.getLatestDialog();
		backup.findViewById(R.id.dialog_backup_data_sms).performClick();
		// the interval from the row's context menu: 24 h, once the password is confirmed
		pickInterval(backup, 2);
		// The first pick only asks for the password. Once the password is confirmed, the same pick
		// applies index 2.
		confirmPassword();
		pickInterval(backup, 2);
		backup.findViewById(R.id.dialog_backup_button_ok).performClick();
		settings.findViewById(R.id.setting_layout_antitheft_backup).performClick();
		settings.findViewById(R.id.setting_layout_antitheft_clear).performClick();
		settings.findViewById(R.id.setting_layout_antitheft_restore).performClick();
		settings.onBackPressed();
		for (String key : new String[] { "ST_ANTITHEFT_NORMAL_TRACK", "ST_BACKUP_AUTO", "ST_BACKUP_SMS",
				"ST_ANTITHEFT_NORMAL_BACKUP", "ST_ANTITHEFT_NORMAL_CLEAR", "ST_ANTITHEFT_NORMAL_RESTORE" })
			assertTrue(key, prefs().getBoolean(key, false));
		assertFalse(prefs().getBoolean("ST_BACKUP_CONTACT", true));
		assertEquals(2, prefs().getInt("ST_BACKUP_INTERVALINDEX", 0));
		// Turning on auto backup schedules an alarm.
		assertNotNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}

	@Test
	public void backupIntervalFromTheContextMenuNeedsThePassword() {
		account(AccountTbl.LICENCED);
		grantAdmin();
		Settings settings = settings();
		settings.findViewById(R.id.setting_layout_antitheft_autobackup).performClick();
		Dialog backup = ShadowDialog.getLatestDialog();
		// Without a confirmed password, picking index 2 only starts the password popup. OK and
		// Back then store index 1, not the picked 2.
		pickInterval(backup, 2);
		assertEquals(R.string.dialog_password, nextStarted().getIntExtra(PopupActivity.class.getName(), -1));
		backup.findViewById(R.id.dialog_backup_button_ok).performClick();
		settings.onBackPressed();
		assertEquals(1, prefs().getInt("ST_BACKUP_INTERVALINDEX", 0));
	}

	@Test
	public void trackWithLocationOffAsksOnceAndContinueKeepsTheChoice() {
		account(AccountTbl.LICENCED);
		grantAdmin();
		LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// With both the GPS and network providers off, tracking is refused with an alert whose
		// positive answer opens location settings.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Settings settings = settings();
		settings.findViewById(R.id.setting_layout_antitheft_report).performClick();
		assertFalse(((CheckBox) settings.findViewById(R.id.setting_button_antitheft_report)).isChecked());
		assertEquals(string(R.string.set_dialog_title_track_requirement), alert());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
		// the user turns location on there; the choice outlives the screen
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// init reloads the configs from storage, and track is true there, so the choice was kept
		// while the user was in location settings.
		AntiTheftConfigs.init(context);
		assertTrue(AntiTheftConfigs.track);
	}

	@Test
	public void cancelInTheLicenceAlertUndoesTheCheck() {
		account(AccountTbl.FREE);
		grantAdmin();
		Settings settings = settings();
		settings.findViewById(R.id.setting_layout_antitheft_clear).performClick();
		// Cancel in the licence alert unchecks the clear option and starts no activity.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(((CheckBox) settings.findViewById(R.id.setting_button_antitheft_clear)).isChecked());
		assertNull(nextStarted());
	}

	@Test
	public void freeAccountAskingForClearOrRestoreGetsTheLicenceAlert() {
		account(AccountTbl.FREE);
		grantAdmin();
		Settings settings = settings();
		settings.findViewById(R.id.setting_layout_antitheft_clear).performClick();
		// A FREE account that asks for clear or restore gets that feature's own requirement alert.
		assertEquals(string(R.string.set_dialog_title_clear_requirement), alert());
		settings.findViewById(R.id.setting_layout_antitheft_restore).performClick();
		assertEquals(string(R.string.set_dialog_title_restore_requirement), alert());
		// the alert offers the licence key
		answer(AlertDialog.BUTTON_POSITIVE);
		// The positive answer opens the key submit dialog, found by its first key field. Neither
		// option is stored when Back is pressed.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.submit_dialog_key1) != null);
		settings.onBackPressed();
		assertFalse(prefs().getBoolean("ST_ANTITHEFT_NORMAL_CLEAR", true));
		assertFalse(prefs().getBoolean("ST_ANTITHEFT_NORMAL_RESTORE", true));
	}

	@Test
	public void premiumPanelSimMonitorChecksTheBackupNumber() {
		account(AccountTbl.LICENCED);
		grantAdmin();
		// Opens the anti-theft screen in premium mode, turns premium on and opens the SIM monitor
		// dialog.
		Intent intent = new Intent(context, AntiTheftSettings.class).putExtra(Settings.ANTITHEFT_SETTINGS_MODE,
				Settings.ANTITHEFT_SETTINGS_PREMIUM);
		AntiTheftSettings premium = Robolectric.buildActivity(AntiTheftSettings.class, intent).setup().get();
		premium.findViewById(R.id.setting_button_antitheft_premium).performClick();
		premium.findViewById(R.id.setting_button_antitheft_premium_simonitor).performClick();
		Dialog sim = ShadowDialog.getLatestDialog();
		// without reporting no number is needed
		sim.findViewById(R.id.dialog_layout_simonitor_lock).performClick();
		// Lock on its own applies without an invalid-number toast.
		sim.findViewById(R.id.dialog_button_simonitor_apply).performClick();
		assertFalse(string(R.string.gnr_invalid_number).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(AntiTheftConfigs.premiumSIMLock);
		premium.findViewById(R.id.setting_button_antitheft_premium_simonitor).performClick();
		sim = ShadowDialog.getLatestDialog();
		sim.findViewById(R.id.dialog_layout_simonitor_report).performClick();
		EditText number = sim.findViewById(R.id.dialog_input_backupnumber);
		// With reporting on, a two-digit number is refused with a toast and the backup number
		// stays empty.
		number.setText("12");
		sim.findViewById(R.id.dialog_button_simonitor_apply).performClick();
		assertEquals(string(R.string.gnr_invalid_number), ShadowToast.getTextOfLatestToast());
		assertEquals("", AntiTheftConfigs.backupNumber);
		// nothing is saved and the dialog stays for a valid number
		assertFalse(AntiTheftConfigs.premiumSIMReport);
		assertTrue(sim.isShowing());
		// A nine-digit number is accepted, and Back stores premium, SIM report and the number.
		number.setText("912345678");
		sim.findViewById(R.id.dialog_button_simonitor_apply).performClick();
		premium.onBackPressed();
		assertTrue(prefs().getBoolean("ST_ANTITHEFT_PREMIUM", false));
		assertTrue(prefs().getBoolean("ST_ANTITHEFT_PREMIUM_SIMREPORT", false));
		assertEquals("912345678", prefs().getString("ST_ANTITHEFT_PREMIUM_BACKUPNUMBER", ""));
	}
}
