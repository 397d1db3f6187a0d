package com.drarato.mobilesec.protection.monitor.bases;

import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;

import com.drarato.mobilesec.CMCNotification;
import com.drarato.mobilesec.scanning.services.ScanningService;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Stack of file events for one monitored file; starts a scan once the
 * sequence of events shows that the file has been written.
 * @see Number
 */
public class EventStack extends Stack<Number> {

	/**
	 * Events pushed here are FileObserver masks; a scan starts after MODIFY, MODIFY, CLOSE_WRITE,
	 * after two CLOSE_WRITE in a row, or after CLOSE_WRITE then CLOSE_NOWRITE.
	 */
	private static final long serialVersionUID = 1L;
	public int counterClose;
	public int counterModify;
	private Context mContext;
	
	public EventStack(Context context) {
		super();
		counterClose = 0;
		counterModify = 0;
		mContext = context;
	}
	
	/**
	 * Pushes a file event and starts a scan when the file has been written.
	 * @param event	- event mask
	 * @param path	- path to target file
	 * @return		- code status (always 0)
	 */
	public int pushEvent(int event, String path) {
		switch (event){
		case FileObserver.CLOSE_NOWRITE:
			// pop() removes the top entry even when it is not CLOSE_WRITE, so a CLOSE_NOWRITE
			// always clears a single pending event.
			if (!empty() && pop().intValue() == FileObserver.CLOSE_WRITE) {
				startScanning(path);
				counterModify = 0;
				counterClose = 0;
				while (!isEmpty()) pop();
			}
			break;
		case FileObserver.CLOSE_WRITE:
			if (!empty()) {
				// A CLOSE_WRITE on an empty stack is dropped and only resets counterClose.
				counterClose++;
				if (pop().intValue() == FileObserver.CLOSE_WRITE) {
					if (counterClose >= 2) {			
						startScanning(path);
						counterModify = 0;
						counterClose = 0;
						while (!isEmpty()) pop();
					} else {
						counterModify = 0;
						counterClose = 1;
						push(event);
					}
				} else {
					// Example: MODIFY, MODIFY, CLOSE_WRITE gives counterModify 2 and scans;
					// MODIFY, CLOSE_WRITE gives 1 and waits with CLOSE_WRITE on the stack.
					if (counterModify >= 2) {			
						startScanning(path);
						counterModify = 0;
						counterClose = 0;
						while (!isEmpty()) pop();
					} else {
						counterModify = 0;
						counterClose = 1;
						push(event);
					}
				}	
			} else {
				counterClose = 0;
			}
			break;
		case FileObserver.MODIFY:
			if (empty()) {
				counterModify = 1;
				counterClose = 0;
				push(event);
			} else {
				while (!isEmpty()) pop();
				push(event);
				counterModify++;
			}
			break;
		default:
			break;
		}
		return 0;
	}
	

	/**
	 * Hands this one path to ScanningService as a REALTIME_SCAN.
	 */
	private void startScanning(String path) {
		ArrayList<String> fileScans = new ArrayList<String>();
		fileScans.add(path);
		Intent intent = new Intent(mContext, ScanningService.class);
		intent.putStringArrayListExtra("SCANNING_FILE_LIST_EXTRA", fileScans);
		intent.putExtra("SCANNING_TYPE", CMCNotification.REALTIME_SCAN);
		mContext.startService(intent);
	}
}
