/*
 * Base class with a no-op hook for each scan event; subclasses override only the hooks they need,
 * and ScanningTask uses a plain instance when none is given.
 */
package com.drarato.mobilesec.scanning.logic;

public class ScanningTaskCallback {

	public void onPreTraversal(ScanningTaskStatus status) {
	}

	public void onPreScan(ScanningTaskStatus status) {
	}

	public void onPostScan(ScanningTaskStatus status) {
	}

	public void onStopScan(ScanningTaskStatus status) {
	}

	public void onResumeScan(ScanningTaskStatus status) {
	}

	public void onPreScanItem(ScanningTaskStatus status) {
	}

	public void onPostScanItem(ScanningTaskStatus status) {
	}

	/**
	 * timerIndex starts at 0 and rises by one per tick.
	 */
	public void onTimer(ScanningTaskStatus status, long timerIndex) {
	}
}
