/*
 * A directory browser in which the user checks files and folders, one directory level per activity
 * instance, with deeper levels opened through startActivityForResult. All chosen absolute paths
 * are kept in resultFiles, a set shared across levels: each level gets it through the "files"
 * extra and hands it back in its result intent. Before every handoff or save, buildPath folds the
 * current level's checkboxes into that set. Each level also returns baseDir, numSelected and
 * total, so the parent can set its row for that folder to checked exactly when every child was
 * checked.
 */
package com.drarato.mobilesec.scanning.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.list.InfoHeaderedListActivity;
import com.drarato.mobilesec.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FileSelectionActivity extends
        InfoHeaderedListActivity<FileCheckListItem> {

    /**
     * Request code used when opening a child level; RESULT_FINISH tells the parent to finish as
     * well, so a finish taps its way up through every open level.
     */
    public static final int PICK_FILES = 3010;
    public static final int RESULT_FINISH = RESULT_FIRST_USER;

    /**
     * Directory listed by this instance; "/" disables the up button.
     */
    private String baseDir = null;
    /**
     * Absolute paths selected so far across all levels, not only the entries shown here.
     */
    private Set<String> resultFiles = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isCheckedAll = false;
        if (baseDir == null) {
            // A saved bundle takes precedence over the intent; onSaveInstanceState always writes
            // "files" alongside "baseDir".
            if (savedInstanceState != null) {
                baseDir = savedInstanceState.getString("baseDir");
            }
            if (baseDir != null) {
                ArrayList<String> files = savedInstanceState
                        .getStringArrayList("files");
                resultFiles = new HashSet<String>(files);
            } else {
                baseDir = getIntent().getStringExtra("baseDir");
                // A missing extra, or a path that is not a directory, falls back to the filesystem
                // root.
                if (baseDir == null || !new File(baseDir).isDirectory()) {
                    baseDir = "/";
                }

                // The parent passes checkAll when its row for this folder was checked, so every
                // entry here starts checked.
                isCheckedAll = getIntent().getBooleanExtra("checkAll", false);
                ArrayList<String> files = getIntent().getStringArrayListExtra(
                        "files");
                if (files == null) {
                    resultFiles = new HashSet<String>();
                } else {
                    resultFiles = new HashSet<String>(files);
                }
            }
        }

        if (baseDir.equals("/")) {
            findViewById(R.id.file_selection_up).setEnabled(false);
        }

        FileCheckListItem.OnItemCheckedChangedListener listener = new FileCheckListItem.OnItemCheckedChangedListener() {

            @Override
            public void onItemCheckedChanged(FileCheckListItem fci,
                    CompoundButton buttonView, boolean isChecked) {
                // Checking adds nothing here; buildPath records it later. Unchecking drops each
                // stored path p under this item's path, and each stored folder above it, whose
                // other checked children each level has stored itself.
                if (!isChecked) {
                    Iterator<String> it = resultFiles.iterator();
                    while (it.hasNext()) {
                        String p = it.next();
                        if (FileUtils.isSubOf(p, fci.file.getAbsolutePath())
                                || FileUtils.isSubOf(fci.file.getAbsolutePath(), p)) {
                            it.remove();
                        }
                    }
                }
            }
        };

        File dir = new File(baseDir);
        File[] subFiles = dir.listFiles();
        // listFiles returns null when the directory cannot be read, leaving the list empty and
        // skipping the refresh.
        if (subFiles != null) {
            Arrays.sort(subFiles, new FileUtils.Comparator());
            for (File file : subFiles) {
                // Symbolic links, as judged by FileUtils.isSymlink, are neither listed nor
                // selectable.
                if (!FileUtils.isSymlink(file)) {
                    boolean isChecked = isCheckedAll;
                    // Otherwise an entry starts checked when it lies under a stored path; for
                    // example, a stored "/sdcard/DCIM" makes "/sdcard/DCIM/a.jpg" start checked.
                    if (!isChecked) {
                        for (String item : resultFiles) {
                            if (FileUtils.isSubOf(file.getAbsolutePath(), item)) {
                                isChecked = true;
                                break;
                            }
                        }
                    }
                    dataList.add(new FileCheckListItem(file, isChecked, listener));
                }
            }
            notifyDataSetChanged();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // buildPath runs first so the checks on this level are included in the saved set.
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
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        FileCheckListItem item = dataList.get(position);
        // A folder row opens a child level instead of toggling, passing its own checked state as
        // checkAll and the current set.
        if (item.file.isDirectory()) {
            Intent intent = new Intent(this, FileSelectionActivity.class);
            intent.putExtra("baseDir", item.file.getAbsolutePath());
            intent.putExtra("checkAll", item.isSelected);
            intent.putExtra("files", buildPath());
            startActivityForResult(intent, PICK_FILES);
        } else {
            CheckBox checkbox = (CheckBox) v.findViewById(R.id.item_check_box);
            // toggle() fires the item's checkbox callback, which updates isSelected and runs the
            // uncheck cleanup.
            checkbox.toggle();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like the up button: it returns the selection with RESULT_OK instead of
        // discarding it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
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
                // A discarded child discards this level too, so the cancel travels up to the
                // original caller.
                onDiscardButtonClick(null);
            } else if (resultCode == RESULT_OK || resultCode == RESULT_FINISH) {
                String baseDir = data.getStringExtra("baseDir");
                int numSelected = data.getIntExtra("numSelected", 0);
                int total = data.getIntExtra("total", 0);
                List<String> files = data.getStringArrayListExtra("files");
                // The child's set replaces the local one because it was built from this set plus
                // the child's edits.
                resultFiles = new HashSet<String>(files);

                // An empty folder (total 0) leaves its row unchanged; otherwise, for example, 3 of
                // 4 checked children sets isBaseDirSelected to false and 4 of 4 sets it to true.
                if (total > 0) {
                    boolean isBaseDirSelected = numSelected >= total;
                    for (FileCheckListItem item : dataList) {
                        // The child's baseDir is matched against each row's absolute path to find
                        // the row for that folder.
                        if (item.file.getAbsolutePath().equals(baseDir)) {
                            item.isSelected = isBaseDirSelected;
                            notifyDataSetChanged();
                            break;
                        }
                    }
                }

                if (resultCode == RESULT_FINISH) {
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
        // Clears the rows here and also every stored path, including those chosen on other levels.
        for (FileCheckListItem item : dataList) {
            item.isSelected = false;
        }
        resultFiles.clear();
        notifyDataSetChanged();
    }

    public void onFinishButtonClick(View v) {
        setResult(RESULT_FINISH, getResultIntent());
        finish();
    }

    /**
     * Only paths of rows on this level are added or removed; entries from other levels stay as
     * they are. The returned list is a fresh copy of the set.
     */
    private ArrayList<String> buildPath() {
        for (FileCheckListItem item : dataList) {
            if (item.isSelected) {
                resultFiles.add(item.file.getAbsolutePath());
            } else {
                resultFiles.remove(item.file.getAbsolutePath());
            }
        }

        return new ArrayList<String>(resultFiles);
    }

    private Intent getResultIntent() {
        Intent data = new Intent();
        int numSelected = 0;
        // Counts checked rows so the parent can compare them with total.
        for (FileCheckListItem item : dataList) {
            if (item.isSelected) {
                numSelected++;
            }
        }

        ArrayList<String> files = buildPath();
        data.putExtra("baseDir", baseDir);
        data.putExtra("numSelected", numSelected);
        data.putExtra("total", dataList.size());
        data.putExtra("files", files);

        return data;
    }

    /**
     * Sorts the list and then compares each path only with its predecessor. Tracing ["/a", "/a/b",
     * "/a/c"]: at i=1 "/a/b" lies under "/a" and is removed; i-- revisits index 1, where "/a/c"
     * now sits, and removes it too, leaving ["/a"].
     */
    public static void optimize(ArrayList<String> files) {
        // sort the list for convenience
        Collections.sort(files);

        // remove files whose parent exists
        for (int i = 1; i < files.size(); i++) {
            if (FileUtils.isSubOf(files.get(i), files.get(i - 1))) {
                files.remove(i);
                i--;
            }
        }
    }
}
