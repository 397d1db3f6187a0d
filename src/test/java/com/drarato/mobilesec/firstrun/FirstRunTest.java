/*
 * Robolectric tests walk the first-run flow from language choice through the terms, phone
 * verification, account choice and device-admin activation. They check which activity each step
 * starts and what it saves in CMCConfig prefs and AccountTbl. Each test starts from the context
 * that AppProcess.reset() returns. The launcher class saved in prefs decides where
 * Launcher.launch() lands, so tests that set or expect it chain the steps together. Small helpers
 * read the next started activity and press buttons on the latest AlertDialog, idling the main
 * looper so posted work runs before the asserts.
 */
package com.drarato.mobilesec.firstrun;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarato.mobilesec.AppProcess;
import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.CMCDashboard;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.database.tables.AccountTbl;
import com.drarato.mobilesec.deviceadmin.receiver.CMCDeviceAdminReceiver;
import com.drarato.mobilesec.firstrun.activities.AccountCreateLogin;
import com.drarato.mobilesec.firstrun.activities.AntiTheftActivate;
import com.drarato.mobilesec.firstrun.activities.CreateOrLogin;
import com.drarato.mobilesec.firstrun.activities.EULAConfirm;
import com.drarato.mobilesec.firstrun.activities.LanguageChoose;
import com.drarato.mobilesec.firstrun.activities.PhoneNumberVerify;
import com.drarato.mobilesec.filtering.receiver.SmsReceiver;
import com.drarato.mobilesec.protection.receivers.BootActionReceiver;
import com.drarato.mobilesec.stubs.Launcher;
import com.drarato.mobilesec.stubs.Network;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	/**
	 * Set fresh for each test; every prefs and table read in the asserts goes through it.
	 */
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = AppProcess.reset();
	}

	/**
	 * Returns the class name of the next activity the shadow recorded, taking it off the shadow's
	 * queue, so two calls in a row see two different starts; it fails with a NullPointerException
	 * when nothing was started.
	 */
	private static String next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Always the most recent dialog; the cast fails if that dialog is not an AlertDialog.
	 */
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/**
	 * which is a DialogInterface.BUTTON_* constant; idling the main looper afterwards lets
	 * handlers posted by the click run before the test asserts.
	 */
	private static void click(int which) {
		dialog().getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** Issue 2 item 8: the start command's path lands on LanguageChoose with its texts. */
	@Test
	public void startLandsOnLanguageChoose() {
		// With no saved launcher class the launch lands on the language screen.
		Activity screen = Launcher.launch();
		assertTrue(screen instanceof LanguageChoose);
		// The decor view's visible texts must include the app name, the description and both
		// language labels, checked as a set regardless of order.
		assertTrue(Launcher.visibleTexts(screen.getWindow().getDecorView()).containsAll(Arrays.asList(
				screen.getString(R.string.app_name), screen.getString(R.string.app_desc), "Tiếng Việt", "English")));
	}

	@Test
	public void launchOpensSavedStepThenAntiTheftOrDashboard() {
		// Each launch follows the saved class, except that a saved dashboard opens
		// AntiTheftActivate until the device-admin receiver is active.
		CMCConfig.setLauncherClass(context, EULAConfirm.class);
		assertTrue(Launcher.launch() instanceof EULAConfirm);
		CMCConfig.setLauncherClass(context, CMCDashboard.class);
		assertTrue(Launcher.launch() instanceof AntiTheftActivate);
		shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setActiveAdmin(new ComponentName(context, CMCDeviceAdminReceiver.class));
		assertTrue(Launcher.launch() instanceof CMCDashboard);
	}

	@Test
	public void chooseLanguageSwitchesTexts() {
		Activity choose = Launcher.launch();
		// Choosing Vietnamese both starts the terms screen and stores "vn" under PREF_LANG.
		choose.findViewById(R.id.language_vietnames).performClick();
		assertEquals(EULAConfirm.class.getName(), next(choose));
		// A terms screen built after the choice shows its Next button in the chosen language,
		// "Tiếp" here and "Next" after the English choice below.
		EULAConfirm eula = Robolectric.buildActivity(EULAConfirm.class).setup().get();
		assertEquals("Tiếp", ((Button) eula.findViewById(R.id.eula_button_next)).getText().toString());
		assertEquals("vn", CMCConfig.getPrefs(context).getString(CMCConfig.PREF_LANG, null));
		// A second language screen switches the language back and forth; the saved launcher class
		// stays EULAConfirm.
		choose = Robolectric.buildActivity(LanguageChoose.class).setup().get();
		choose.findViewById(R.id.language_english).performClick();
		eula = Robolectric.buildActivity(EULAConfirm.class).setup().get();
		assertEquals("Next", ((Button) eula.findViewById(R.id.eula_button_next)).getText().toString());
		assertEquals(EULAConfirm.class, CMCConfig.getLauncherClass(context));
	}

	@Test
	public void termsNextFollowsAgreeBox() {
		EULAConfirm eula = Robolectric.buildActivity(EULAConfirm.class).setup().get();
		Button nextButton = (Button) eula.findViewById(R.id.eula_button_next);
		CheckBox agree = (CheckBox) eula.findViewById(R.id.eula_checkbox_agree);
		ViewPager pager = (ViewPager) eula.findViewById(R.id.eula_pager);
		// Two pages, and the title of page 1 comes from the second entry of eula_titles_array.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(eula.getResources().getStringArray(R.array.eula_titles_array)[1], pager.getAdapter().getPageTitle(1));
		// The Next button follows the agree box both ways: off by default, on when checked, off
		// again when unchecked.
		assertFalse(nextButton.isEnabled());
		agree.setChecked(true);
		assertTrue(nextButton.isEnabled());
		agree.setChecked(false);
		assertFalse(nextButton.isEnabled());
		agree.setChecked(true);
		nextButton.performClick();
		// Advancing also saves PhoneNumberVerify as the launcher class, so a later launch resumes
		// there.
		assertEquals(PhoneNumberVerify.class.getName(), next(eula));
		assertEquals(PhoneNumberVerify.class, CMCConfig.getLauncherClass(context));
	}

	/** Taps the layout's button that shows the text. */
	private static void tap(Activity activity, int text) {
		// findViewsWithText collects every view whose text matches; the first is clicked, and an
		// IndexOutOfBoundsException follows when none matches.
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/**
	 * Builds a fresh verify screen, types the number and taps Next, leaving whatever dialog Next
	 * raised open for the caller.
	 */
	private PhoneNumberVerify verifyScreen(String number) {
		PhoneNumberVerify verify = Robolectric.buildActivity(PhoneNumberVerify.class).setup().get();
		((EditText) verify.findViewById(R.id.phonenumberverify_edit_number)).setText(number);
		tap(verify, R.string.gnr_next);
		return verify;
	}

	@Test
	public void phoneNumberVerifiedBySmsBack() throws Exception {
		ActivityController<PhoneNumberVerify> controller = Robolectric.buildActivity(PhoneNumberVerify.class).setup();
		PhoneNumberVerify verify = controller.get();
		// The country-code button opens a dialog whose list_location list is indexed like
		// verify.codes, so the index of "+44" in codes is also its list position.
		verify.findViewById(R.id.phonenumberverify_button_countrycode).performClick();
		ListView countries = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_location);
		int uk = Arrays.asList(verify.codes).indexOf("+44");
		countries.performItemClick(countries.getAdapter().getView(uk, null, countries), uk, uk);
		assertEquals("+44", ((TextView) verify.findViewById(R.id.phonenumberverify_button_countrycode)).getText().toString());
		((EditText) verify.findViewById(R.id.phonenumberverify_edit_number)).setText("7400123456");
		tap(verify, R.string.gnr_next);
		// The confirm dialog joins code and number: "+44" plus "7400123456" gives "+447400123456".
		assertEquals(verify.getString(R.string.gnr_confirm_number, "+447400123456"), message(dialog()));
		click(DialogInterface.BUTTON_POSITIVE);
		// Once the sent message comes back, the screen finishes, the account row gets the full
		// number and code, PHONE_NETWORKTYPE is stored and CreateOrLogin is started and saved.
		Network.echoSent(verify);
		assertTrue(verify.isFinishing());
		assertEquals("+447400123456", new AccountTbl(context).PhoneNumber);
		assertEquals("+44", new AccountTbl(context).CountryCode);
		assertTrue(CMCConfig.getPrefs(context).contains("PHONE_NETWORKTYPE"));
		assertEquals(CreateOrLogin.class.getName(), next(verify));
		assertEquals(CreateOrLogin.class, CMCConfig.getLauncherClass(context));
		controller.pause().stop().destroy();
	}

	@Test
	public void secondSendThenDestroyDoesNotThrow() throws Exception {
		// Sends twice by pressing Next and confirming twice, then destroys the screen before any
		// echo arrives.
		ActivityController<PhoneNumberVerify> controller = Robolectric.buildActivity(PhoneNumberVerify.class).setup();
		PhoneNumberVerify verify = controller.get();
		((EditText) verify.findViewById(R.id.phonenumberverify_edit_number)).setText("912345678");
		for (int i = 0; i < 2; i++) {
			tap(verify, R.string.gnr_next);
			click(DialogInterface.BUTTON_POSITIVE);
		}
		controller.pause().stop().destroy();
		// The echo comes through the application context after the destroy; it must not throw, and
		// it stores no network type.
		Network.echoSent(context);
		assertFalse(CMCConfig.getPrefs(context).contains("PHONE_NETWORKTYPE"));
	}

	@Test
	public void noOrInvalidNumberRefused() {
		// The last sent SMS parameters are captured first, so assertSame below shows that none of
		// the three numbers sent anything.
		Object sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// Empty, too short and non-numeric input each raise the invalid-number dialog.
		for (String number : new String[] { "", "12", "abc" }) {
			verifyScreen(number);
			assertEquals(context.getString(R.string.gnr_invalid_number), message(dialog()));
		}
		assertSame(sent, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	@Test
	public void smsWithWrongCodeIsNotConfirmation() throws Exception {
		PhoneNumberVerify verify = verifyScreen("912345678");
		click(DialogInterface.BUTTON_POSITIVE);
		// A message from the number carrying code 0000, which the test expects not to match,
		// leaves the screen open and stores no number.
		Network.deliver(verify, "+84912345678", "[CMCIS] Verification code: 0000");
		assertFalse(verify.isFinishing());
		assertNull(new AccountTbl(context).PhoneNumber);
	}

	@Test
	public void createOrLoginPicksMode() {
		// The choice dialog appears on setup; the positive button starts AccountCreateLogin with
		// the class-name extra true (create), the negative one with it false (login).
		CreateOrLogin choice = Robolectric.buildActivity(CreateOrLogin.class).setup().get();
		click(DialogInterface.BUTTON_POSITIVE);
		Intent create = shadowOf(choice).getNextStartedActivity();
		assertTrue(create.getBooleanExtra(AccountCreateLogin.class.getName(), false));
		click(DialogInterface.BUTTON_NEGATIVE);
		Intent login = shadowOf(choice).getNextStartedActivity();
		assertEquals(AccountCreateLogin.class.getName(), login.getComponent().getClassName());
		assertFalse(login.getBooleanExtra(AccountCreateLogin.class.getName(), false));
	}

	@Test
	public void antiTheftActivateAsksDeviceAdminThenDashboard() {
		// Setup alone enables the boot and SMS receivers, before any dialog is answered.
		AntiTheftActivate activate = Robolectric.buildActivity(AntiTheftActivate.class).setup().get();
		PackageManager pm = context.getPackageManager();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				pm.getComponentEnabledSetting(new ComponentName(context, BootActionReceiver.class)));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				pm.getComponentEnabledSetting(new ComponentName(context, SmsReceiver.class)));
		// Confirming asks for device-admin rights for CMCDeviceAdminReceiver through
		// startActivityForResult.
		click(DialogInterface.BUTTON_POSITIVE);
		Intent request = shadowOf(activate).getNextStartedActivityForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
		assertEquals(new ComponentName(context, CMCDeviceAdminReceiver.class),
				request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		// Feeding RESULT_OK back shows the notice formatted with the "on" text; confirming it
		// opens the dashboard.
		shadowOf(activate).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals(activate.getString(R.string.activate_antitheft_notice, activate.getString(R.string.gnr_on)), message(dialog()));
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(CMCDashboard.class.getName(), next(activate));
	}

	@Test
	public void noSmsBackTimesOut() {
		PhoneNumberVerify verify = verifyScreen("912345678");
		click(DialogInterface.BUTTON_POSITIVE);
		// No echo is delivered; 31 seconds of looper time pass, and the test expects the timeout
		// dialog to have appeared by then while the screen stays open.
		ShadowLooper.idleMainLooper(31, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(context.getString(R.string.gnr_timeout_desc), message(dialog()));
		assertFalse(verify.isFinishing());
	}

	@Test
	public void antiTheftActiveGoesStraightToDashboard() {
		// With the admin already active, setup goes straight to the dashboard and never shows a
		// dialog.
		shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setActiveAdmin(new ComponentName(context, CMCDeviceAdminReceiver.class));
		AntiTheftActivate activate = Robolectric.buildActivity(AntiTheftActivate.class).setup().get();
		assertEquals(CMCDashboard.class.getName(), next(activate));
		assertNull(ShadowAlertDialog.getLatestDialog());
	}
}
