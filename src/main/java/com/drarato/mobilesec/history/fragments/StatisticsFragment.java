/*
 * Shows the saved scan history as a list and switches between a live scanning panel and a
 * clear-all panel. Each resume starts StatisticLoadTask, which reads the scan records off the UI
 * thread and, back on it, stores them in itemList and installs a new StatisticAdapter. Pausing
 * cancels that load. Clear-all asks for confirmation and then runs StatisticDeleteTask, which
 * deletes each record behind a waiting dialog and reloads the list. The static instance and the
 * public view fields let callers outside the fragment reach the live fragment; setViewVisible
 * shows the scanning panel, and setFinishStatus hides it and reloads.
 */
package com.drarato.mobilesec.history.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drarato.mobilesec.CMCNotification;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.dialog.activities.WaitingDialog;
import com.drarato.mobilesec.customview.dialog.utils.DialogUtils;
import com.drarato.mobilesec.database.tables.ScanTbl;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.scanning.services.ScanningService;
import com.drarato.mobilesec.utils.FileUtils;

import java.util.List;

public class StatisticsFragment extends Fragment {

	private ListView listView;
	private List<ScanTbl> itemList;

	private LinearLayout clearLogLayout;
	private Button clearLogButton;

	private StatisticLoadTask loadTask;

	private StatisticDeleteTask deleteTask;

	private StatisticAdapter adapter;
	private LayoutInflater mInflater;

	/**
	 * Set by newInstance and again in onCreate, so a fragment that the system rebuilds through the
	 * no-arg constructor still registers itself; onDestroy clears it, so null means no live
	 * fragment.
	 */
	public static StatisticsFragment instance = null;

	/**
	 * These public views stay null until onCreateView has run.
	 */
	public TextView scanningFileView;
	public TextView totalScannedView;
	public TextView totalDetectedView;
	public ImageView scanTypeImage;
	public LinearLayout scanningInfoView;
	public Button stopScanButton;

	public LinearLayout scanningLayout;

	private WaitingDialog waitingDialog;

	public static StatisticsFragment newInstance() {
		StatisticsFragment fragment = new StatisticsFragment();
		instance = fragment;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		instance = this;
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.layout_fragment_statistic,
				container, false);

		listView = (ListView) view.findViewById(R.id.statistic_list_item_list);

		scanningLayout = (LinearLayout) view
				.findViewById(R.id.tab_statistics_layout_scanning);
		scanningFileView = (TextView) view
				.findViewById(R.id.tab_statistics_current_file);
		totalScannedView = (TextView) view
				.findViewById(R.id.tab_statistics_total_scanned);
		totalDetectedView = (TextView) view
				.findViewById(R.id.tab_statistics_total_detected);
		scanTypeImage = (ImageView) view
				.findViewById(R.id.tab_statistics_scanning_icon);
		scanningInfoView = (LinearLayout) view
				.findViewById(R.id.tab_statistics_scanning_info);
		stopScanButton = (Button) view
				.findViewById(R.id.tab_statistics_button_scanning_stop);
		// Only stops the service; this listener leaves the panels' visibility unchanged.
		stopScanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				onStopScanningTask( );
			}
		});

		clearLogLayout = (LinearLayout) view
				.findViewById(R.id.tab_statistics_layout_clear_all);
		clearLogButton = (Button) view
				.findViewById(R.id.tab_statistics_button_clear_all);
		clearLogButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no loaded or no stored records, the click does nothing and shows no dialog.
				if (itemList != null && itemList.size() > 0)
					onDeleteAll();
			}
		});

		return view;
	}

	private void onStopScanningTask() {
		getActivity().stopService(new Intent(getActivity(), ScanningService.class));
	}

	/**
	 * Returns the result of cancel(true), which may interrupt the worker; a task that has not
	 * started yet (PENDING) also counts as running. Returns true when there is no task or it has
	 * already finished.
	 */
	public boolean onLoadTaskCancel() {
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			return loadTask.cancel(true);
		}
		return true;
	}

	public void onLoadTask() {
		// a running load is cancelled and delivers no result, so a new one always starts
		onLoadTaskCancel();
		loadTask = (StatisticLoadTask) new StatisticLoadTask().execute();
	}

	private void onDeleteAll() {
		// itemList is read when the user accepts, so the list deleted is whatever the latest load
		// left in the field.
		DialogInterface.OnClickListener onAccept = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onDeleteTask(itemList);
			}
		};

		DialogUtils.showConfirmDialog(
				getActivity(),
				getString(R.string.his_dialog_header_delete_list),
				R.string.his_dialog_confirm_delete_list, R.string.gnr_yes,
				R.string.gnr_no, onAccept);
	}

	private void onDeleteTask(List<ScanTbl> list) {
		// Only one delete runs at a time; a request made while one is pending or running is
		// dropped without notice.
		if (deleteTask == null || deleteTask.getStatus() == AsyncTask.Status.FINISHED) {
			deleteTask = (StatisticDeleteTask) new StatisticDeleteTask()
					.execute(list);
		}
	}

	@Override
	public void onResume() {
		// Reloading on every resume makes the list show records that changed while the fragment
		// was hidden.
		onLoadTask();
		super.onResume();
	}

	@Override
	public void onPause() {
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a paused fragment
		// never has its list replaced.
		onLoadTaskCancel();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	/**
	 * Needs onCreateView to have run, because the layouts are dereferenced without a null check.
	 */
	public void setViewVisible() {
		scanningLayout.setVisibility(View.VISIBLE);
		clearLogLayout.setVisibility(View.GONE);
	}

	public void setFinishStatus() {
		scanningLayout.setVisibility(View.GONE);
		clearLogLayout.setVisibility(View.VISIBLE);
		// Reloads so the scan that just finished shows up in the list.
		onLoadTask();
	}

	/**
	 * Reads the outer itemList directly and holds no copy; each load replaces the whole adapter.
	 */
	private class StatisticAdapter extends BaseAdapter {

		public StatisticAdapter(Context context) {
			// Stores the inflater in the fragment's field, which getView then uses to inflate
			// rows.
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return itemList == null ? 0 : itemList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;
			// The record is fetched before the row view is chosen, so a position outside itemList
			// throws before anything is inflated.
			final ScanTbl stat = itemList.get(position);

			// Rows are inflated only when no recycled view is offered; the four child views are
			// kept in a ViewHolder stored as the view's tag, so later binds skip findViewById.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.item_statistic,
						parent, false);
				holder = new ViewHolder();

				holder.iconView = (ImageView) convertView
						.findViewById(R.id.tab_history_scantype_icon);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.tab_history_time);
				holder.totalscannedView = (TextView) convertView
						.findViewById(R.id.tab_history_total_scanned);
				holder.totaldetectedView = (TextView) convertView
						.findViewById(R.id.tab_history_total_detected);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			switch (stat.scanType) {
			case CMCNotification.REALTIME_SCAN:
				holder.iconView.setImageResource(R.drawable.history_icon_realtimescan65);
				break;
			case CMCNotification.SYSTEM_SCAN:
				holder.iconView.setImageResource(R.drawable.history_icon_systemscan65);
				break;
			case CMCNotification.EXTRA_SCAN:
				holder.iconView.setImageResource(R.drawable.history_icon_extrascan65);
				break;
			case CMCNotification.CUSTOM_SCAN:
				holder.iconView.setImageResource(R.drawable.history_icon_customscan65);
				break;
			case CMCNotification.FULL_SCAN:
				holder.iconView.setImageResource(R.drawable.history_icon_fullscan65);
				break;
			}

			// scanTime is formatted with the 24-hour pattern taken from string resources.
			holder.timeView.setText(FileUtils
					.getDateFormat(stat.scanTime,
							getString(R.string.fmt_datetime24h)));

			// Both counts get a literal " files" suffix, e.g. 120 becomes "120 files".
			holder.totalscannedView.setText(stat.totalScanned + " files");

			holder.totaldetectedView.setText(stat.totalInfected + " files");

			// A new listener is set each time a row is bound, replacing the one from the previous
			// bind.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});

			return convertView;
		}

	}

	private class ViewHolder {
		public ImageView iconView;
		public TextView timeView;
		public TextView totalscannedView;
		public TextView totaldetectedView;
	}

	/**
	 * Takes one list in params[0] and deletes its records one by one on the worker thread.
	 */
	private class StatisticDeleteTask extends AsyncTask<List<ScanTbl>, Void, Void> {

		@Override
		protected void onPreExecute() {
			// The dialog is built on the UI thread before the work starts and kept in a field so
			// onPostExecute can dismiss it.
			waitingDialog = new WaitingDialog(getActivity(),
					getActivity().getString(R.string.his_dialog_header_delete_list),
					getActivity().getString(R.string.gnr_wait));
			waitingDialog.show();
		}

		@Override
		protected Void doInBackground(List<ScanTbl>... params) {

			List<ScanTbl> checkedList = params[0];

			for (ScanTbl item : checkedList) {
				DatabaseUtils.delete(getActivity(), item);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (waitingDialog != null)
				waitingDialog.dismiss();

			// Reloads from the database so the list reflects the deletions.
			onLoadTask();
		}
	}

	private class StatisticLoadTask extends AsyncTask<Void, Void, List<ScanTbl>> {

		/**
		 * Builds a fresh adapter over the new itemList and sets it on the list, rather than
		 * notifying the existing adapter.
		 */
		private void setListAdapter() {

			adapter = new StatisticAdapter(getActivity());
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}

		@Override
		protected List<ScanTbl> doInBackground(Void... params) {

			// real-time scan entries (type 2) are not listed; the list reaches itemList on the UI
			// thread, with the new adapter
			return DatabaseUtils.getSelectionList(
					getActivity(), ScanTbl.class, "scanType <> 2", "scanTime");
		}

		@Override
		protected void onPostExecute(List<ScanTbl> result) {
			// after detach there is no activity, and no list to show
			if (result != null && getActivity() != null) {
				itemList = result;
				setListAdapter();
			}
		}
	}
}
