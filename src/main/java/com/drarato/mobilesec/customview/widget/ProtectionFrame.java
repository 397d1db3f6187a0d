/*
 * Builds the real-time protection summary panel. It inflates a layout into itself and fills it
 * from the constructor arguments: the total scanned and detected counts, the last captured file
 * name, and a status button. The button's drawable and its target history tab depend on whether
 * that file is clear. Each clickable area opens HistoryActivity with the integer extra
 * "NEW_DETECTED_POSITION_EXTRA" choosing the tab. All text and wiring is set once in the
 * constructor, so new counts need a new frame.
 */
package com.drarato.mobilesec.customview.widget;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.database.tables.DetectedTbl;
import com.drarato.mobilesec.history.activities.HistoryActivity;

public class ProtectionFrame extends LinearLayout {

	private Context mContext;

	private TextView totalCapturedView;
	private TextView totalDetectedView;
	private TextView lastCapturedFileNameView;
	private int lastCapturedStatusButtonId;
	private int lastCapturedHistoryViewId;
	private Button lastCapturedStatusButton;

	private LinearLayout totalCapturedLayout;
	private LinearLayout totalDetectedLayout;
	private LinearLayout lastCapturedLayout;

	public ProtectionFrame(Context context) {
		// The no-argument form shows zero counts and no last file. Because the name is null, the
		// status logic below takes the clear branch whatever status is passed.
		this(context, 0, 0, null, DetectedTbl.CLEAR);
	}

	public ProtectionFrame(Context context, int totalScanned,
			int totalDetected, String lastCapturedFileName,
			int lastCapturedFileStatus) {
		super(context);
		mContext = context;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the layout's children to the frame and returns the
		// frame itself, so view.findViewById and findViewById search the same tree.
		View view = inflater.inflate(R.layout.layout_main_realtime, this);

		totalCapturedView = (TextView) view
				.findViewById(R.id.firstpage_info_total_captured_files);
		StringBuffer scannedBuffer = new StringBuffer();
		// Each count is shown as the number, a space and "files"; for example 12 becomes "12
		// files". The suffix is hard-coded, not taken from a resource.
		scannedBuffer.append(totalScanned);
		scannedBuffer.append(" ");
		scannedBuffer.append("files");
		totalCapturedView.setText(scannedBuffer);

		totalDetectedView = (TextView) view
				.findViewById(R.id.firstpage_info_total_detected_files);
		StringBuffer detectedBuffer = new StringBuffer();
		detectedBuffer.append(totalDetected);
		detectedBuffer.append(" ");
		detectedBuffer.append("files");
		totalDetectedView.setText(detectedBuffer.toString());

		lastCapturedFileNameView = (TextView) view
				.findViewById(R.id.firstpage_info_detected_file_name);
		// A null name shows a resource string in place of a file name.
		if (lastCapturedFileName != null) {
			lastCapturedFileNameView.setText(lastCapturedFileName);
		} else {
			lastCapturedFileNameView.setText(context
					.getString(R.string.firstpage_protection_info_lastcaptured_clear));
		}

		// status 1 means the last captured file is clean
		if (lastCapturedFileName == null
				|| lastCapturedFileStatus == DetectedTbl.CLEAR) {
			// A missing name counts as clear even when the status says otherwise. For example, a
			// null name with an infected status still picks button_newdetected and REALTIME_TAB.
			lastCapturedStatusButtonId = R.drawable.button_newdetected;
			// The listeners read this field when they are clicked. Both the status button and the
			// total-captured row use it, so they share one tab choice.
			lastCapturedHistoryViewId = HistoryActivity.REALTIME_TAB;
		} else {
			lastCapturedStatusButtonId = R.drawable.status_file_infected;
			lastCapturedHistoryViewId = HistoryActivity.DETECTED_TAB;
		}
		// The status button's background and click target both come from the branch above.
		lastCapturedStatusButton = (Button) findViewById(R.id.firstpage_button_newdetected);
		lastCapturedStatusButton.setBackgroundResource(lastCapturedStatusButtonId);
		lastCapturedStatusButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, HistoryActivity.class);
				i.putExtra("NEW_DETECTED_POSITION_EXTRA", lastCapturedHistoryViewId);
				mContext.startActivity(i);
			}

		});

		totalCapturedLayout = (LinearLayout) view
				.findViewById(R.id.firstpage_layout_total_captured);
		// This row opens the same tab as the status button, so it goes to DETECTED_TAB when the
		// last captured file was not clear.
		totalCapturedLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, HistoryActivity.class);
				i.putExtra("NEW_DETECTED_POSITION_EXTRA",
						lastCapturedHistoryViewId);
				mContext.startActivity(i);
			}
		});

		totalDetectedLayout = (LinearLayout) view
				.findViewById(R.id.firstpage_layout_total_detected);
		// The detected row always opens DETECTED_TAB, whatever the last file's status.
		totalDetectedLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, HistoryActivity.class);
				i.putExtra("NEW_DETECTED_POSITION_EXTRA", HistoryActivity.DETECTED_TAB);
				mContext.startActivity(i);
			}
		});

		lastCapturedLayout = (LinearLayout) view
				.findViewById(R.id.firstpage_layout_last_captured);
		// The last-captured row always opens REALTIME_TAB, unlike the status button, which can
		// open the detected tab.
		lastCapturedLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, HistoryActivity.class);
				intent.putExtra("NEW_DETECTED_POSITION_EXTRA", HistoryActivity.REALTIME_TAB);
				mContext.startActivity(intent);
			}
		});
	}
}
