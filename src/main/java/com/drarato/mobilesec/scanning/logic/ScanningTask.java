/*
 * Runs one malware scan on its own thread over a list of paths, walking directories recursively,
 * skipping symlinks and passing each regular file to the engine. Progress lives in one shared
 * status object. Each callback gets a clone of that status, posted through a Handler created by
 * the constructor, so callbacks run on the thread that built the task. The order is: construct,
 * start() to launch the thread, then run() inserts a scan row, posts the pre-scan events,
 * traverses every item, saves the counts and cache file, and posts the end events. stop()
 * interrupts the thread, and the loops check that flag between entries.
 */
package com.drarato.mobilesec.scanning.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.CMCNotification;
import com.drarato.mobilesec.database.tables.DetectedTbl;
import com.drarato.mobilesec.database.tables.ScanTbl;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.engine.CMCEngine;
import com.drarato.mobilesec.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScanningTask implements Runnable {

	// Shared
	private Context context;
	private List<String> items;

	// Status / callback
	public ScanningTaskStatus status;
	private ScanningTaskCallback callback = null;
	private Handler handler;

	// Cache
	private Set<String> cacheList;

	// Cache file / timer
	private String cacheFileName = null;
	private long timerIndex;
	private Runnable timerTask;
	private int timerInterval = 0;

	// Scanning engine
	private int scanType = 0;
	private long scanId;
	private CMCEngine engine;
	private static final int DEFAULT_TIMER_INTERVAL = 100;
	private static Comparator<File> fileComparator = null;
	private Thread thread;
	private ArrayList<File> malwareList;
	private DetectedTbl detected;

	public ScanningTask(Context context, List<String> items, int scanType) {
		this(context, items, null, null, DEFAULT_TIMER_INTERVAL, scanType);
	}

	public ScanningTask(Context context, List<String> items,
			ScanningTaskCallback callback, int scanType) {
		this(context, items, callback, null, DEFAULT_TIMER_INTERVAL, scanType);
	}

	public ScanningTask(Context context, List<String> items,
			ScanningTaskCallback callback, String cacheFileName, int scanType) {
		this(context, items, callback, cacheFileName, DEFAULT_TIMER_INTERVAL,
				scanType);
	}

	public ScanningTask(Context context, List<String> items,
			ScanningTaskCallback callback, String cacheFileName,
			int timerInterval, int scanType) {
		this.context = context;
		this.items = items;
		this.callback = callback;
		this.cacheFileName = cacheFileName;
		this.timerInterval = timerInterval;
		this.scanType = scanType;
		this.handler = new Handler();
		if (this.callback == null) {
			this.callback = new ScanningTaskCallback();
		}

		// Cache
		this.cacheList = new HashSet<String>();
		if (cacheFileName != null) {
			try {
				this.cacheList.addAll(FileUtils.readFromInternal(context,
						cacheFileName));
			} catch (IOException e) {
			}
		}

		// Status
		this.status = new ScanningTaskStatus();
		this.timerIndex = 0;
		if (timerInterval > 0) {
			// Reposts itself every timerInterval ms while isRunning() is true, so ticks stop on
			// their own once the state reaches STOPPED or COMPLETED; timerIndex counts ticks from
			// 0.
			timerTask = new Runnable() {

				@Override
				public void run() {
					if (isRunning()) {
						ScanningTaskStatus thatScanningTaskStatus = status
								.clone();
						callback.onTimer(thatScanningTaskStatus, timerIndex++);
						handler.postDelayed(this, ScanningTask.this.timerInterval);
					}
				}

			};
		}

		// Setup
		if (fileComparator == null) {
			fileComparator = new FileUtils.Comparator();
		}

		// Initialize thread-related variables
		this.thread = new Thread(this);
	}

	public void traversal(File node) {

		// The root item is also checked, so a symlinked top-level path is skipped entirely.
		if (FileUtils.isSymlink(node)) {
			return;
		}
		if (node.isDirectory()) {

			File[] fileList = node.listFiles();
			// File.listFiles() returns null on I/O error
			if (fileList != null) {
				// The interrupt flag is tested before each entry, so stop() takes effect between
				// files; a file already being scanned still finishes.
				for (int i = 0; i < fileList.length
						&& !this.thread.isInterrupted(); i++) {
					if (!FileUtils.isSymlink(fileList[i])) {
						traversal(fileList[i]);
					}
				}
			}

		} else {

			String detectedThreat;
			// Set the current file
			status.currentFile = node;

			// Notify the callback
			handler.post(new Runnable() {

				// The snapshot is taken when the Runnable is built on the scanning thread, so the
				// callback sees this file as currentFile even after traversal has moved on.
				ScanningTaskStatus thatScanningTaskStatus = status.clone();

				@Override
				public void run() {
					callback.onPreScanItem(thatScanningTaskStatus);
				}

			});

			// File scanning
			detectedThreat = null;
			// Only non-empty, readable regular files outside /sys/ and /dev/ reach the engine; an
			// empty file still raises numScanned at the next step but never numThreat.
			if (node.isFile() && node.canRead() && node.length() > 0
					&& !node.getAbsolutePath().startsWith("/sys/")
					&& !node.getAbsolutePath().startsWith("/dev/")) {
				detectedThreat = engine.detectMalware(node.getAbsolutePath());
			}
			status.numScanned += 1;

			// Any non-null engine result counts as a threat and is saved through DetectedTbl under
			// the scanId created in run().
			if (detectedThreat != null) {
				status.numThreat++;
				malwareList.add(node);
				// Detected threat
				detected = new DetectedTbl(context, scanId, scanType,
						status.currentFile.getAbsolutePath());
				detected.update(context, detectedThreat);
				status.threatList.add(detected);

				// For REALTIME_SCAN, a detection raises both TOTAL_DETECTED_FILE and
				// TOTAL_CAPTURED_FILE, while a clean file raises only TOTAL_CAPTURED_FILE. Each
				// file commits its own edit.
				if (scanType == CMCNotification.REALTIME_SCAN) {
					SharedPreferences prefs = CMCConfig
							.getPrefs(context);
					SharedPreferences.Editor editor = prefs.edit();
					int totalDetectedFile = prefs.getInt(
							"TOTAL_DETECTED_FILE", 0) + 1;
					editor.putInt("TOTAL_DETECTED_FILE",
							totalDetectedFile);
					int totalCapturedFile = prefs.getInt(
							"TOTAL_CAPTURED_FILE", 0) + 1;
					editor.putInt("TOTAL_CAPTURED_FILE",
							totalCapturedFile);
					editor.commit();
				}
			} else {
				// In a realtime scan a clean file also gets a DetectedTbl row, updated with null.
				if (scanType == CMCNotification.REALTIME_SCAN) {
					detected = new DetectedTbl(context, scanId, scanType,
							status.currentFile.getAbsolutePath());
					detected.update(context, null);

					SharedPreferences prefs = CMCConfig
							.getPrefs(context);
					SharedPreferences.Editor editor = prefs.edit();
					int totalCapturedFile = prefs.getInt(
							"TOTAL_CAPTURED_FILE", 0) + 1;
					editor.putInt("TOTAL_CAPTURED_FILE",
							totalCapturedFile);
					editor.commit();
				}
			}

			handler.post(new Runnable() {

				ScanningTaskStatus thatScanningTaskStatus = status.clone();

				@Override
				public void run() {
					callback.onPostScanItem(thatScanningTaskStatus);
				}

			});
		}
	}

	@Override
	public void run() {
		
		// Counters are reset here rather than in the constructor, so the status reflects only this
		// run.
		malwareList = new ArrayList<File>();
		status.state = ScanningTaskStatus.State.PREPARING;
		status.totalFile = 0;
		status.fileCounter = 0;
		status.numScanned = 0;
		status.numThreat = 0;
		status.startingTime = System.nanoTime();

		ScanTbl scanTbl = new ScanTbl(scanType);
		// The scan row is inserted before traversal so scanId exists before any DetectedTbl is
		// created.
		scanId = DatabaseUtils.insert(context, scanTbl);

		handler.post(new Runnable() {

			ScanningTaskStatus thatScanningTaskStatus = status.clone();

			@Override
			public void run() {
				callback.onPreTraversal(thatScanningTaskStatus);
			}

		});

		handler.post(timerTask);

		engine = new CMCEngine(context);

		// totalFile counts top-level items, not the files inside them; fileCounter rises once per
		// item, so with two directories the ratio is 0.5 after the first one however many files it
		// held.
		status.totalFile = items.size();
		status.state = ScanningTaskStatus.State.SCANNING;
		handler.post(new Runnable() {

			ScanningTaskStatus thatScanningTaskStatus = status.clone();

			@Override
			public void run() {
				callback.onPreScan(thatScanningTaskStatus);
			}

		});

		for (int i = 0; i < items.size() && !this.thread.isInterrupted(); i++) {
			File f = new File(items.get(i));
			traversal(f);
			status.fileCounter++;
		}

		status.finishingTime = System.nanoTime();
		// The interrupt flag decides the outcome: STOPPED plus onStopScan, or COMPLETED. Both
		// branches save the counts and write this run's detected files to the cache file.
		if (thread.isInterrupted()) {
			status.state = ScanningTaskStatus.State.STOPPED;
			
			scanTbl.update(status.numScanned, status.numThreat);
			DatabaseUtils.update(context, scanTbl);
			
			if (cacheFileName != null) {
				try {
					FileUtils.writeToInternal(context, cacheFileName, malwareList);
				} catch (IOException e) {
				}
			}
			handler.post(new Runnable() {

				ScanningTaskStatus thatScanningTaskStatus = status.clone();

				@Override
				public void run() {
					callback.onStopScan(thatScanningTaskStatus);
				}

			});
		} else {
			status.state = ScanningTaskStatus.State.COMPLETED;
			
			scanTbl.update(status.numScanned, status.numThreat);
			DatabaseUtils.update(context, scanTbl);
			
			if (cacheFileName != null) {
				try {
					FileUtils.writeToInternal(context, cacheFileName, malwareList);
				} catch (IOException e) {
				}
			}
		}

		// onPostScan is posted in both cases; after a stop it follows onStopScan.
		handler.post(new Runnable() {

			ScanningTaskStatus thatScanningTaskStatus = status.clone();

			@Override
			public void run() {
				callback.onPostScan(thatScanningTaskStatus);
			}

		});
	}

	/**
	 * A Thread can be started only once, so a ScanningTask runs a single scan.
	 */
	public void start() {
		this.thread.start();
	}

	public void stop() {
		this.thread.interrupt();
	}

	/**
	 * Only posts onResumeScan with a snapshot; it does not restart scanning.
	 */
	public void resume() {
		handler.post(new Runnable() {

			ScanningTaskStatus thatScanningTaskStatus = status.clone();

			@Override
			public void run() {
				callback.onResumeScan(thatScanningTaskStatus);
			}

		});
	}

	/**
	 * Queued Runnables read the callback field when they run, so a new callback also receives
	 * events that were posted before the swap.
	 */
	public void setCallback(ScanningTaskCallback callback) {
		this.callback = callback;
	}

	public void removeCallback() {
		// The empty callback, as the constructor sets for none, keeps queued calls and the timer safe.
		this.callback = new ScanningTaskCallback();
	}

	/**
	 * Only PREPARING and SCANNING count as running; the timer stops once this turns false.
	 */
	public boolean isRunning() {
		return status.state == ScanningTaskStatus.State.PREPARING
				|| status.state == ScanningTaskStatus.State.SCANNING;
	}
}
