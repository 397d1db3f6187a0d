/*
 * Robolectric tests drive the account screens, the network receiver, the phone-report service and
 * the web tasks against the in-process WebServer stub. They check both sides: what reached the
 * stub (its recorded calls and signIn accounts) and what stayed on the device (the AccountTbl
 * type, prefs and files). Each test starts from AppProcess.reset() with a verified phone and no
 * account. Because task results land on the paused main looper, a test usually triggers an action,
 * clicks any confirmation dialog and calls idle() before it asserts.
 */
package com.drarato.mobilesec.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.drarato.mobilesec.AppProcess;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.database.tables.AccountTbl;
import com.drarato.mobilesec.firstrun.activities.AccountCreateLogin;
import com.drarato.mobilesec.stubs.WebServer;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.CMCDashboard;
import com.drarato.mobilesec.firstrun.activities.AccountActivate;
import com.drarato.mobilesec.firstrun.activities.AntiTheftActivate;
import com.drarato.mobilesec.helper.FileHelper;
import com.drarato.mobilesec.helper.HashHelper;
import com.drarato.mobilesec.licence.Licence;
import com.drarato.mobilesec.network.receiver.NetworkStateReceiver;
import com.drarato.mobilesec.stubs.SignInService;
import com.drarato.mobilesec.web.services.AutoReportPhoneNumber;
import com.drarato.mobilesec.web.tasks.BakFileDownloadTask;
import com.drarato.mobilesec.web.tasks.BakFileUploadTask;
import com.drarato.mobilesec.web.tasks.LocationSendTask;
import com.drarato.mobilesec.web.utils.WebUtils;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class WebLayerTest {
	/**
	 * Stub server the tests assert against; signIn holds the accounts, and calls/last return the
	 * recorded requests by name.
	 */
	private WebServer web;
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = AppProcess.reset();
		// Read only after reset, so the field refers to whatever stub the reset left in place for
		// this context.
		web = AppProcess.web;
		// AsyncTasks run at once on the caller; their results wait for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// a verified phone, no account yet
		new AccountTbl(context).update(context, "912345678", "84");
	}

	/**
	 * Runs every task queued on the paused main looper, including posted task results and dialog
	 * shows; skipping it leaves those results undelivered when the asserts run.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * String.valueOf turns a missing message into "null", so assertEquals reports a mismatch
	 * instead of throwing.
	 */
	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	private AccountCreateLogin accountScreen(boolean create, String email, String password) {
		return accountController(create, email, password).get();
	}

	/**
	 * Builds the screen through setup() so its views exist before the fields are filled; returning
	 * the controller lets tests recreate or destroy the activity.
	 */
	private ActivityController<AccountCreateLogin> accountController(boolean create, String email, String password) {
		Intent intent = new Intent(context, AccountCreateLogin.class);
		// The extra is keyed by the activity's class name; without it the screen opens in its
		// other, login mode.
		if (create)
			intent.putExtra(AccountCreateLogin.class.getName(), true);
		ActivityController<AccountCreateLogin> controller = Robolectric.buildActivity(AccountCreateLogin.class, intent).setup();
		((EditText) controller.get().findViewById(R.id.account_email)).setText(email);
		((EditText) controller.get().findViewById(R.id.account_password)).setText(password);
		return controller;
	}

	/** An account that the service knows and this session is signed in to, kept as a free one. */
	private void signedIn(String email) {
		assertTrue(WebUtils.register(context, email, "abc123"));
		new AccountTbl(context).update(context, 3, email, "abc123", "912345678", "84");
	}

	@Test
	public void createThenActivateWithIssuedCodeEndsFreeUnderRefusedLicence() {
		AccountCreateLogin create = accountScreen(true, "create@mail.example", "abc123");
		create.onNextClick(null);
		idle();
		SignInService.Account account = web.signIn.account("create@mail.example");
		assertEquals("abc123", account.password);
		// After creation the account is held as HUNG until a code is entered.
		assertEquals(AccountTbl.HUNG, new AccountTbl(context).typeAccount);
		assertEquals(AccountActivate.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());

		AccountActivate activate = Robolectric.buildActivity(AccountActivate.class).setup().get();
		String first = web.signIn.activationCode("create@mail.example");
		// Requesting a key only asks for confirmation; the request runs once the positive button
		// is clicked below.
		activate.onRequestKeyClick(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(context.getString(R.string.gnr_successfully), message());
		String code = web.signIn.activationCode("create@mail.example");
		// A second request makes the stub issue a different code, so only the latest one is used
		// for activation.
		assertNotEquals(first, code);

		((EditText) activate.findViewById(R.id.account_key)).setText(code);
		activate.onNextClick(null);
		idle();
		assertTrue(account.activated);
		// Activation is followed by a call to the licence endpoint with do=view.
		assertEquals("view", web.last("/clms2/clm.cmc").params.get("do"));
		assertEquals(AccountTbl.FREE, new AccountTbl(context).typeAccount);
		assertTrue(activate.isFinishing());
	}

	/**
	 * The screen is recreated while the create result is still queued, so the answer must reach
	 * the new instance rather than the destroyed one.
	 */
	@Test
	public void createAnsweredAfterRotationOpensActivation() {
		ActivityController<AccountCreateLogin> screen = accountController(true, "turn@mail.example", "abc123");
		screen.get().onNextClick(null);
		AccountCreateLogin turned = screen.recreate().get();
		idle();
		// Once created, the launcher switches to the activation screen, so a restart resumes
		// there.
		assertEquals(AccountActivate.class, CMCConfig.getLauncherClass(context));
		assertEquals(AccountActivate.class.getName(), shadowOf(turned).getNextStartedActivity().getComponent().getClassName());
		assertTrue(turned.isFinishing());
	}

	/**
	 * Same as the create case, but rotating during activation; the result still marks the account
	 * FREE, stores the dashboard as launcher and opens AntiTheftActivate.
	 */
	@Test
	public void activationAnsweredAfterRotationStillActivates() {
		signedIn("rotate@mail.example");
		new AccountTbl(context).update(context, AccountTbl.HUNG);
		ActivityController<AccountActivate> screen = Robolectric.buildActivity(AccountActivate.class).setup();
		((EditText) screen.get().findViewById(R.id.account_key)).setText(web.signIn.activationCode("rotate@mail.example"));
		screen.get().onNextClick(null);
		AccountActivate turned = screen.recreate().get();
		idle();
		assertEquals(AccountTbl.FREE, new AccountTbl(context).typeAccount);
		assertEquals(CMCDashboard.class.getName(), CMCConfig.getPrefs(context).getString(CMCConfig.PREF_LAUNCHER, null));
		assertEquals(AntiTheftActivate.class.getName(), shadowOf(turned).getNextStartedActivity().getComponent().getClassName());
		assertTrue(turned.isFinishing());
	}

	@Test
	public void wrongActivationCodeIsRefused() {
		signedIn("code@mail.example");
		new AccountTbl(context).update(context, AccountTbl.HUNG);
		AccountActivate activate = Robolectric.buildActivity(AccountActivate.class).setup().get();
		((EditText) activate.findViewById(R.id.account_key)).setText("x" + web.signIn.activationCode("code@mail.example"));
		activate.onNextClick(null);
		idle();
		assertFalse(web.signIn.account("code@mail.example").activated);
		assertEquals(context.getString(R.string.acc_dialog_result_accountregistrationcodesubmiting_failed), message());
		// A refused code leaves the account pending, so the user can retry.
		assertEquals(AccountTbl.HUNG, new AccountTbl(context).typeAccount);
	}

	@Test
	public void loginSucceedsOnlyWithTheRightPasswordAndStaysFree() {
		assertTrue(WebUtils.register(context, "login@mail.example", "abc123"));
		// The password differs from the registered one only in its last character.
		AccountCreateLogin wrong = accountScreen(false, "login@mail.example", "abc124");
		wrong.onNextClick(null);
		idle();
		assertEquals(context.getString(R.string.acc_dialog_result_accountreactivation_failed), message());
		// A failed login writes nothing locally; the account type stays UNREGISTERED.
		assertEquals(AccountTbl.UNREGISTERED, new AccountTbl(context).typeAccount);

		AccountCreateLogin login = accountScreen(false, "login@mail.example", "abc123");
		login.onNextClick(null);
		idle();
		// The email reaches the service as its MD5 hash, not as plain text.
		assertEquals(HashHelper.md5("login@mail.example"), web.last("Loginmd5").params.get("email"));
		assertEquals(AccountTbl.FREE, new AccountTbl(context).typeAccount);
		assertEquals(AntiTheftActivate.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void requestPasswordReportsSuccess() {
		assertTrue(WebUtils.register(context, "forgot@mail.example", "abc123"));
		// The password field is empty because a reminder needs only the email.
		AccountCreateLogin login = accountScreen(false, "forgot@mail.example", "");
		login.onRequestPasswordClick(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(context.getString(R.string.gnr_successfully), message());
		// The stub logs the reminder it would send, which shows the request carried the right
		// address.
		assertTrue(web.signIn.log().contains("password reminder for forgot@mail.example: abc123"));
	}

	@Test
	public void passwordRequestAnsweredAfterTheScreenClosedShowsNothing() {
		assertTrue(WebUtils.register(context, "closed@mail.example", "abc123"));
		ActivityController<AccountCreateLogin> screen = accountController(false, "closed@mail.example", "");
		screen.get().onRequestPasswordClick(null);
		// Lets the confirmation dialog show before its button is clicked.
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask(); // the tap starts the request
		// The screen is torn down before idle() delivers the answer, so the late result must not
		// leave a dialog showing.
		screen.pause().stop().destroy();
		idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void noNetworkStopsEachAccountCallWithTheAppsMessage() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(null);
		String offline = context.getString(R.string.gnr_no_network_connection);
		// Baseline over the four account endpoints, so the final check ignores calls made before
		// this test.
		int calls = web.calls("Register").size() + web.calls("ForgotPassword").size()
				+ web.calls("RequestActivateCode").size() + web.calls("Activatemd5").size();

		AccountCreateLogin create = accountScreen(true, "offline@mail.example", "abc123");
		create.onNextClick(null);
		// No idle() is needed: the offline check happens at the click, before any request is
		// queued.
		assertEquals(offline, message());
		create.onActionToggleClick(null);
		create.onRequestPasswordClick(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// For dialog-confirmed actions the offline message appears only after the confirmation
		// runs.
		idle();
		assertEquals(offline, message());

		AccountActivate activate = Robolectric.buildActivity(AccountActivate.class).setup().get();
		((EditText) activate.findViewById(R.id.account_key)).setText("123456");
		activate.onNextClick(null);
		assertEquals(offline, message());
		activate.onRequestKeyClick(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(offline, message());
		// Unchanged totals prove that no account call left the device while offline.
		assertEquals(calls, web.calls("Register").size() + web.calls("ForgotPassword").size()
				+ web.calls("RequestActivateCode").size() + web.calls("Activatemd5").size());
	}

	@Test
	public void networkChangeLogsInAgainWithStoredAccount() {
		signedIn("relogin@mail.example");
		int inits = web.calls("Init").size();
		// A connectivity broadcast alone triggers the re-login; no screen is involved.
		new NetworkStateReceiver().onReceive(context, new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		idle();
		// One broadcast yields exactly one Init call.
		assertEquals(inits + 1, web.calls("Init").size());
		// The licence UID is sent as the imei parameter.
		assertEquals(Licence.getUid(context), web.last("Init").params.get("imei"));
		WebServer.Call login = web.last("Loginmd5");
		assertEquals(HashHelper.md5("relogin@mail.example"), login.params.get("email"));
		assertEquals(HashHelper.md5("abc123"), login.params.get("password"));
		// Login sends MD5 hashes of both credentials together with the current session key.
		assertEquals(WebUtils.getSessionKey(context), login.params.get("sessionKey"));
	}

	@Test
	public void phoneNumberReportReachesServiceOnce() {
		signedIn("phone@mail.example");
		// Flags 0 and start id 1 simulate a single ordinary start of the service.
		Robolectric.buildService(AutoReportPhoneNumber.class).create().startCommand(0, 1);
		idle();
		SignInService.Account account = web.signIn.account("phone@mail.example");
		assertEquals("84", account.countryCode);
		assertEquals("912345678", account.phoneNumber);
		// The service records a successful report in the SIM_REPORTED_STATE pref.
		assertTrue(CMCConfig.getPrefs(context).getBoolean("SIM_REPORTED_STATE", false));
	}

	/**
	 * Round trip: the upload reads BACKUP_FILE_ZIP and the download writes RESTORE_FILE_ZIP, and
	 * the bytes must match exactly.
	 */
	@Test
	public void backupUploadsThenDownloadsIntoRestoreFile() {
		signedIn("backup@mail.example");
		byte[] backup = "PK backup of contacts and sms".getBytes();
		FileHelper.writeToInternal(context, CMCConfig.BACKUP_FILE_ZIP, backup);
		// start returns true when the task is launched; the upload itself completes on idle().
		assertTrue(BakFileUploadTask.start(context));
		idle();
		SignInService.Account account = web.signIn.account("backup@mail.example");
		assertArrayEquals(backup, account.files.get(CMCConfig.WEB_FILE_BAK));
		// The stub stores the file under WEB_FILE_BAK with the MD5 of its bytes as token.
		assertEquals(HashHelper.md5(backup), account.tokens.get(CMCConfig.WEB_FILE_BAK));

		assertTrue(BakFileDownloadTask.start(context));
		idle();
		assertArrayEquals(backup, FileHelper.readByteFromInternal(context, CMCConfig.RESTORE_FILE_ZIP));
	}

	@Test
	public void keptLocationsAreSentAndDropped() {
		signedIn("track@mail.example");
		// Each append adds one newline-terminated line to the location file.
		FileHelper.appendToInternal(context, CMCConfig.LOCATION_FILE, new StringBuffer("21.02,105.84,1000\n"));
		FileHelper.appendToInternal(context, CMCConfig.LOCATION_FILE, new StringBuffer("21.03,105.85,2000\n"));
		assertTrue(LocationSendTask.start(context));
		idle();
		// The stub receives the lines in file order, without their newlines.
		assertEquals(Arrays.asList("21.02,105.84,1000", "21.03,105.85,2000"), web.signIn.account("track@mail.example").locations);
		// The file is deleted after sending, so the same lines are not sent twice.
		assertFalse(context.getFileStreamPath(CMCConfig.LOCATION_FILE).exists());
	}
}
