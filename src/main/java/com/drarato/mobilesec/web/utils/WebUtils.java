package com.drarato.mobilesec.web.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.drarato.mobilesec.database.tables.AccountTbl;
import com.drarato.mobilesec.helper.FileHelper;
import com.drarato.mobilesec.helper.HashHelper;
import com.drarato.mobilesec.licence.Licence;
import com.drarato.mobilesec.web.apis.AccountActivationMd5Api;
import com.drarato.mobilesec.web.apis.AccountRegistrationApi;
import com.drarato.mobilesec.web.apis.LoginMd5Api;
import com.drarato.mobilesec.web.apis.PhoneNumberReportingApi;
import com.drarato.mobilesec.web.apis.RequestConfirmationCodeApi;
import com.drarato.mobilesec.web.apis.RequestPasswordApi;
import com.drarato.mobilesec.web.apis.SesssionInitiationApi;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import java.util.List;

/**
 * Calls of the account web service. The session key that Init returns for this device is kept
 * for the calls that send it; the account calls answer false on any failure.
 */
public class WebUtils {
	private static final String tag = "WebUtils";

	private static String sessionKey = null;

	public static SoapObject getSoapObject(SoapObject request, String action,
			String url) throws Exception {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		new HttpTransportSE(url).call(action, envelope);
		return (SoapObject) envelope.bodyIn;
	}

	/**
	 * For requests that carry a byte[] property, sent as base64.
	 */
	public static SoapObject getSerializedSoapObject(SoapObject request,
			String action, String url) throws Exception {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		new MarshalBase64().register(envelope);
		envelope.setOutputSoapObject(request);
		new HttpTransportSE(url).call(action, envelope);
		return (SoapObject) envelope.bodyIn;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static boolean isTrue(SoapObject response, String property) {
		return Boolean.parseBoolean(response.getProperty(property).toString());
	}

	/**
	 * Init then, when the device holds an account, Loginmd5 with it. Runs on the calling thread.
	 */
	private static synchronized boolean login(Context context) {
		try {
			SoapObject response = new SesssionInitiationApi(
					Licence.getUid(context)).init();
			sessionKey = response.getProperty(
					SesssionInitiationApi.RESULT_RESPONSE_PROPERTY).toString();

			AccountTbl account = new AccountTbl(context);
			if (account.md5Email == null)
				return false;
			return isTrue(new LoginMd5Api(account.md5Email,
					account.md5Password, sessionKey).login(),
					LoginMd5Api.LOGIN_RESULT_PROPERTY);
		} catch (Exception e) {
			Log.e(tag, "exception: " + e.getMessage());
			return false;
		}
	}

	/**
	 * The kept session key; the first call logs in to get one. Runs on the calling thread.
	 */
	public static synchronized String getSessionKey(Context context) {
		if (sessionKey == null)
			login(context);
		return sessionKey;
	}

	/**
	 * A new session for the stored account, run off the calling thread.
	 */
	public static void relogin(final Context context) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return login(context);
			}
		}.execute();
	}

	public static boolean register(Context context, String user, String pass) {
		try {
			SoapObject response = new AccountRegistrationApi(user, pass,
					getSessionKey(context)).register();
			return isTrue(response, AccountRegistrationApi.RESULT_PROPERTY);
		} catch (Exception e) {
			Log.e(tag, "exception: " + e.getMessage());
			return false;
		}
	}

	public static boolean reactivate(Context context, String user, String pass) {
		try {
			SoapObject response = new LoginMd5Api(HashHelper.md5(user),
					HashHelper.md5(pass), getSessionKey(context)).login();
			return isTrue(response, LoginMd5Api.LOGIN_RESULT_PROPERTY);
		} catch (Exception e) {
			Log.e(tag, "exception: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Activates the stored account with the code the server sent; on success the licence is
	 * fetched again into license.lic, which the callers read.
	 */
	public static boolean activate(Context context, String code) {
		try {
			AccountTbl account = new AccountTbl(context);
			SoapObject response = new AccountActivationMd5Api(
					account.md5Email, code, getSessionKey(context)).activate();
			if (!isTrue(response, AccountActivationMd5Api.RESULT_PROPERTY))
				return false;
			// an unreachable licence server leaves the last licence in place
			List<String> content = Licence.getLicenceInfo(context);
			if (content.size() > 0)
				FileHelper.writeToInternal(context, "license.lic", content);
			return true;
		} catch (Exception e) {
			Log.e(tag, "exception: " + e.getMessage());
			return false;
		}
	}

	public static boolean requestConfirmationCode(Context context) {
		try {
			AccountTbl account = new AccountTbl(context);
			SoapObject response = new RequestConfirmationCodeApi(
					getSessionKey(context), account.md5Email,
					account.md5Password).request();
			return isTrue(response, RequestConfirmationCodeApi.RESULT_PROPERTY);
		} catch (Exception e) {
			Log.e(tag, "exception: " + e.getMessage());
			return false;
		}
	}

	public static boolean requestPasword(Context context, String email) {
		try {
			SoapObject response = new RequestPasswordApi(email).request();
			return isTrue(response, "ForgotPasswordResult");
		} catch (Exception e) {
			Log.e(tag, "exception: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Reports the account's verified phone number.
	 */
	public static boolean reportPhoneNumber(Context context) {
		try {
			AccountTbl account = new AccountTbl(context);
			SoapObject response = new PhoneNumberReportingApi(
					getSessionKey(context), account.CountryCode,
					account.PhoneNumber,
					String.valueOf(System.currentTimeMillis())).report();
			return isTrue(response, PhoneNumberReportingApi.RESULT_PROPERTY);
		} catch (Exception e) {
			Log.e(tag, "exception: " + e.getMessage());
			return false;
		}
	}
}
