/*
 * Shows stored detection records in a checkable list and lets the user delete, quarantine or
 * ignore the checked rows or all rows. Each time the fragment resumes, a DetectedLoadTask queries
 * the database off the UI thread, stores the rows in itemList and builds a fresh DetectedAdapter,
 * which resets the parallel itemChecked flags. Buttons and menu items collect rows, ask for
 * confirmation through DialogUtils, and start one of three AsyncTasks that show a waiting dialog
 * while they run. When a delete or quarantine task leaves rows it could not handle, those rows go
 * to an UninstallController; otherwise this list and JailFragment's list are reloaded. The static
 * instance field points at the latest fragment, so tasks that outlive a rotation reach the live
 * one.
 */
package com.drarato.mobilesec.history.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.drarato.mobilesec.CMCNotification;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.dialog.activities.WaitingDialog;
import com.drarato.mobilesec.customview.dialog.utils.DialogUtils;
import com.drarato.mobilesec.database.tables.DetectedTbl;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.packages.controllers.UninstallController;
import com.drarato.mobilesec.packages.tasks.ProcessingTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Detected Fragment
 * 
 */
public class DetectedFragment extends Fragment {
    /**
     * Set in both newInstance and onCreate, so it refers to the most recently made or created
     * fragment. The tasks below reach the activity and start reloads through it rather than
     * through their enclosing fragment.
     */
    public static DetectedFragment instance = null;
    private ListView listView;
    private DetectedAdapter adapter;
    /**
     * Each finished load replaces this list as a whole; it is never edited in place here. Index i
     * of this list matches index i of itemChecked.
     */
    private ArrayList<DetectedTbl> itemList;
    private LayoutInflater mInflater;
    /**
     * Holds one flag per row of itemList. All flags are false whenever a new adapter is built, so
     * every reload clears the checks. Row clicks and checkbox clicks write into it by position.
     */
    private ArrayList<Boolean> itemChecked;

    /**
     * Each task field keeps the last task started so its status can be checked. A new delete,
     * quarantine or ignore task starts only when the previous one of the same kind is absent or
     * FINISHED.
     */
    private DetectedLoadTask loadTask;
    private DetectedDeleteTask deleteTask;
    private DetectedQuarantineTask quarantineTask;
    private DetectedIgnoreTask ignoreTask;
    private ProcessingTask processingTask;

    /**
     * Shared by the three action tasks: each one's onPreExecute overwrites it, and its
     * onPostExecute dismisses whatever the field holds at that moment.
     */
    private WaitingDialog waitingDialog;

    private Button deleteButton;
    private Button quarantineButton;
    private Button ignoreButton;

    /**
     * Rebuilt from the checks on every button tap. A confirm listener keeps the list it was given,
     * so a later tap does not change what an earlier dialog acts on.
     */
    private ArrayList<DetectedTbl> selectedList;

    /**
     * New Instance
     * 
     * @return DetectedFragment instance
     */
    public static DetectedFragment newInstance() {
        final DetectedFragment f = new DetectedFragment();
        // Recorded here as well as in onCreate, so instance points at the new fragment from
        // creation onward, before it is attached.
        instance = f;
        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

        instance = this;
    }

    /**
     * On Cancel Load Task
     * 
     * @return Is Cancel Load Task
     */
    public boolean onLoadTaskCancel() {
        // Returns true when nothing is left running: no task yet, a finished task, or a task whose
        // cancel was accepted. It returns false only when cancel refuses, which AsyncTask does for
        // a task that has already completed or been cancelled.
        if (this.loadTask == null || this.loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            return true;
        } else {
            // Passing true lets the worker thread be interrupted while the query runs.
            if (this.loadTask.cancel(true)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * On Load Task
     */
    private void onLoadTask() {
        // A cancelled task keeps its RUNNING status until it actually ends, but delivers no
        // result. So the running load is cancelled and a new one always starts.
        this.onLoadTaskCancel();
        // The no-argument constructor captures getActivity() at this moment as the query context.
        this.loadTask = (DetectedLoadTask) (new DetectedLoadTask()).execute();
    }

    /**
     * Works like the private overload but runs the query with the caller's context instead of this
     * fragment's activity. The running load is cancelled first here too.
     */
    public void onLoadTask(final Context context) {
        this.onLoadTaskCancel();
        this.loadTask = new DetectedLoadTask(context);
        this.loadTask.execute();
    }

    @Override
    public void onResume() {
        // Reloading on every resume picks up rows that changed while the fragment was not shown,
        // and the new adapter clears any checks.
        this.onLoadTask();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Cancelling here means a late result is not delivered, so it cannot replace the list of a
        // paused fragment.
        this.onLoadTaskCancel();
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // This runs each time the menu is prepared, so clearing first stops the three items from
        // being added again each time. The ids 0 (Menu.NONE), 1 and 2 are the values
        // onOptionsItemSelected switches on.
        menu.clear();
        menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.menutitle_detected_delete_all);
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.menutitle_detected_quarantine_all);
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.menutitle_detected_ignore_all);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
        case Menu.NONE: // remove all
            // Each "all" action passes the live itemList, so the confirm dialog and the task see
            // every row currently loaded. Before the first load there is no list.
            if (this.itemList != null && this.itemList.size() > 0) {
                this.onDeleteAll(this.itemList);
            }
            break;
        case 1: // quarantine all
            if (this.itemList != null && this.itemList.size() > 0) {
                this.onQuarantineAll(this.itemList);
            }
            break;

        case 2: // ignore all
            if (this.itemList != null && this.itemList.size() > 0) {
                this.onIgnoreAll(this.itemList);
            }
            break;

        default:
            break;
        }
        // Every id, handled or not, still goes to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);

    }

    /**
     * on delete
     * 
     * @param itemList
     */
    private void onDeleteTask(final ArrayList<DetectedTbl> itemList) {
        // A tap while a delete is still running is dropped without any feedback; the quarantine
        // and ignore helpers below use the same guard.
        if (this.deleteTask == null || this.deleteTask.getStatus() == AsyncTask.Status.FINISHED) {
            // The list travels as the single varargs parameter, which doInBackground reads as
            // params[0].
            this.deleteTask = (DetectedDeleteTask) new DetectedDeleteTask().execute(itemList);
        }

    }

    /**
     * on quarantine
     * 
     * @param itemList
     */
    private void onQuarantineTask(final ArrayList<DetectedTbl> itemList) {
        if (this.quarantineTask == null || this.quarantineTask.getStatus() == AsyncTask.Status.FINISHED) {
            this.quarantineTask = (DetectedQuarantineTask) new DetectedQuarantineTask().execute(itemList);
        }

    }

    /**
     * on ignore
     * 
     * @param itemList
     */
    private void onIgnoreTask(final ArrayList<DetectedTbl> itemList) {
        if (this.ignoreTask == null || this.ignoreTask.getStatus() == AsyncTask.Status.FINISHED) {
            this.ignoreTask = (DetectedIgnoreTask) new DetectedIgnoreTask().execute(itemList);
        }

    }

    /**
     * on Delete
     * 
     * @param itemList
     */
    private void onDelete(final ArrayList<DetectedTbl> itemList) {
        // The listener closes over the given list, so the task later works on exactly the rows
        // chosen when the dialog was shown.
        final DialogInterface.OnClickListener onAccept = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                DetectedFragment.this.onDeleteTask(itemList);
            }
        };
        // The activity comes from the static instance, not from this, so after a rotation the
        // dialog attaches to the current screen.
        DialogUtils
                .showConfirmDialog(DetectedFragment.instance.getActivity(),
                        this.getString(R.string.his_dialog_header_deletefile),
                        R.string.his_dialog_confirm_deletefile,
                        R.string.gnr_yes,
                        R.string.gnr_no,
                        onAccept);
    }

    /**
     * on Delete All
     */
    private void onDeleteAll(final ArrayList<DetectedTbl> itemList) {
        final DialogInterface.OnClickListener onAccept = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                DetectedFragment.this.onDeleteTask(itemList);
            }
        };
        // Differs from onDelete only in its message resource; the same delete task handles a
        // selection or the whole list.
        DialogUtils
                .showConfirmDialog(DetectedFragment.instance.getActivity(),
                        this.getString(R.string.his_dialog_header_deletefile),
                        R.string.his_dialog_confirm_deletefile_all,
                        R.string.gnr_yes,
                        R.string.gnr_no,
                        onAccept);
    }

    /**
     * on Quarantine
     * 
     * @param itemList
     */
    private void onQuarantine(final ArrayList<DetectedTbl> itemList) {
        final DialogInterface.OnClickListener onAccept = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                DetectedFragment.this.onQuarantineTask(itemList);
            }
        };
        // Same shape as onDelete: accepting starts onQuarantineTask with the captured list;
        // onQuarantineAll differs only in its message.
        DialogUtils
                .showConfirmDialog(DetectedFragment.instance.getActivity(),
                        this.getString(R.string.his_dialog_header_quarantinefile),
                        R.string.his_dialog_confirm_quarantinefile,
                        R.string.gnr_yes,
                        R.string.gnr_no,
                        onAccept);
    }

    /**
     * on Quarantine All
     */
    private void onQuarantineAll(final ArrayList<DetectedTbl> itemList) {
        final DialogInterface.OnClickListener onAccept = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                DetectedFragment.this.onQuarantineTask(itemList);
            }
        };
        DialogUtils
                .showConfirmDialog(DetectedFragment.instance.getActivity(),
                        this.getString(R.string.his_dialog_header_quarantinefile),
                        R.string.his_dialog_confirm_quarantinefile_all,
                        R.string.gnr_yes,
                        R.string.gnr_no,
                        onAccept);
    }

    /**
     * on Ignore
     * 
     * @param itemList
     */
    private void onIgnore(final ArrayList<DetectedTbl> itemList) {
        final DialogInterface.OnClickListener onAccept = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                DetectedFragment.this.onIgnoreTask(itemList);
            }
        };
        // Accepting starts onIgnoreTask with the captured list; onIgnoreAll differs only in its
        // message resource.
        DialogUtils
                .showConfirmDialog(DetectedFragment.instance.getActivity(),
                        this.getString(R.string.his_dialog_header_ignore),
                        R.string.his_dialog_confirm_ignore,
                        R.string.gnr_yes,
                        R.string.gnr_no,
                        onAccept);

    }

    /**
     * on Ignore All
     */
    private void onIgnoreAll(final ArrayList<DetectedTbl> itemList) {
        final DialogInterface.OnClickListener onAccept = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                DetectedFragment.this.onIgnoreTask(itemList);
            }
        };
        DialogUtils
                .showConfirmDialog(DetectedFragment.instance.getActivity(),
                        this.getString(R.string.his_dialog_header_ignore),
                        R.string.his_dialog_confirm_ignore_all,
                        R.string.gnr_yes,
                        R.string.gnr_no,
                        onAccept);
    }

    @Override
    public View onCreateView(final LayoutInflater
            inflater, final ViewGroup container, final
            Bundle savedInstanceState) {

        final View rootView = inflater.inflate
                (R.layout.layout_fragment_detected, container, false);
        // The three button listeners below read checks from itemChecked, which exists only after
        // the first load finishes; getAllCheckedItem handles the case where it does not exist yet.
        this.listView = (ListView) rootView.findViewById(R.id.dectected_fragmnent_list);

        this.deleteButton = (Button) rootView.findViewById(R.id.tab_detected_delete);
        this.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // getAllCheckedItem replaces selectedList, so the size test below always sees the
                // current checks. With nothing checked, no dialog appears.
                DetectedFragment.this.getAllCheckedItem();
                if (DetectedFragment.this.selectedList.size() > 0) {
                    DetectedFragment.this.onDelete(DetectedFragment.this.selectedList);
                }
            }
        });

        this.quarantineButton = (Button) rootView.findViewById(R.id.tab_detected_quarantine);
        this.quarantineButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                DetectedFragment.this.getAllCheckedItem();
                if (DetectedFragment.this.selectedList.size() > 0) {
                    DetectedFragment.this.onQuarantine(DetectedFragment.this.selectedList);
                }
            }
        });

        this.ignoreButton = (Button) rootView.findViewById(R.id.tab_detected_ignore);
        this.ignoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                DetectedFragment.this.getAllCheckedItem();
                if (DetectedFragment.this.selectedList.size() > 0) {
                    DetectedFragment.this.onIgnore(DetectedFragment.this.selectedList);
                }
            }
        });

        return rootView;
    }

    /**
     * Get all selected item
     */
    private void getAllCheckedItem() {
        // Example: flags [false, true, true] for three loaded rows give a selectedList holding
        // rows 1 and 2 of itemList, in list order.
        this.selectedList = new ArrayList<DetectedTbl>();

        // Before the first load has built the adapter there are no flags.
        final int size = this.itemChecked == null ? 0 : this.itemChecked.size();

        for (int i = 0; i < size; i++) {
            if (this.itemChecked.get(i)) {
                // Relies on itemList and itemChecked having the same length, which holds because
                // both are set when a load finishes.
                final DetectedTbl item = this.itemList.get(i);
                this.selectedList.add(item);
            }
        }

    }

    /**
     * Detected file list adapter
     */
    private class DetectedAdapter extends ArrayAdapter<DetectedTbl> {

        /**
         * The resource id 0 is never used for inflation, because getView inflates item_detected
         * itself. The base adapter is given no items, so getCount and getItem read itemList
         * instead.
         */
        public DetectedAdapter(final Context context, final
                int textViewResourceId) {
            super(context, textViewResourceId);
            // Stored on the fragment rather than on the adapter; getView uses it to inflate rows.
            DetectedFragment.this.mInflater =
                    (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            DetectedFragment.this.itemChecked = new ArrayList<Boolean>();
            // getCount here already reads the new itemList, so exactly one false flag is created
            // per row. For an empty list, no flags are created.
            for (int i = 0; i < this.getCount(); i++) {
                DetectedFragment.this.itemChecked.add(i, false);
            }
        }

        @Override
        public int getCount() {
            // A null itemList counts as zero rows, so the list shows nothing instead of failing.
            return DetectedFragment.this.itemList == null ? 0 :
                    DetectedFragment.this.itemList.size();
        }

        @Override
        public DetectedTbl getItem(final int position) {
            return DetectedFragment.this.itemList.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // Positions serve as ids, so an id is only meaningful for the current itemList.
            return position;
        }

        @Override
        public View getView(final int position,
                View convertView, final ViewGroup parent) {
            final int pos = position;
            final DetectedTbl item =
                    DetectedFragment.this.itemList.get(pos);

            // A recycled row keeps its holder in the view tag, so the three lookups run only when
            // the row is first inflated.
            ViewHolder holder;
            if (convertView == null) {
                convertView = DetectedFragment.this.mInflater.inflate
                        (R.layout.item_detected, parent, false);
                holder = new ViewHolder();
                holder.checkbox = (CheckBox) convertView
                        .findViewById(R.id.tab_detected_cb);
                holder.malwareView = (TextView) convertView
                        .findViewById(R.id.tab_detected_malware_name);
                holder.fileView = (TextView) convertView
                        .findViewById(R.id.tab_detected_file_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The checked state comes from itemChecked, not from the recycled view, so a reused
            // row never shows the previous row's check.
            holder.checkbox.setChecked(DetectedFragment.this.itemChecked.get(pos));
            // Listeners are set again on every bind because pos is captured; otherwise a recycled
            // view would write to the row it showed before. A click on the checkbox has already
            // toggled it, so the code only copies the new state.
            holder.checkbox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    final CheckBox cb = (CheckBox) v
                            .findViewById(R.id.tab_detected_cb);
                    if (cb.isChecked()) {
                        DetectedFragment.this.itemChecked.set(pos, true);
                    } else if (!cb.isChecked()) {
                        DetectedFragment.this.itemChecked.set(pos, false);
                    }
                }
            });

            holder.malwareView.setText(item.nameMalware);
            holder.fileView.setText(item.pathFile);

            // A tap anywhere on the row toggles the checkbox itself and then records the state, so
            // row taps and checkbox taps have the same effect.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    final CheckBox cb = (CheckBox) v
                            .findViewById(R.id.tab_detected_cb);
                    cb.toggle();
                    if (cb.isChecked()) {
                        DetectedFragment.this.itemChecked.set(pos, true);
                    } else if (!cb.isChecked()) {
                        DetectedFragment.this.itemChecked.set(pos, false);
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Detected Load Task
     */
    private class DetectedLoadTask extends AsyncTask<Void, Void, List<DetectedTbl>> {
        /**
         * The context used for the query, fixed when the task is constructed.
         */
        private Context context;

        public DetectedLoadTask() {
            this.context = DetectedFragment.this.getActivity();
        }

        public DetectedLoadTask(final Context context) {
            this.context = context;
        }

        private void setListAdapter() {
            // Building a new adapter for each load, instead of notifying the old one, is what
            // resets every check to false.
            DetectedFragment.this.adapter =
                    new DetectedAdapter(this.context, 0);
            DetectedFragment.this.listView.setAdapter(DetectedFragment.this.adapter);
            DetectedFragment.this.adapter.notifyDataSetChanged();
        }

        @Override
        protected List<DetectedTbl> doInBackground(final Void... params) {
            // Runs off the UI thread; onPostExecute puts the list in the itemList field and
            // rebuilds the adapter together, so the shown list never changes under the adapter.
            // Only records with statusFile 2 are listed.
            return DatabaseUtils.getSelectionList
                            (this.context,
                                    DetectedTbl.class,
                                    "statusFile=2",
                                    null);
        }

        @Override
        protected void onPostExecute(final List<DetectedTbl> result) {
            // On a null result the previous adapter and list stay in place. The result is cast to
            // ArrayList, so any other List type would throw ClassCastException here.
            if (result != null) {
                DetectedFragment.this.itemList = (ArrayList<DetectedTbl>) result;
                this.setListAdapter();
            }
        }
    }

    // Delete File
    private class DetectedDeleteTask extends AsyncTask<List<DetectedTbl>, Void, Void> {

        /**
         * Collects the rows whose delete returned false. Only the worker thread fills it, and
         * onPostExecute reads it after the work is done.
         */
        private List<DetectedTbl> uninstallList = new ArrayList<DetectedTbl>();
        /**
         * Taken on the UI thread when the task is made: the worker still has it if the screen is
         * left meanwhile. The quarantine and ignore tasks do the same.
         */
        private final Context context = DetectedFragment.instance.getActivity();

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread right after execute, taking the activity and strings from
            // instance.
            DetectedFragment.this.waitingDialog =
                    new WaitingDialog(
                            DetectedFragment.instance.getActivity(),
                            DetectedFragment.instance.getActivity().getString
                                    (R.string.his_dialog_header_deletefile),
                            DetectedFragment.instance.getActivity().getString
                                    (R.string.gnr_wait));
            DetectedFragment.this.waitingDialog.show();
        }

        @Override
        protected Void doInBackground(final List<DetectedTbl>... params) {
            // Only the first parameter is used; the helper methods always pass exactly one list.
            final List<DetectedTbl> itemList = params[0];

            for (final DetectedTbl item : itemList) {
                // item.delete reports success for each row. A failed row is not retried here; it
                // is handed on in onPostExecute.
                if (!item.delete(this.context)) {
                    this.uninstallList.add(item);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            if (DetectedFragment.this.waitingDialog != null) {
                DetectedFragment.this.waitingDialog.dismiss();
            }
            if (DetectedFragment.instance.getActivity() == null) {
                // The screen was left: there is no list to refresh and nothing to show on. After
                // a rotation instance is the new fragment, which goes on below.
                return;
            }
            // Leftover rows go to an UninstallController together with a newly started processing
            // task; in that case no reload starts here.
            if (this.uninstallList.size() > 0) {
                // The first argument is false here and true in the quarantine task. Both tasks
                // pass 1, the current activity and the rows that failed.
                new UninstallController
                        (
                                false,
                                1,
                                DetectedFragment.instance.getActivity(),
                                DetectedFragment.instance.onProcessingTask(),
                                this.uninstallList
                        );
            } else {
                // When every row was handled, this list and, if it exists, the JailFragment list
                // are reloaded so both reflect the change.
                DetectedFragment.instance.onLoadTask();
                if (JailFragment.instance != null) {
                    JailFragment.instance.onLoadTask(DetectedFragment.instance.getActivity());
                }
            }
        }
    }

    // Quarantine File
    private class DetectedQuarantineTask extends AsyncTask<List<DetectedTbl>, Void, Void> {

        /**
         * Collects the rows whose quarantineDetected returned false.
         */
        private List<DetectedTbl> uninstallList = new ArrayList<DetectedTbl>();
        private final Context context = DetectedFragment.instance.getActivity();

        @Override
        protected void onPreExecute() {
            DetectedFragment.this.waitingDialog =
                    new WaitingDialog
                            (
                                    DetectedFragment.instance.getActivity(),
                                    DetectedFragment.instance
                                                    .getActivity()
                                                    .getString
                                                            (
                                                                    R.string
                                                                            .his_dialog_header_quarantinefile
                                                            ),
                                    DetectedFragment.instance
                                                    .getActivity()
                                                    .getString
                                                            (
                                                                    R.string
                                                                            .gnr_wait
                                                            )
                            );
            DetectedFragment.this.waitingDialog.show();
        }

        @Override
        protected Void doInBackground(final List<DetectedTbl>... params) {
            final List<DetectedTbl> itemList = params[0];
            for (final DetectedTbl item : itemList) {
                // Each row is tried separately, so one failure does not stop the remaining rows.
                if (!item.quarantineDetected(this.context)) {
                    this.uninstallList.add(item);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            if (DetectedFragment.this.waitingDialog != null) {
                DetectedFragment.this.waitingDialog.dismiss();
            }

            if (DetectedFragment.instance.getActivity() == null) {
                return;
            }
            // Same hand-off as the delete task, but with true as the first argument to
            // UninstallController.
            if (this.uninstallList.size() > 0) {
                new UninstallController
                        (
                                true,
                                1,
                                DetectedFragment.instance.getActivity(),
                                DetectedFragment.instance.onProcessingTask(),
                                this.uninstallList
                        );
            } else {
                DetectedFragment.instance.onLoadTask();
                if (JailFragment.instance != null) {
                    JailFragment.instance.onLoadTask(DetectedFragment.instance.getActivity());
                }
            }
        }
    }

    // Ignore File
    private class DetectedIgnoreTask extends AsyncTask<List<DetectedTbl>, Void, Void> {
        /**
         * This task keeps no leftover list: every row is either updated or removed from the
         * database.
         */
        private final Context context = DetectedFragment.instance.getActivity();

        @Override
        protected void onPreExecute() {
            DetectedFragment.this.waitingDialog =
                    new WaitingDialog
                            (
                                    DetectedFragment.instance.getActivity(),
                                    DetectedFragment.instance
                                                    .getActivity()
                                                    .getString
                                                            (
                                                                    R.string
                                                                            .his_dialog_header_ignore
                                                            ),
                                    DetectedFragment.instance
                                                    .getActivity()
                                                    .getString
                                                            (
                                                                    R.string
                                                                            .gnr_wait
                                                            )
                            );
            DetectedFragment.this.waitingDialog.show();
        }

        @Override
        protected Void doInBackground(final List<DetectedTbl>... params) {
            final List<DetectedTbl> list = params[0];
            for (final DetectedTbl selectedItem : list) { // Set ignore status
                // Rows from a real-time scan stay in the database with statusFile set to
                // DetectedTbl.DELETED; all other rows are deleted from the database.
                if (selectedItem.typeScan == CMCNotification.REALTIME_SCAN) {
                    selectedItem.statusFile = DetectedTbl.DELETED; // Set ignore status
                    DatabaseUtils.update(
                            this.context,
                            selectedItem);
                } else {
                    DatabaseUtils.delete(
                            this.context,
                            selectedItem);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            if (DetectedFragment.this.waitingDialog != null) {
                DetectedFragment.this.waitingDialog.dismiss();
            }
            // The ignore task always reloads, since it has no items to hand on, unless the screen
            // was left. After a rotation the latest fragment reloads.
            if (DetectedFragment.instance.getActivity() == null) {
                return;
            }
            DetectedFragment.instance.onLoadTask();
            if (JailFragment.instance != null) {
                JailFragment.instance.onLoadTask(DetectedFragment.instance.getActivity());
            }
        }
    }

    /**
     * Processing Task
     * 
     * @return new processing task instance
     */
    private ProcessingTask onProcessingTask() {
        // Starts a ProcessingTask and returns it when no earlier one is running; otherwise it
        // returns null.
        ProcessingTask ret = null;
        if (this.processingTask == null ||
                this.processingTask.getStatus() == AsyncTask.Status.FINISHED) {
            // The task is already executing when UninstallController receives it. It uses the
            // current activity from instance and the wait message.
            ret = (ProcessingTask) new ProcessingTask(
                    DetectedFragment.instance.getActivity(),
                    this.getString(R.string.gnr_wait)).execute();
            this.processingTask = ret;
        } else {
            this.processingTask = null;
        }
        return ret;
    }

    /**
     * View holder for adapter
     */
    private class ViewHolder {
        /**
         * Filled once when a row is inflated and reused on every later bind of that view.
         */
        public CheckBox checkbox;
        public TextView malwareView;
        public TextView fileView;
    }
}
