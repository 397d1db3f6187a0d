/*
 * Mutable progress record written by the scanning thread. clone() makes a shallow snapshot for
 * callbacks, so threatList and currentFile are shared with the original.
 */
package com.drarato.mobilesec.scanning.logic;

import com.drarato.mobilesec.database.databasable.Databasable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ScanningTaskStatus implements Cloneable {

	public enum State {
		READY, PREPARING, SCANNING, STOPPED, COMPLETED
	}

	public State state = State.READY;
	public File currentFile;
	public int totalFile;
	public int fileCounter;
	public int numScanned;
	public int numThreat;
	/**
	 * Stays -1 until run() sets it from System.nanoTime().
	 */
	public long startingTime = -1;
	public long finishingTime = -1;

	public List<Databasable> threatList = new ArrayList<Databasable>();

	@Override
	public ScanningTaskStatus clone() {

		ScanningTaskStatus clone = null;

		try {
			clone = (ScanningTaskStatus) super.clone();
		} catch (CloneNotSupportedException e) {
			// Should not happen!
		}

		return clone;
	}

	/**
	 * Before a scan, or with no items, both counters are 0 and 0.0/0 yields NaN.
	 */
	public double getRatio() {
		return (double) fileCounter / totalFile;
	}

	public double getPercent() {
		return getRatio() * 100;
	}
}
