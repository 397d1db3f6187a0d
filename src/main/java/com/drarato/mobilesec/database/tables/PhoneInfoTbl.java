/*
 * Captures a snapshot of the device's telephony state (phone type, network operator code and name,
 * SIM serial, roaming flag) and keeps it as a single stored row through DatabaseUtils. update is
 * the only entry point. It fills each field from TelephonyManager and replaces null readings with
 * "NA". It then resets the reported flag to "0" and either inserts the snapshot or overwrites the
 * first stored row, reusing that row's id. TABLE_COLS gives the column name and SQL type for each
 * stored field.
 */
package com.drarato.mobilesec.database.tables;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.drarato.mobilesec.customview.list.DetailedListItem;
import com.drarato.mobilesec.database.databasable.Databasable;
import com.drarato.mobilesec.database.utils.DatabaseUtils;

import java.util.List;

public class PhoneInfoTbl extends DetailedListItem implements Databasable {
	/**
	 * update maps TelephonyManager's phone-type constants to these codes before storing them in
	 * type.
	 */
	private static final int TYPE_NONE = 0;
	private static final int TYPE_GSM = 1;
	private static final int TYPE_CDMA = 2;
	private static final int TYPE_SIP = 3;
	
	private static final String NOT_AVAILABLE = "NA";
	/**
	 * The roaming and reported flags are stored as the text "1" or "0" to fit their TEXT NOT NULL
	 * columns.
	 */
	private static final String STATE_ON = "1";
	private static final String STATE_OFF = "0";
	private static final String NETWORK_CODE_NOT_AVAILABLE = "NA";
	private static final String NETWORK_NAME_NOT_AVAILABLE = "NA";
	private static final String SIM_NUMBER_NOT_AVAILABLE = "NA";
	public static final String TABLE_NAME = "PhoneInfoTbl";
	
	public static String[][] TABLE_COLS = { // Columns configuration
		{"id", "INTEGER PRIMARY KEY AUTOINCREMENT"},
		{"time", "INTEGER NOT NULL"},
		{"type", "TEXT NOT NULL"},
		{"countryCode", "TEXT NOT NULL"},
		{"networkCode", "TEXT NOT NULL"},
		{"networkName", "TEXT NOT NULL"},
		{"isRoaming", "TEXT NOT NULL"},
		{"simNumber", "TEXT NOT NULL"},
		{"isReported", "TEXT NOT NULL"},
	};
	
	public long id;
	public long time; // Milliseconds since epoch
	public int type;
	public String countryCode;
	public String networkCode;
	public String networkName;
	public String simNumber;
	public String isRoaming;
	public String isReported;
			
	public void update(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		// A phone type outside these four cases leaves type at its previous value, which is 0 on a
		// new object.
		switch (tm.getPhoneType()) {
			case TelephonyManager.PHONE_TYPE_CDMA: { type = TYPE_CDMA; break; }
			case TelephonyManager.PHONE_TYPE_GSM: { type = TYPE_GSM; break; }
			case TelephonyManager.PHONE_TYPE_NONE: { type = TYPE_NONE; break; }
			case TelephonyManager.PHONE_TYPE_SIP: { type = TYPE_SIP; break; }
		}
		
		time = System.currentTimeMillis();
		// countryCode is set to an empty string, which still meets its NOT NULL column.
		countryCode = "";
		
		networkCode = tm.getNetworkOperator();
		if (networkCode == null) networkCode = NETWORK_CODE_NOT_AVAILABLE;
		
		networkName = tm.getNetworkOperatorName();
		if (networkName == null) networkName = NETWORK_NAME_NOT_AVAILABLE;
		
		simNumber = tm.getSimSerialNumber();
		if (simNumber == null) simNumber = SIM_NUMBER_NOT_AVAILABLE;
		
		isRoaming = (tm.isNetworkRoaming()) ? STATE_ON : STATE_OFF;
		
		// Every update marks the snapshot as not yet reported, so an overwritten row goes back to
		// "0".
		isReported = STATE_OFF;
		
		// Only one row is kept: update it if present, otherwise insert
		List<PhoneInfoTbl> storedRows = (List<PhoneInfoTbl>) DatabaseUtils.getSelectionList(context, this.getClass(), null, null);
		PhoneInfoTbl storedRow = (storedRows != null && !storedRows.isEmpty()) ? storedRows.get(0) : null;
		
		if (storedRow == null)
			id = DatabaseUtils.insert(context, this);
		else {
			// Taking the stored row's id ties this object to that row before it is handed to
			// update.
			id = storedRow.id;
			DatabaseUtils.update(context, this);
		}
	}
}
