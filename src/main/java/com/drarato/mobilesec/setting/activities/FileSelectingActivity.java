/*
 * Lets the user browse directories on the external partitions, check the ones to monitor, and
 * store them as one semicolon-joined config value. Each directory level is a new instance of this
 * activity started for result: the selection goes down in the "files" extra and comes back in the
 * result intent, together with how many entries of that level are checked. The parent uses those
 * counts to tick or untick its own entry. resultFiles holds the selection across all levels, and
 * buildPath folds the current level's checkboxes into it. The partition list and its root File
 * array are static and filled once per process.
 */
package com.drarato.mobilesec.setting.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.list.InfoHeaderedListActivity;
import com.drarato.mobilesec.scanning.activities.FileCheckListItem;
import com.drarato.mobilesec.setting.configs.ProtectionConfigs;
import com.drarato.mobilesec.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FileSelectingActivity extends
        InfoHeaderedListActivity<FileCheckListItem> {
    /**
     * Request code for opening the next directory level; onActivityResult handles only this code
     * itself.
     */
    public static final int PICK_FILES = 3010;
    /**
     * A child returns this when the user pressed Finish, so the parent saves and finishes too and
     * the whole chain of levels closes.
     */
    public static final int RESULT_FINISH = RESULT_FIRST_USER;
    /**
     * Filled on the first onCreate and shared by every instance; partitionFilter reads it, so it
     * must be set before any directory is listed.
     */
    private static List<String> externalPartition = null;
    private static FileFilter partitionFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            // Accepts a directory that is a prefix of the first partition, so the path down to it
            // can be browsed, or one lying inside any partition. With /storage/emulated/0 and
            // /storage/sdcard1, listing /storage accepts emulated (a prefix of the first) and
            // sdcard1 (inside the second). Plain files are never accepted.
            boolean isInPartition = false;
            if (pathname.isDirectory()) {
                String path = pathname.getAbsolutePath();
                if (externalPartition.get(0).startsWith(path)) {
                    isInPartition = true;
                } else {
                    int i;
                    // accept only directories lying inside one of the partitions
                    for (i = 0; i < externalPartition.size(); i++) {
                        String part = externalPartition.get(i);
                        if (path.startsWith(part)) {
                            break;
                        }
                    }
                    if (i < externalPartition.size()) {
                        isInPartition = true;
                    }
                }
            }
            return isInPartition;
        }
    };
    /**
     * Root entries shown when baseDir is null, one per partition.
     */
    private static File[] dirs;
    private String baseDir = null;
    /**
     * Selected absolute paths from every level, not just this one.
     */
    private Set<String> resultFiles = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isCheckedAll = false;

        FileCheckListItem.OnItemCheckedChangedListener listener = new FileCheckListItem.OnItemCheckedChangedListener() {
            @Override
            public void onItemCheckedChanged(FileCheckListItem data,
                                                 CompoundButton buttonView, boolean isChecked) {
                // Unchecking drops the stored paths that isSubOf places under this directory, so
                // subdirectories chosen at deeper levels are deselected too. The directory's own
                // path is removed later by buildPath, and checking adds nothing here because
                // buildPath picks it up.
                if (!isChecked) {
                    Iterator<String> it = resultFiles.iterator();
                    while (it.hasNext()) {
                        String path = it.next();
                        if (FileUtils.isSubOf(path, data.file.getAbsolutePath())) {
                            it.remove();
                        }
                    }
                }
            }
        };

        if (externalPartition == null) {
            externalPartition = FileUtils.getExternalPartitions();
            dirs = new File[externalPartition.size()];
            for (int i = 0; i < externalPartition.size(); i++) {
                dirs[i] = new File(externalPartition.get(i));
            }
        }

        if (baseDir == null) {
            // Restored state takes precedence over the intent extras. onSaveInstanceState always
            // saves the "files" list, with a null "baseDir" at the partition-root level.
            if (savedInstanceState != null) {
                baseDir = savedInstanceState.getString("baseDir");
            }
            if (savedInstanceState != null) {
                ArrayList<String> files = savedInstanceState
                        .getStringArrayList("files");
                resultFiles = new HashSet<String>(files);
            } else {
                // A baseDir that is not an existing directory falls back to the partition-root
                // listing.
                baseDir = getIntent().getStringExtra("baseDir");
                if (baseDir != null
                        && !(new File(baseDir).isDirectory()))
                    baseDir = null;

                // checkAll is true when the parent's entry was checked; every subdirectory listed
                // here then starts checked.
                isCheckedAll = getIntent().getBooleanExtra("checkAll", false);
                ArrayList<String> files = getIntent().getStringArrayListExtra(
                        "files");
                if (files == null)
                    resultFiles = new HashSet<String>();
                else
                    resultFiles = new HashSet<String>(files);
            }
        }

        findViewById(R.id.file_selection_up).setEnabled(baseDir != null);
        if (baseDir != null) {
            File f = new File(baseDir);
            File[] files = f.listFiles(partitionFilter);
            if (files != null) {
                Arrays.sort(files, new FileUtils.Comparator());
                for (File item : files) {
                    // Symbolic links and plain files are skipped, so the list holds only real
                    // directories in FileUtils.Comparator order.
                    if (FileUtils.isSymlink(item))
                        continue;

                    if (item.isDirectory()) {
                        // An entry also starts checked when it lies under a stored selection. For
                        // example, with /sdcard/DCIM stored, listing /sdcard/DCIM shows Camera
                        // checked.
                        boolean isChecked = isCheckedAll;
                        if (!isChecked) {
                            for (String fileSelected : resultFiles) {
                                if (FileUtils.isSubOf(item.getAbsolutePath(),
                                        fileSelected)) {
                                    isChecked = true;
                                    break;
                                }
                            }
                        }

                        dataList.add(new FileCheckListItem(item, isChecked,
                                listener));
                    }
                }

                notifyDataSetChanged();
            }
        } else if (dirs != null) {
            // Root entries always start unchecked, whatever resultFiles holds.
            Arrays.sort(dirs, new FileUtils.Comparator());
            for (File item : dirs) {
                if (FileUtils.isSymlink(item))
                    continue;

                if (item.isDirectory()) {
                    dataList.add(new FileCheckListItem(item, false, listener));
                }
            }

            notifyDataSetChanged();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // buildPath folds the current checkboxes into the set first, so a restored instance shows
        // the same selection.
        ArrayList<String> files = buildPath();
        outState.putString("baseDir", baseDir);
        outState.putStringArrayList("files", files);
    }

    @Override
    public int getLayout() {
        return R.layout.layout_scanning_fileselection;
    }

    @Override
    public int getHeaderIconId() {
        return R.drawable.ic_folder;
    }

    @Override
    public String getHeaderTitle() {
        return getString(R.string.scn_file_selection);
    }

    @Override
    public String getHeaderSubtitle() {
        return getString(R.string.scn_select_files_and_folders);
    }

    @Override
    public String getInfo() {
        return String.format(getString(R.string.fmt_showing_count),
                dataList.size());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        FileCheckListItem data = dataList.get(position);

        if (data.file.isDirectory()) {
            // go to file system forward
            Intent intent = new Intent(this, FileSelectingActivity.class);
            intent.putExtra("baseDir", data.file.getAbsolutePath());
            // The child gets the current selection and, if this entry is checked, starts with all
            // its subdirectories checked.
            intent.putExtra("checkAll", data.isSelected);
            intent.putExtra("files", buildPath());
            startActivityForResult(intent, PICK_FILES);
        } else {
            ((CheckBox) view.findViewById(R.id.item_check_box)).toggle();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back keeps the selection by returning RESULT_OK like Up does; only Discard returns
            // RESULT_CANCELED.
            setResult(RESULT_OK, getResultIntent());
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_FILES) {
            if (resultCode == RESULT_CANCELED) {
                // A discarded child discards this level as well, so the cancel travels up through
                // every open level.
                onDiscardButtonClick(null);
            } else if (resultCode == RESULT_OK
                    || resultCode == RESULT_FINISH) {
                String baseDir = data.getStringExtra("baseDir");
                int numSelected = data.getIntExtra("numSelected", 0);
                int total = data.getIntExtra("total", 0);
                List<String> files = data.getStringArrayListExtra("files");
                // The child's set was built from this level's set, so it replaces ours whole.
                resultFiles = new HashSet<String>(files);

                if (total > 0) {
                    // The child's entry here is checked only when all of its listed subdirectories
                    // were. For example, 3 of 3 checks it, while 2 of 3 unchecks it: buildPath
                    // then drops its path, and the two checked subdirectories stay in resultFiles.
                    // An empty child (total 0) leaves the entry as it was.
                    boolean checkAll = numSelected >= total;
                    for (FileCheckListItem item : dataList) {
                        if (item.file.getAbsolutePath().equals(baseDir)) {
                            item.isSelected = checkAll;
                            notifyDataSetChanged();
                            break;
                        }
                    }
                }

                if (resultCode == RESULT_FINISH) {
                    // Finishing stores the config at this level and returns RESULT_FINISH to the
                    // next level up, repeating until the first level closes.
                    onFinishButtonClick(null);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onUpButtonClick(View v) {
        setResult(RESULT_OK, getResultIntent());
        finish();
    }

    public void onDiscardButtonClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onResetButtonClick(View v) {
        for (FileCheckListItem item : dataList) {
            item.isSelected = false;
        }

        // Clearing the set drops selections made at every level, not only the entries shown here.
        resultFiles.clear();

        notifyDataSetChanged();
    }

    public void onFinishButtonClick(View v) {
        // The result is set before finish so the parent receives RESULT_FINISH with this level's
        // counts and paths.
        setResult(RESULT_FINISH, getResultIntent());
        ArrayList<String> listFile = buildPath();
        // optimize removes nested paths before joining; for example /a, /a/b and /c are stored as
        // /a;/c.
        optimize(listFile);
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < listFile.size(); i++) {
            buffer.append(listFile.get(i));
            if (i < listFile.size() - 1) {
                buffer.append(";");
            }
        }
        // A failure to store the config is only printed, and the activity still finishes.
        try {
            ProtectionConfigs.changeConfig(FileSelectingActivity.this,
                    "ST_FILE_MONITOR_LIST",
                    buffer.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    private ArrayList<String> buildPath() {
        // Adds checked paths of this level and removes unchecked ones, leaving other levels' paths
        // untouched. The returned list follows the set's iteration order.
        for (FileCheckListItem item : dataList) {
            if (item.isSelected)
                resultFiles.add(item.file.getAbsolutePath());
            else
                resultFiles.remove(item.file.getAbsolutePath());
        }

        return new ArrayList<String>(resultFiles);
    }

    private Intent getResultIntent() {
        Intent data = new Intent();

        // numSelected and total describe only this level; the parent compares them to decide
        // whether its entry for baseDir counts as fully checked.
        int numSelected = 0;
        for (FileCheckListItem item : dataList) {
            if (item.isSelected)
                numSelected++;
        }

        ArrayList<String> files = buildPath();

        data.putExtra("baseDir", baseDir);
        data.putExtra("numSelected", numSelected);
        data.putExtra("total", dataList.size());
        data.putExtra("files", files);

        return data;
    }

    /**
     * Finds the first index where neighbouring partition paths differ, then backs up to the last
     * '/' before it. For /storage/emulated/0 and /storage/sdcard1 they first differ at index 9,
     * the cut falls at index 8, and the result is /storage. No partitions gives null, one
     * partition gives its own path, and a cut reaching index 0 gives /.
     */
    private String getRoot() {
        String lcs = null;
        if (externalPartition == null || externalPartition.size() < 1) {
            return lcs;
        }

        if (externalPartition.size() == 1) {
            lcs = externalPartition.get(0);
            return lcs;
        }

        // The outer loop ends only through a return, once some neighbouring pair differs at index
        // sub.
        for (int sub = 0;; sub++) {
            int i = 0;
            // check whether the sub-th characters of all partitions are equal
            for (i = 0; i < externalPartition.size() - 1; i++) {
                String fi = externalPartition.get(i);
                String fi1 = externalPartition.get(i + 1);
                if (fi.charAt(sub) != fi1.charAt(sub))
                    break;
            }

            if (i < externalPartition.size() - 1) {
                // first differing character found: cut back to the last separator
                String fi = externalPartition.get(0);
                while (sub > 0 && fi.charAt(sub) != '/')
                    sub--;

                if (sub == 0)
                    return "/";

                return new String(fi.toCharArray(), 0, sub);
            }
        }
    }

    public static void optimize(ArrayList<String> files) {
        // Sorting places each path after its ancestors, and each path is compared with the kept
        // entry just before it. i-- re-examines the element that slides into slot i after a
        // removal. For example, [/a/b, /c, /a] sorts to [/a, /a/b, /c], and /a/b is dropped.
        Collections.sort(files);

        for (int i = 1; i < files.size(); i++) {
            if (FileUtils.isSubOf(files.get(i), files.get(i - 1))) {
                files.remove(i);
                i--;
            }
        }
    }
}
