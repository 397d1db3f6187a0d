/*
 * Holds a license record parsed from "Key: value" text lines and answers status questions about
 * it. Static helpers build the device uid, fetch or submit license data through HTTP GET, generate
 * random digit strings and validate numeric text. Fields missing from the input keep their
 * defaults: null for strings and -1 for numbers. A status of -1 marks a record with no Status
 * line.
 */
package com.drarato.mobilesec.licence;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.helper.FileHelper;
import com.drarato.mobilesec.helper.HashHelper;
import com.drarato.mobilesec.helper.HttpHelper;

import java.net.URLEncoder;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class to retrieve and submit the license key
 * 
 */
public class Licence {

	/**
	 * Its single %s takes the uid.
	 */
	private static final String GET_LICENSE_URL = "http://licence-server.example/clms2/clm.cmc?uid=%s&l=&pr=adr&srv=update-server.example&do=view&mode=core";
	/**
	 * Its seven %s are filled in order with uid, product, key, name, email, phone and auth.
	 */
	private static final String SUBMIT_LICENSE_URL = "http://licence-server.example/clms2/clm.cmc?u=%s&pr=%s&do=core&k=%s&n=%s&e=%s&p=%s&mAuth=%s" ;

	public static final int STT_SUB_WRONGKEYSIZE = 1;
	public static final int STT_SUB_INVALIDKEYCHKS = 2;
	public static final int STT_SUB_MISSINGNAME = 3;
	public static final int STT_SUB_WRONGPHONENUM = 4;
	
	public static final int STT_SUB_1 = 1;

	public static final int STT_LIC_EXPIRED = 402;
	public static final int STT_LIC_FORBIDDEN = 403;
	public static final int STT_LIC_NOTREGISTERED = 404;

	public String uid = null;
	public String name = null;
	public String email = null;
	public String phone = null;
	public String remain = null;
	public String expiration = null;
	public String note = null;
	public Integer warn = -1;
	public Integer mail = -1;
	public Integer activated = -1;
	public Integer available = -1;
	public Integer ttl = -1;
	public Integer coupon = -1;
	public int status = -1;

	/**
	 * Every line is tested against every prefix, so a repeated key keeps its last value; values
	 * are trimmed. A non-integer value for a numeric key throws NumberFormatException out of the
	 * constructor. Example: the line "Status: 402" sets status to 402, so isExpired and
	 * isRegistered both return true.
	 */
	public Licence(List<String> lines) {
		if (lines != null) {
			for (int i = 0; i < lines.size(); ++i) {
				String line = lines.get(i);

				if (line.startsWith("Status:")) {
					status = Integer.valueOf(line.substring("Status:".length())
							.trim());
				}

				if (line.startsWith("Note:")) {
					note = line.substring("Note:".length()).trim();
				}

				if (line.startsWith("UID:")) {
					uid = line.substring("UID:".length()).trim();
				}

				if (line.startsWith("Name:")) {
					name = line.substring("Name:".length()).trim();
				}

				if (line.startsWith("Email:")) {
					email = line.substring("Email:".length()).trim();
				}

				if (line.startsWith("Phone:")) {
					phone = line.substring("Phone:".length()).trim();
				}

				if (line.startsWith("Remain:")) {
					remain = line.substring("Remain:".length()).trim();
				}

				if (line.startsWith("Expiration:")) {
					expiration = line.substring("Expiration:".length()).trim();
				}

				if (line.startsWith("Warn:")) {
					warn = Integer
							.valueOf(line.substring("Warn:".length()).trim());
				}

				if (line.startsWith("Mail:")) {
					mail = Integer
							.valueOf(line.substring("Mail:".length()).trim());
				}

				if (line.startsWith("Activated:")) {
					activated = Integer.valueOf(line.substring(
							"Activated:".length()).trim());
				}

				if (line.startsWith("Available:")) {
					available = Integer.valueOf(line.substring(
							"Available:".length()).trim());
				}

				if (line.startsWith("TTL:")) {
					ttl = Integer.valueOf(line.substring("TTL:".length())
							.trim());
				}

				if (line.startsWith("Coupon:")) {
					coupon = Integer.valueOf(line.substring("Coupon:".length())
							.trim());
				}
			}
		}
	}

	public boolean isRegistered() {

		// 404 is tested first because it also falls in the 400–499 range. Every other 4xx, such as
		// 402 or 403, and every 2xx counts as registered; -1 and any other value do not.
		if (status == STT_LIC_NOTREGISTERED) {
			return false;
		}

		if (status >= 200 && status < 300) {
			return true;
		}

		if (status >= 400 && status < 500) {
			return true;
		}

		return false;
	}

	public boolean isForbidden() {
		if (status == STT_LIC_FORBIDDEN)
			return true;
		else
			return false;
	}

	public boolean isExpired() {

		if (status == STT_LIC_EXPIRED) {
			return true;
		}

		return false;
	}

	public boolean isEmpty() {

		if (status == -1) {
			return true;
		}

		return false;
	}

	public static String getUid(Context context) {

		// calculate the new uid
		String macAddr = getMacAddress(context);
		String phoneId = getPhoneId(context);

		String uid = null;

		// When neither identifier is available, the first line of the stored uid.key is used, and
		// only if it is exactly 32 characters long; otherwise the result is null.
		if (macAddr.length() == 0 && phoneId.length() == 0) {
			uid = null;

			List<String> result = FileHelper.readFromInternal(context,
					"uid.key");

			if (result != null && result.size() > 0) {
				uid = result.get(0);
			}

			if (uid != null && uid.length() == 32)
				Log.d("CMC UID", "" + uid);
			else
				uid = null;
		} else {

			// The MAC address and device id are joined in that order, hashed with MD5, and then
			// passed to createSecret.
			String _uid = HashHelper.md5(macAddr + phoneId);

			uid = CMCConfig.createSecret(_uid);

			Log.d("CMC UID", "" + uid);
		}

		return uid;
	}

	public static String generateRandom(int length) {

		String result = "";

		Random gen = new Random();
		for (int i = 0; i < length; ++i) {

			// Each step adds one decimal digit, so the result may begin with zeros; a length of 0
			// gives an empty string.
			int r = Math.abs(gen.nextInt()) % 10;

			result += String.valueOf(r);
		}

		return result;
	}

	public static String getMacAddress(Context context) {
		WifiManager wifiMan = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();

		String macAddr = wifiInf.getMacAddress();

		// Returning "" instead of null lets getUid check the length without a null check.
		macAddr = (macAddr != null) ? macAddr : "";

		return macAddr;
	}

	public static String getPhoneId(Context context) {
		TelephonyManager mgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneId = mgr.getDeviceId();

		// A device without an id yields "", as in getMacAddress.
		phoneId = (phoneId != null) ? phoneId : "";

		return phoneId;
	}

	public void showLicense(Context context) {
		// The license_info string receives name, email, phone and expiration in that order.
		new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(context.getString(R.string.license))
				.setMessage(
						String.format(context
								.getString(R.string.license_info), name, email,
								phone, expiration))
				.setPositiveButton("OK", null).show();
	}

	public static List<String> submitLicenceKey(Context context, String key, String name, 
			String email, String phone, 
			String auth, String uid) {
		List<String> lines = null;
		String url;
		
		try {
			// The user-supplied values are URL-encoded as UTF-8, while uid and the product code
			// "adr" go in raw. If any encoded argument is null or encoding fails, null is returned
			// and no request is sent.
			url = String.format(SUBMIT_LICENSE_URL, uid, "adr", URLEncoder.encode( key, "UTF-8" ),
					URLEncoder.encode( name, "UTF-8" ), URLEncoder.encode( email, "UTF-8" ),
					URLEncoder.encode( phone, "UTF-8" ), URLEncoder.encode( auth, "UTF-8" ));
		} catch ( Exception ex ) {
			return lines;
		}

		lines = HttpHelper.doGet(url);

		return lines;
	}
	
	public static List<String> getLicenceInfo(String uid) {
		List<String> lines = HttpHelper.doGet(String.format(
				GET_LICENSE_URL, uid));

		return lines;
	}

	public static List<String> getLicenceInfo(Context context) {

		// A null uid from getUid is formatted as the text "null" in the query.
		String uid = getUid(context);

		List<String> lines = HttpHelper.doGet(String.format(
				GET_LICENSE_URL, uid));

		return lines;
	}
	
	public static Boolean checkNumeric( String num, Boolean signed, int minNumDigit, int maxNumDigit ) {
		// Example: signed with 1 and 3 digits gives "[\+\-]?[0-9]{1,3}". matches() needs the whole
		// string to fit, so "+12" passes and "1234" fails.
		String pattern = ( signed ? "[\\+\\-]?" : "" ) + "[0-9]{%d,%d}";
		pattern = String.format( pattern, minNumDigit, maxNumDigit );
		Pattern numericPattern = Pattern.compile( pattern );
		
		Matcher matcher = numericPattern.matcher( num );

		return matcher.matches();
	}
}
