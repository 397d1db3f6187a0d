/*
 * Lists the detection records selected with typeScan=2, showing for each a status icon, time,
 * date, malware name or safe-file label, and an app label. Every resume reloads them through a
 * background task that assigns itemList and installs a new adapter, and pause cancels a pending
 * load. The clear-all button asks for confirmation and then runs a delete task. That task deletes
 * most records from the database, but only sets typeScan to 0 on detected and quarantined ones, so
 * they leave this list while staying stored. It reloads the list when done.
 */
package com.drarato.mobilesec.history.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.dialog.activities.WaitingDialog;
import com.drarato.mobilesec.customview.dialog.utils.DialogUtils;
import com.drarato.mobilesec.database.tables.DetectedTbl;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.utils.FileUtils;
import com.drarato.mobilesec.utils.PackageManagerUtils;

import java.util.List;

public class ProtectionFragment extends Fragment {
    private ListView listView;
    private Button clearAllButton;

    private LayoutInflater mInflater;
    private RealtimeAdapter adapter;
    private RealtimeLoadTask loadTask;
    private RealtimeDeleteTask deleteTask;
    private WaitingDialog waitingDialog;
    /**
     * Replaced by each load. The adapter, the clear-all check and the delete dialog all read this
     * field directly.
     */
    private List<DetectedTbl> itemList;

    public static ProtectionFragment newInstance() {
        return new ProtectionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        onLoadTask();
        super.onResume();
    }

    @Override
    public void onPause() {
        onLoadTaskCancel();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_fragment_realtime, container, false);
        listView = (ListView) rootView.findViewById(R.id.realtime_fragmnent_list);
        clearAllButton = (Button) rootView.findViewById(R.id.tab_realtime_clear_all);
        clearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty list, or none before the first load, opens no dialog.
                if (itemList != null && itemList.size() > 0) {
                    onDeleteAll();
                }
            }
        });
        return rootView;
    }

    /**
     * Returns true when no load is pending. Otherwise it returns the result of cancel(true), which
     * skips onPostExecute for the cancelled task.
     */
    public boolean onLoadTaskCancel() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
            return loadTask.cancel(true);
        return true;
    }

    public void onLoadTask() {
        // A running load is cancelled, and delivers no result, so a new load always starts.
        onLoadTaskCancel();
        loadTask = (RealtimeLoadTask) new RealtimeLoadTask().execute();
    }

    private void onDeleteTask(List<DetectedTbl> list) {
        // A clear requested while a delete is still pending is dropped. Each run needs a new task
        // object because an AsyncTask executes only once.
        if (deleteTask == null || deleteTask.getStatus() == AsyncTask.Status.FINISHED) {
            deleteTask = (RealtimeDeleteTask) new RealtimeDeleteTask().execute(list);
        }
    }

    private void onDeleteAll() {
        DialogInterface.OnClickListener acceptDelete = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // itemList is read when the user accepts, not when the dialog opened, so a reload
                // that finishes in between changes which records get cleared.
                onDeleteTask(itemList);
            }
        };
        DialogUtils.showConfirmDialog(getActivity(), getString(R.string.his_dialog_header_delete_list),
                R.string.his_dialog_confirm_delete_list, R.string.gnr_yes, R.string.gnr_no, acceptDelete);
    }

    private class ViewHolder {
        public ImageView iconView;
        public TextView hourView;
        public TextView dateView;
        public TextView malwareView;
        public TextView fileView;
    }

    /**
     * Reads itemList on every call, so it always reflects the latest list assigned by a load.
     */
    private class RealtimeAdapter extends BaseAdapter {
        public RealtimeAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return itemList == null ? 0 : itemList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final DetectedTbl item = itemList.get(position);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_realtime, parent, false);
                holder = new ViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.tab_realtime_status);
                holder.hourView = (TextView) convertView.findViewById(R.id.tab_realtime_time);
                holder.dateView = (TextView) convertView.findViewById(R.id.tab_realtime_date);
                holder.malwareView = (TextView) convertView.findViewById(R.id.tab_realtime_malware_name);
                holder.fileView = (TextView) convertView.findViewById(R.id.tab_realtime_file_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // CLEAR entries get green text with the safe-file label. Every other status gets red
            // text with the malware name.
            if (item.statusFile == DetectedTbl.CLEAR) {
                holder.malwareView.setTextColor(Color.rgb(107, 250, 172));
                holder.malwareView.setText(R.string.his_label_protection_safefile);
                holder.iconView.setBackgroundResource(R.drawable.status_file_clear);
            } else {
                holder.malwareView.setTextColor(Color.rgb(238, 28, 36));
                holder.malwareView.setText(item.nameMalware);
                holder.iconView.setBackgroundResource(R.drawable.status_file_infected);
            }
            // item.time is formatted twice: as an hour using the fmt_time24h pattern, and as a
            // day.
            holder.hourView.setText(FileUtils.getHourFormat(item.time, getString(R.string.fmt_time24h)));
            holder.dateView.setText(FileUtils.getDayFormat(item.time));
            // The row shows the label PackageManagerUtils derives from nameApp, not the stored
            // file path.
            holder.fileView.setText(PackageManagerUtils.getArchivePackageName(getActivity(), item.nameApp));

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            return convertView;
        }
    }

    private class RealtimeLoadTask extends AsyncTask<Void, Void, List<DetectedTbl>> {
        @Override
        protected List<DetectedTbl> doInBackground(Void... params) {
            // The list reaches itemList on the UI thread, with the new adapter.
            return DatabaseUtils.getSelectionList(getActivity(), DetectedTbl.class, "typeScan=2", "time");
        }

        @Override
        protected void onPostExecute(List<DetectedTbl> result) {
            // A null result keeps the previous list and adapter.
            if (result != null) {
                itemList = result;
                setListAdapter();
            }
        }

        private void setListAdapter() {
            Context context = getActivity();
            // Without an attached activity no adapter is built. The old adapter, which reads
            // itemList directly, still sees the new list.
            if (context != null) {
                adapter = new RealtimeAdapter(context);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private class RealtimeDeleteTask extends AsyncTask<List<DetectedTbl>, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the worker starts. The dialog is kept in the fragment
            // field so onPostExecute can dismiss it.
            waitingDialog = new WaitingDialog(getActivity(), getActivity().getString(R.string.his_dialog_confirm_delete_list),
                    getActivity().getString(R.string.gnr_wait));
            waitingDialog.show();
        }

        @Override
        protected Void doInBackground(List<DetectedTbl>... params) {
            List<DetectedTbl> checkedList = params[0];
            for (DetectedTbl item : checkedList) {
                // Detected and quarantined entries stay in the database and only leave the realtime list.
                if (item.statusFile != DetectedTbl.DETECTED && item.statusFile != DetectedTbl.QUARANTINED) {
                    DatabaseUtils.delete(getActivity(), item);
                } else {
                    // Any typeScan other than 2 drops the record from the next typeScan=2 load. So
                    // 0 hides it here while the update keeps it in the database.
                    item.typeScan = 0;
                    DatabaseUtils.update(getActivity(), item);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (waitingDialog != null) {
                waitingDialog.dismiss();
            }
            // Reloads so that deleted or re-tagged records disappear from the list.
            onLoadTask();
        }
    }
}
