/*
 * Records one scan run: its type, its start time, and how many items were scanned and found
 * infected, with TABLE_COLS giving each stored column. Both constructors stamp the current time
 * and zero the counters, and update later fills in the final counts.
 */
package com.drarato.mobilesec.database.tables;

import com.drarato.mobilesec.customview.list.DetailedListItem;
import com.drarato.mobilesec.database.databasable.Databasable;

public class ScanTbl extends DetailedListItem implements Databasable {
	public static String TABLE_NAME = "ScanTbl";
	public static String[][] TABLE_COLS = new String[][] { // Columns configuration
			{ "id", "INTEGER PRIMARY KEY AUTOINCREMENT"}, 	// unique id
			{ "scanType", "INTEGER NOT NULL"},
			{ "scanTime", "INTEGER NOT NULL"},					// scan time in milliseconds since epoch
			{ "totalScanned", "INTEGER"},
			{ "totalInfected", "INTEGER"}
	};

	public long id;
	public int scanType;
	public long scanTime;
	public int totalScanned; // ScanTbl information
	public int totalInfected;

	public ScanTbl() {
		this.scanType = 0;
		this.totalInfected = 0;
		this.totalScanned = 0;
		this.scanTime = System.currentTimeMillis();
	}
	
	/**
	 * For example, new ScanTbl(4) keeps type 4, while new ScanTbl(1) or new ScanTbl(7) stores 0.
	 */
	public ScanTbl(int type) {
		// Types 2 to 6 are kept, anything else falls back to 0
		this.scanType = (type == 2
				|| type == 3
				|| type == 4
				|| type == 5
				|| type == 6) ? type : 0;
		this.totalInfected = 0;
		this.totalScanned = 0;
		this.scanTime = System.currentTimeMillis();
	}

	/**
	 * Overwrites both counters with the given values and leaves scanType and scanTime unchanged.
	 */
	public void update(int TotalScanned, int TotalInfected) {
		this.totalScanned = TotalScanned;
		this.totalInfected = TotalInfected;
	}
}
