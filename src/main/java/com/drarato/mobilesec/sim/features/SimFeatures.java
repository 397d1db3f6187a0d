/*
 * Detects when the SIM or network identity differs from a saved baseline. init reads the live
 * values from TelephonyManager, writes them to shared preferences under PHONE_* keys and caches a
 * reloaded copy as the baseline. isChanged reads fresh values and compares them field by field
 * with that baseline, loading it from preferences if nothing is cached. The static needCheck flag
 * gates every comparison, and a detected change clears SIM_REPORTED_STATE so that needReport
 * returns true.
 */
package com.drarato.mobilesec.sim.features;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.drarato.mobilesec.CMCConfig;

public class SimFeatures {

	/**
	 * This flag is shared process-wide. While it is false, isChanged returns false at once without
	 * querying the telephony service.
	 */
	private static boolean needCheck = true;

	private String subscriberId;

	private String line1Number, simCountryIso, simOperator, simOperatorName, simSerialNumber;
	private String networkCountryIso, networkOperator, networkOperatorName;
	private int networkType;

	/**
	 * The cached baseline is null until init or the first checking isChanged call loads it.
	 */
	private static SimFeatures features = null;

	public static void init(Context context) {
		SharedPreferences.Editor ed = CMCConfig.getPrefsEditor(context);
		SimFeatures features = get(context);

		ed.putString("PHONE_SUBSCRIBERID", features.subscriberId);

		ed.putString("PHONE_LINE1NUMBER", features.line1Number);

		ed.putString("PHONE_SIMCOUNTRYISO", features.simCountryIso);
		ed.putString("PHONE_SIMOPERATOR", features.simOperator);
		ed.putString("PHONE_SIMOPERATORNAME", features.simOperatorName);
		ed.putString("PHONE_SIMSERIALNUMBER", features.simSerialNumber);

		ed.putString("PHONE_NETWORKCOUNTRYISO", features.networkCountryIso);
		ed.putString("PHONE_NETWORKOPERATOR", features.networkOperator);
		ed.putString("PHONE_NETWORKOPERATORNAME", features.networkOperatorName);
		ed.putInt("PHONE_NETWORKTYPE", features.networkType);

		// commit writes synchronously, so load below reads back exactly the values just stored.
		ed.commit();

		// The cached baseline that isChanged compares against becomes the one just saved.
		SimFeatures.features = load(context);
		// The new baseline equals the current device state, so checking stays off until
		// needCheck(true) is called.
		needCheck = false;
	}

	/**
	 * Missing keys give null strings and NETWORK_TYPE_UNKNOWN. With no saved baseline, a string
	 * field matches only if the device also reports null for it.
	 */
	private static SimFeatures load(Context context) {
		SharedPreferences prefs = CMCConfig.getPrefs(context);
		SimFeatures features = new SimFeatures();
		features.subscriberId = prefs.getString("PHONE_SUBSCRIBERID", null);
		
		features.line1Number = prefs.getString("PHONE_LINE1NUMBER", null);
		
		features.simCountryIso = prefs.getString("PHONE_SIMCOUNTRYISO", null);
		features.simOperator = prefs.getString("PHONE_SIMOPERATOR", null);
		features.simOperatorName = prefs.getString("PHONE_SIMOPERATORNAME", null);
		features.simSerialNumber = prefs.getString("PHONE_SIMSERIALNUMBER", null);
		
		features.networkCountryIso = prefs.getString("PHONE_NETWORKCOUNTRYISO", null);
		features.networkOperator = prefs.getString("PHONE_NETWORKOPERATOR", null);
		features.networkOperatorName = prefs.getString("PHONE_NETWORKOPERATORNAME", null);
		features.networkType = prefs.getInt("PHONE_NETWORKTYPE", TelephonyManager.NETWORK_TYPE_UNKNOWN);
		return features;
	}

	private static SimFeatures get(Context context) {
		// Getters such as getSubscriberId or getLine1Number can return null, for example with no
		// SIM present, and compare treats two nulls as equal.
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Device ID is excluded.

		SimFeatures newFeatures = new SimFeatures();

		newFeatures.subscriberId = manager.getSubscriberId();

		newFeatures.line1Number = manager.getLine1Number();

		newFeatures.simCountryIso = manager.getSimCountryIso();
		newFeatures.simOperator = manager.getSimOperator();
		newFeatures.simOperatorName = manager.getSimOperatorName();
		newFeatures.simSerialNumber = manager.getSimSerialNumber();

		newFeatures.networkCountryIso = manager.getNetworkCountryIso();
		newFeatures.networkOperator = manager.getNetworkOperator();
		newFeatures.networkOperatorName = manager.getNetworkOperatorName();
		// networkType is saved and loaded with the other fields, but isChanged does not compare
		// it.
		newFeatures.networkType = manager.getNetworkType();
		return newFeatures;
	}

	public static boolean needReport(Context context) {
		// When the flag is absent it counts as not reported, so this returns true until something
		// stores true under that key.
		return !CMCConfig.getPrefs(context).getBoolean("SIM_REPORTED_STATE", false);
	}

	public static void needCheck(boolean needCheck) {
		SimFeatures.needCheck = needCheck;
	}

	/**
	 * Null-safe string equality: two nulls match, while one null against a value does not, so
	 * compare(null, "") is false.
	 */
	private static boolean compare(String X, String Y) {
		if ((X == null) && (Y == null)) return true;
		if ((X != null) && (Y != null)) return X.equals(Y);
		return false;
	}

	public static boolean isChanged(Context context) {
		boolean changed = false;

		if (needCheck) {
			SimFeatures newFeatures = get(context);
			// The baseline is loaded from preferences only when nothing is cached, and later calls
			// reuse the same object.
			if (features == null) features = load(context);

			boolean verified = true;
			// verified only ever goes from true to false, so after the first mismatch every later
			// block also logs, even for fields that match. The phone number, subscriber identity
			// and SIM serial are identifying, so their values stay out of the log.
			verified &= compare(features.networkCountryIso, newFeatures.networkCountryIso);
			if (verified == false) {
				Log.i("networkCountryIso", "Old: " + features.networkCountryIso);
				Log.e("networkCountryIso", "New: " + newFeatures.networkCountryIso);
			}

			verified &= compare(features.networkOperator, newFeatures.networkOperator);
			if (verified == false) {
				Log.i("networkOperator", "Old: " + features.networkOperator);
				Log.e("networkOperator", "New: " + newFeatures.networkOperator);
			}

			verified &= compare(features.networkOperatorName, newFeatures.networkOperatorName);
			if (verified == false) {
				Log.i("networkOperatorName", "Old: " + features.networkOperatorName);
				Log.e("networkOperatorName", "New: " + newFeatures.networkOperatorName);
			}

			verified &= compare(features.line1Number, newFeatures.line1Number);
			if (verified == false) {
				Log.i("Line1Number", "Old: (not logged)");
				Log.e("Line1Number", "New: (not logged)");
			}
			
			verified &= compare(features.subscriberId, newFeatures.subscriberId);
			if (verified == false) {
				Log.i("subscriberId", "Old: (not logged)");
				Log.e("subscriberId", "New: (not logged)");
			}

			verified &= compare(features.simCountryIso, newFeatures.simCountryIso);
			if (verified == false) {
				Log.i("simCountryIso", "Old: " + features.simCountryIso);
				Log.e("simCountryIso", "New: " + newFeatures.simCountryIso);
			}

			verified &= compare(features.simOperator, newFeatures.simOperator);
			if (verified == false) {
				Log.i("simOperator", "Old: " + features.simOperator);
				Log.e("simOperator", "New: " + newFeatures.simOperator);
			}

			verified &= compare(features.simOperatorName, newFeatures.simOperatorName);
			if (verified == false) {
				Log.i("simOperatorName", "Old: " + features.simOperatorName);
				Log.e("simOperatorName", "New: " + newFeatures.simOperatorName);
			}

			verified &= compare(features.simSerialNumber, newFeatures.simSerialNumber);
			if (verified == false) {
				Log.i("simSerialNumber", "Old: (not logged)");
				Log.e("simSerialNumber", "New: (not logged)");
			}      

			// If any field differed, changed is true, for example when only simOperator differs
			// from the baseline.
			changed = !verified;
			// A mismatch keeps checking on, so later calls compare again and keep returning true
			// while the difference lasts. A full match turns checking off, and later calls return
			// false without comparing.
			needCheck = changed;

			// Clearing the reported flag makes needReport return true after a change is detected.
			if (needCheck) CMCConfig.save(context, "SIM_REPORTED_STATE", false);
		}

		return changed;
	}
	
	public static boolean isVietnam(Context context) {
		return false;
	}
}
