/*
 * Shows the detection records whose statusFile is 3 in a checkable list, and lets the user delete
 * or restore the checked entries or all of them. Each resume starts a background load. The load
 * replaces itemList and builds a fresh adapter, which resets itemChecked, a list of flags indexed
 * like itemList. The buttons and menu items gather entries, confirm through a dialog, then run a
 * delete or restore task that shows a waiting dialog and afterwards reloads or hands leftovers to
 * InstallController. Tasks and dialogs reach the fragment through the static instance field, which
 * newInstance and onCreate point at the newest fragment.
 */
package com.drarato.mobilesec.history.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.dialog.activities.WaitingDialog;
import com.drarato.mobilesec.customview.dialog.utils.DialogUtils;
import com.drarato.mobilesec.database.tables.DetectedTbl;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.packages.controllers.InstallController;
import com.drarato.mobilesec.packages.tasks.ProcessingTask;

import java.util.ArrayList;
import java.util.List;

public class JailFragment extends Fragment {
    /**
     * Shared with the task classes and confirm dialogs, which take their activity from it. They
     * therefore act on whichever fragment was created or set up last, not necessarily the one that
     * started them.
     */
    public static JailFragment instance;
    private ListView listView;
    private Button deleteButton;
    private Button restoreButton;

    private LayoutInflater mInflater;
    private QuarantineAdapter adapter;
    private QuarantineLoadTask loadTask;
    private QuarantineDeleteTask deleteTask;
    private QuarantineRestoreTask restoreTask;
    private WaitingDialog waitingDialog;
    /**
     * Replaced as a whole by each load. Row i of the list, itemChecked entry i and itemList entry
     * i all describe the same record.
     */
    private ArrayList<DetectedTbl> itemList;
    /**
     * Rebuilt by getAllCheckedList on every button press, so it holds the selection only as of
     * that moment.
     */
    private ArrayList<DetectedTbl> checkedList;
    private ArrayList<Boolean> itemChecked;
    private ProcessingTask processingTask;

    public JailFragment() {
    }

    public static JailFragment newInstance() {
        JailFragment frag = new JailFragment();
        instance = frag;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        instance = this;
    }

    /**
     * Returns true when no load is pending. Otherwise it returns the result of cancel(true), which
     * also interrupts the worker, and is false if the task could not be cancelled.
     */
    public boolean onLoadTaskCancel() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
            return loadTask.cancel(true);
        return true;
    }

    private void onLoadTask() {
        // A running load is cancelled, and delivers no result, so a new load always starts.
        onLoadTaskCancel();
        loadTask = (QuarantineLoadTask) new QuarantineLoadTask().execute();
    }

    /**
     * Works like the private overload, except the query runs with the given context instead of the
     * fragment's activity.
     */
    public void onLoadTask(Context context) {
        onLoadTaskCancel();
        loadTask = new QuarantineLoadTask(context);
        loadTask.execute();
    }

    @Override
    public void onResume() {
        // Reloads on every return to the foreground, so entries changed elsewhere are shown.
        onLoadTask();
        super.onResume();
    }

    @Override
    public void onPause() {
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so a load cut off here
        // never touches the list while the fragment is paused.
        onLoadTaskCancel();
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // This runs each time the menu is prepared. Clearing first keeps the two items from piling
        // up and drops any items added before.
        menu.clear();
        menu.add(0, 0, 0, R.string.menutitle_jail_restore_all);
        menu.add(0, 1, 0, R.string.menutitle_jail_delete_all);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Id 0 is restore all and id 1 is delete all. With an empty list, or none before the first
        // load, no confirmation dialog is shown.
        switch (item.getItemId()) {
            case 0:
                if (itemList != null && itemList.size() > 0) {
                    onRestoreAll(itemList);
                }
                break;
            case 1:
                if (itemList != null && itemList.size() > 0) {
                    onDeleteAll(itemList);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_fragment_quarantine, container, false);
        listView = (ListView) rootView.findViewById(R.id.quarantine_fragmnent_list);
        deleteButton = (Button) rootView.findViewById(R.id.tab_quarantine_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is recomputed on each click. With nothing checked, no dialog
                // opens.
                getAllCheckedList();
                if (checkedList.size() > 0) {
                    onDelete(checkedList);
                }
            }
        });
        restoreButton = (Button) rootView.findViewById(R.id.tab_quarantine_restore);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAllCheckedList();
                if (checkedList.size() > 0) {
                    onRestore(checkedList);
                }
            }
        });
        return rootView;
    }

    private void onDeleteTask(ArrayList<DetectedTbl> list) {
        // A request made while a delete is still pending is dropped, not queued. A new task object
        // is needed each time because an AsyncTask can execute only once.
        if (deleteTask == null || deleteTask.getStatus() == AsyncTask.Status.FINISHED) {
            deleteTask = (QuarantineDeleteTask) new QuarantineDeleteTask().execute(list);
        }
    }

    private void onRestoreTask(ArrayList<DetectedTbl> list) {
        // Same single-flight rule as onDeleteTask: a restore requested while one is pending is
        // ignored.
        if (restoreTask == null || restoreTask.getStatus() == AsyncTask.Status.FINISHED) {
            restoreTask = (QuarantineRestoreTask) new QuarantineRestoreTask().execute(list);
        }
    }

    private void onDelete(final ArrayList<DetectedTbl> list) {
        DialogInterface.OnClickListener acceptDelete = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDeleteTask(list);
            }
        };
        // The list captured by acceptDelete is the one passed now, so the task deletes exactly the
        // entries that were checked when the button was pressed.
        DialogUtils.showConfirmDialog(JailFragment.instance.getActivity(), getString(R.string.his_dialog_header_deletefile),
                R.string.his_dialog_confirm_deletefile, R.string.gnr_yes, R.string.gnr_no, acceptDelete);
    }

    private void onDeleteAll(final ArrayList<DetectedTbl> list) {
        DialogInterface.OnClickListener acceptDelete = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDeleteTask(list);
            }
        };
        // Differs from onDelete only in the confirmation message. The list passed is itemList as
        // it was when the menu item was chosen.
        DialogUtils.showConfirmDialog(JailFragment.instance.getActivity(), getString(R.string.his_dialog_header_deletefile),
                R.string.his_dialog_confirm_deletefile_all, R.string.gnr_yes, R.string.gnr_no, acceptDelete);
    }

    private void onRestore(final ArrayList<DetectedTbl> list) {
        DialogInterface.OnClickListener acceptRestore = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onRestoreTask(list);
            }
        };
        DialogUtils.showConfirmDialog(JailFragment.instance.getActivity(), getString(R.string.his_dialog_header_restore),
                R.string.his_dialog_confirm_restore, R.string.gnr_yes, R.string.gnr_no, acceptRestore);
    }

    private void onRestoreAll(final ArrayList<DetectedTbl> list) {
        DialogInterface.OnClickListener acceptRestore = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onRestoreTask(list);
            }
        };
        DialogUtils.showConfirmDialog(JailFragment.instance.getActivity(), getString(R.string.his_dialog_header_restore),
                R.string.his_dialog_confirm_restore_all, R.string.gnr_yes, R.string.gnr_no, acceptRestore);
    }

    /**
     * Example: with itemChecked [false, true, true], checkedList gets itemList entries 1 and 2, in
     * that order. This relies on itemChecked being as long as itemList, which the adapter
     * constructor ensures.
     */
    private void getAllCheckedList() {
        checkedList = new ArrayList<DetectedTbl>();
        // Before the first load has built the adapter there is no checkbox state.
        int lenArray = itemChecked == null ? 0 : itemChecked.size();
        for (int i = 0; i < lenArray; i++) {
            if (itemChecked.get(i)) {
                DetectedTbl item = itemList.get(i);
                checkedList.add(item);
            }
        }
    }

    // Starts a new processing task unless one is still running, in which case null is returned.
    private ProcessingTask onProcessingTask() {
        ProcessingTask task = null;
        // The task is started only when none exists or the last one has finished.
        if (processingTask == null || (processingTask != null && processingTask.getStatus() == AsyncTask.Status.FINISHED)) {
            // The started task, built with the activity and the wait message, is kept and
            // returned, and it goes on to InstallController.
            task = (ProcessingTask) new ProcessingTask(JailFragment.instance.getActivity(), getString(R.string.gnr_wait)).execute();
            processingTask = task;
        } else {
            // Clearing the field here means the call after a refused one sees no task and starts a
            // new one.
            processingTask = null;
        }
        return task;
    }

    /**
     * Caches a row's child views in the row's tag, so a recycled row does not repeat findViewById.
     */
    private class ViewHolder {
        public TextView malwareView;
        public TextView fileView;
        public CheckBox checkbox;
    }

    /**
     * Reads itemList directly instead of ArrayAdapter's own storage, which is why count and item
     * lookups are overridden. Because getView inflates its own layout, the resource id given to
     * super is never used for rows.
     */
    private class QuarantineAdapter extends ArrayAdapter<DetectedTbl> {
        public QuarantineAdapter(Context context, int resource) {
            super(context, resource);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each new adapter starts with one false flag per entry, sized from itemList, which
            // onPostExecute assigns before building the adapter. Example: 4 entries give [false,
            // false, false, false], so any earlier selection is lost on reload.
            itemChecked = new ArrayList<Boolean>();
            for (int i = 0; i < getCount(); i++) {
                itemChecked.add(i, false);
            }
        }

        @Override
        public int getCount() {
            return itemList == null ? 0 : itemList.size();
        }

        @Override
        public DetectedTbl getItem(int position) {
            return itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // pos is final so the click listeners below record the flag for this row's index.
            DetectedTbl item = itemList.get(pos);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_quarantine, parent, false);
                holder = new ViewHolder();
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.tab_quarantine_cb);
                holder.malwareView = (TextView) convertView.findViewById(R.id.tab_quarantine_malware_name);
                holder.fileView = (TextView) convertView.findViewById(R.id.tab_quarantine_file_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.malwareView.setText(item.nameMalware);
            holder.fileView.setText(item.pathFile);

            // Recycled rows still show the previous row's check state, so the box is set from
            // itemChecked on every bind. The listeners are replaced each time so they write to the
            // current pos.
            holder.checkbox.setChecked(itemChecked.get(pos));
            holder.checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // v is the checkbox itself, and findViewById on a view returns that view when
                    // the id matches. The click has already toggled the box, so the flag just
                    // copies its new state.
                    CheckBox cb = (CheckBox) v.findViewById(R.id.tab_quarantine_cb);
                    if (cb.isChecked()) {
                        itemChecked.set(pos, true);
                    } else if (!cb.isChecked()) {
                        itemChecked.set(pos, false);
                    }
                }
            });
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v.findViewById(R.id.tab_quarantine_cb);
                    // A click on the row body does not reach the checkbox, so the box is toggled
                    // by hand and the flag then follows it.
                    cb.toggle();
                    if (cb.isChecked()) {
                        itemChecked.set(pos, true);
                    } else if (!cb.isChecked()) {
                        itemChecked.set(pos, false);
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Loads quarantined entries on the worker thread. itemList is assigned on the UI thread, with
     * the new adapter, so the list and its checkbox state always match.
     */
    private class QuarantineLoadTask extends AsyncTask<Void, Void, List<DetectedTbl>> {
        private Context context;

        public QuarantineLoadTask(Context context) {
            this.context = context;
        }

        public QuarantineLoadTask() {
            this.context = getActivity();
        }

        @Override
        protected List<DetectedTbl> doInBackground(Void... params) {
            // Runs on the worker thread, with the selection statusFile=3 and null as the last
            // argument.
            return DatabaseUtils.getSelectionList(context, DetectedTbl.class, "statusFile=3", null);
        }

        @Override
        protected void onPostExecute(List<DetectedTbl> result) {
            // A null result keeps the previous list and adapter.
            if (result != null) {
                // The cast requires getSelectionList to return an ArrayList.
                itemList = (ArrayList<DetectedTbl>) result;
                setListAdapter();
            }
        }

        private void setListAdapter() {
            // A fresh adapter on each load, so itemChecked is rebuilt to match the new itemList.
            adapter = new QuarantineAdapter(context, 0);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    private class QuarantineDeleteTask extends AsyncTask<List<DetectedTbl>, Void, Void> {
        // Taken on the UI thread, so the worker still has it if the screen is left meanwhile.
        private final Context context = JailFragment.instance.getActivity();

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before the worker starts. The dialog is stored in
            // the fragment field so onPostExecute can dismiss it.
            waitingDialog = new WaitingDialog(JailFragment.instance.getActivity(), JailFragment.instance.getActivity().getString(R.string.his_dialog_header_deletefile),
                    JailFragment.instance.getActivity().getString(R.string.gnr_wait));
            waitingDialog.show();
        }

        @Override
        protected Void doInBackground(List<DetectedTbl>... params) {
            List<DetectedTbl> list = params[0];
            for (DetectedTbl item : list) {
                // Each entry is deleted in turn on the worker thread, using the context captured
                // when the task was created.
                item.delete(context);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (waitingDialog != null) {
                waitingDialog.dismiss();
            }
            // Reloads so deleted entries leave the list, in the latest fragment, unless the screen
            // was left.
            if (JailFragment.instance.getActivity() != null) {
                JailFragment.instance.onLoadTask();
            }
        }
    }

    private class QuarantineRestoreTask extends AsyncTask<List<DetectedTbl>, Void, Void> {
        // Items that could not be restored in place; these are handed to the installer.
        private List<DetectedTbl> restoreList;
        private final Context context = JailFragment.instance.getActivity();

        public QuarantineRestoreTask() {
            restoreList = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            waitingDialog = new WaitingDialog(JailFragment.instance.getActivity(), JailFragment.instance.getActivity().getString(R.string.his_dialog_header_restore),
                    JailFragment.instance.getActivity().getString(R.string.gnr_wait));
            waitingDialog.show();
        }

        @Override
        protected Void doInBackground(List<DetectedTbl>... params) {
            List<DetectedTbl> list = params[0];
            for (DetectedTbl item : list) {
                // Entries for which restoreQuarantined returns false are collected for the
                // installer step.
                if (!item.restoreQuarantined(context)) {
                    restoreList.add(item);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (waitingDialog != null) {
                waitingDialog.dismiss();
            }
            // When some entries failed, the installer path takes over and the list is not reloaded
            // here. Otherwise the list is reloaded immediately. Both go through the latest fragment,
            // and neither runs once the screen was left.
            if (JailFragment.instance.getActivity() == null) {
                return;
            }
            if (restoreList.size() > 0) {
                // onProcessingTask returns null while an earlier processing task is still running,
                // and in that case null is what InstallController receives.
                new InstallController(true, 1, JailFragment.instance.getActivity(), JailFragment.instance.onProcessingTask(), restoreList);
            } else {
                JailFragment.instance.onLoadTask();
            }
        }
    }
}
