/*
 * Builds the storage-scan panel. It shows text for system and external storage, sets a clear or
 * infected icon for each, and picks a hint title, hint instruction and history tab from the two
 * infected flags. Tapping a storage row first asks ScanningTaskCollection.canStartTask about that
 * scan type. If allowed, a confirmation dialog's OK gathers paths and starts ScanningService with
 * the path list and scan type as extras; if not, a toast reports a duplicate scan. The hint button
 * opens HistoryActivity at the tab stored in position.
 */
package com.drarato.mobilesec.customview.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarato.mobilesec.CMCNotification;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.dialog.utils.DialogUtils;
import com.drarato.mobilesec.history.activities.HistoryActivity;
import com.drarato.mobilesec.scanning.logic.ScanningTaskCollection;
import com.drarato.mobilesec.scanning.services.ScanningService;
import com.drarato.mobilesec.utils.FileUtils;
import com.drarato.mobilesec.utils.PackageManagerUtils;

import java.util.ArrayList;

/**
 * The lint suppression covers the lack of the usual (Context, AttributeSet) constructor. This view
 * can only be built from code with its five arguments, not inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class ScanFileFrame extends LinearLayout {

	private Context mContext;
	private View view;

	private TextView systemStorageInfoView;
	private ImageView systemStorageStatusImage;
	private LinearLayout systemLayout;

	private ImageView externalStorageStatusImage;
	private LinearLayout externalLayout;
	private TextView externalStorageInfoView;

	private Button hintButton;
	/**
	 * This starts as STATISTIC_TAB and is always reassigned by the flag checks at the end of the
	 * constructor before the hint button can be clicked.
	 */
	private int position = HistoryActivity.STATISTIC_TAB;

	public ScanFileFrame(Context context, boolean IsSystemStorageInfected,
			String systemStorageInfo, boolean IsExternalStorageInfected,
			String externalStorageInfo) {
		super(context);
		mContext = context;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root makes view the frame itself, so the plain findViewById calls
		// below search the same children.
		view = inflater.inflate(R.layout.layout_main_scanfile, this);
		systemStorageInfoView = (TextView) view
				.findViewById(R.id.firstpage_info_system_memory);
		systemStorageInfoView.setText(systemStorageInfo);

		systemStorageStatusImage = (ImageView) findViewById(R.id.firstpage_status_system_memory);
		systemLayout = (LinearLayout) findViewById(R.id.firstpage_layout_system_memory_status);
		systemLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                // The check runs on every tap, before any dialog. When it returns false, no dialog
                // appears and only the duplicated-scan toast is shown.
                if (ScanningTaskCollection.canStartTask(CMCNotification.SYSTEM_SCAN)) {
                    DialogUtils.showConfirmDialog(mContext,
                            mContext.getString(R.string.noti_title_scan_system),
                            R.string.firstpage_scanfile_confirm,
                            R.string.gnr_ok,
                            R.string.gnr_cancel,
                            new DialogInterface.OnClickListener() {

								@Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The system scan list is the installed app files followed by
                                    // the system partitions, in that order.
                                    ArrayList<String> systemsItems = new ArrayList<String>();
                                    systemsItems.addAll(PackageManagerUtils.getInstalledAppFile(mContext));
                                    systemsItems.addAll(FileUtils.getSystemPartitions());

                                    Intent scanIntent = new Intent(mContext, ScanningService.class);
                                    // The service gets the paths under "SCANNING_FILE_LIST_EXTRA"
                                    // and the scan type under "SCANNING_TYPE"; ScanningService has
                                    // to read these same keys.
                                    scanIntent.putStringArrayListExtra("SCANNING_FILE_LIST_EXTRA", systemsItems);
                                    scanIntent.putExtra("SCANNING_TYPE", CMCNotification.SYSTEM_SCAN);
                                    mContext.startService(scanIntent);

                                    // The toast follows startService, so it confirms that the scan
                                    // was requested, not that it finished.
                                    Toast toast = Toast.makeText(mContext.getApplicationContext(),
                                            mContext.getString(R.string.firstpage_scanfile_start),
                                            Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            });
                } else {
                    Toast toast = Toast.makeText(mContext.getApplicationContext(),
                            mContext.getString(R.string.firstpage_scanfile_duplicated),
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

        externalStorageStatusImage = (ImageView) findViewById(R.id.firstpage_status_extra_memory);
        externalLayout = (LinearLayout) findViewById(R.id.firstpage_layout_extra_memory_status);
        externalLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same flow as the system row, but with CMCNotification.EXTRA_SCAN as both the
                // duplicate-check key and the SCANNING_TYPE value.
                if (ScanningTaskCollection.canStartTask(CMCNotification.EXTRA_SCAN)) {
                    DialogUtils.showConfirmDialog(mContext,
                            mContext.getString(R.string.noti_title_scan_extra),
                            R.string.firstpage_scanfile_confirm,
                            R.string.gnr_ok,
                            R.string.gnr_cancel,
                            new DialogInterface.OnClickListener() {

								@Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ArrayList<String> items = new ArrayList<String>();
                                    // The external list holds only external partitions. It is
                                    // fetched again at confirm time, so it reflects the partitions
                                    // present then, not when the frame was built.
                                    items.addAll(FileUtils.getExternalPartitions());
                                    Intent scanIntent = new Intent(mContext, ScanningService.class);
                                    scanIntent.putStringArrayListExtra("SCANNING_FILE_LIST_EXTRA", items);
                                    scanIntent.putExtra("SCANNING_TYPE", CMCNotification.EXTRA_SCAN);
                                    mContext.startService(scanIntent);

                                    Toast toast = Toast.makeText(mContext.getApplicationContext(),
                                            mContext.getString(R.string.firstpage_scanfile_start),
                                            Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            });
                } else {
                    Toast toast = Toast.makeText(mContext.getApplicationContext(),
                            mContext.getString(R.string.firstpage_scanfile_duplicated),
                            Toast.LENGTH_LONG);
                    toast.show();
                }
			}

		});

		externalStorageInfoView = (TextView) view
				.findViewById(R.id.firstpage_info_extra_memory);
		// setOnClickListener above already made the row clickable, so this branch must come after
		// it for setClickable(false) to hold. With no partitions, the externalStorageInfo argument
		// is ignored and a resource string is shown instead.
		if (FileUtils.getExternalPartitions().size() > 0) {
			externalLayout.setClickable(true);
			externalStorageInfoView.setText(externalStorageInfo);
		} else {
			externalLayout.setClickable(false);
			externalStorageInfoView.setText(mContext
					.getString(R.string.firstpage_scanfile_info));
		}

		TextView hintTitle = (TextView) view
				.findViewById(R.id.firstpage_notify_detail_hint);
		TextView hintContent = (TextView) view
				.findViewById(R.id.firstpage_notify_instruction_hint);
		// The hint title is set by a run of overriding checks. Only the system flag set gives the
		// system text, and only the external flag set gives the external text. For example, (true,
		// false) gives the system-infected title, the infected instruction and DETECTED_TAB.
		if (IsSystemStorageInfected == true) {
			hintTitle.setText(mContext
					.getString(R.string.firstpage_scanfile_hint_systemstorage_infected));
			systemStorageStatusImage
					.setBackgroundResource(R.drawable.status_file_infected);
		} else {
			systemStorageStatusImage
					.setBackgroundResource(R.drawable.status_file_clear);
		}

		if (IsExternalStorageInfected == true) {
			hintTitle.setText(mContext
					.getString(R.string.firstpage_scanfile_hint_externalstorage_infected));
			externalStorageStatusImage
					.setBackgroundResource(R.drawable.status_file_infected);
		} else {
			externalStorageStatusImage
					.setBackgroundResource(R.drawable.status_file_clear);
		}

		// This check must follow the two single-flag checks so that, when both flags are true, the
		// combined title replaces the external one written just before.
		if (IsSystemStorageInfected == true && IsExternalStorageInfected == true) {
			hintTitle.setText(mContext
					.getString(R.string.firstpage_scanfile_hint_storageinfected));
		}

		// With neither flag set, the panel shows the clear title and instruction, and the hint
		// button opens STATISTIC_TAB. Any infection shows the infected instruction and opens
		// DETECTED_TAB.
		if (IsSystemStorageInfected == false && IsExternalStorageInfected == false) {
			hintTitle.setText(mContext
					.getString(R.string.firstpage_scanfile_hint_storageclear));
			hintContent
					.setText(mContext
							.getString(R.string.firstpage_scanfile_hint_clear_instruction));
			position = HistoryActivity.STATISTIC_TAB;
		}
		else {
			hintContent
					.setText(mContext
							.getString(R.string.firstpage_scanfile_hint_infected_instruction));
			position = HistoryActivity.DETECTED_TAB;
		}

		// The button's target tab is whichever value position received in the branch above.
		hintButton = (Button) findViewById(R.id.firstpage_button_hint);
		hintButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// position is read at click time, so it holds the value set above.
				Intent i = new Intent(mContext, HistoryActivity.class);
				i.putExtra("NEW_DETECTED_POSITION_EXTRA", position);
				mContext.startActivity(i);
			}
		});
	}
}
