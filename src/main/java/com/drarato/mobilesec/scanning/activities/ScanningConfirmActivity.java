/*
 * Shows the paths about to be scanned, lets the user drop entries through a long-press context
 * menu behind a confirmation dialog, and then starts ScanningService with the remaining list and
 * the scan type. Its settings come from the intent on first launch and from the saved bundle after
 * recreation. They are assigned before super.onCreate runs, so they are set before any setup in
 * the base class. items and dataList hold the same paths in the same order, and that order lets
 * both be edited by position.
 */
package com.drarato.mobilesec.scanning.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.drarato.mobilesec.CMCNotification;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.dialog.utils.DialogUtils;
import com.drarato.mobilesec.customview.list.InfoHeaderedListActivity;
import com.drarato.mobilesec.customview.list.SimpleListItem;
import com.drarato.mobilesec.scanning.services.ScanningService;
import com.drarato.mobilesec.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;

public class ScanningConfirmActivity extends
        InfoHeaderedListActivity<SimpleListItem> {
    /**
     * The group and item ids are both 0; onContextItemSelected checks the group first and then the
     * item.
     */
    private final static int CTX_MG_LIST = 0;
    private final static int CTX_MI_REMOVE = 0;

    private boolean singleInstance = false;
    private int icon = 0;
    private int scanType = 0;
    private String title = null;
    private String subtitle = null;
    /**
     * The paths to scan, index-aligned with dataList; this list, not dataList, is what gets sent
     * to the service.
     */
    private ArrayList<String> items = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A saved bundle takes precedence over the intent, so entries the user removed stay
        // removed after recreation.
        if (savedInstanceState != null) {
            singleInstance = savedInstanceState.getBoolean("singleInstance");
            icon = savedInstanceState.getInt("icon");
            scanType = savedInstanceState.getInt("scanType");
            title = savedInstanceState.getString("title");
            subtitle = savedInstanceState.getString("subtitle");
            items = savedInstanceState.getStringArrayList("items");
        } else {
            singleInstance = getIntent().getBooleanExtra("singleInstance",
                    false);
            // Without extras the icon falls back to ic_scanning and scanType to REALTIME_SCAN.
            icon = getIntent().getIntExtra("icon", R.drawable.ic_scanning);
            title = getIntent().getStringExtra("title");
            subtitle = getIntent().getStringExtra("subtitle");
            items = getIntent().getStringArrayListExtra("items");
            scanType = getIntent().getIntExtra("scanType", CMCNotification.REALTIME_SCAN);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("singleInstance", singleInstance);
        outState.putInt("icon", icon);
        outState.putInt("scanType", scanType);
        outState.putString("title", title);
        outState.putString("subtitle", subtitle);
        outState.putStringArrayList("items", items);
    }

    @Override
    public int getLayout() {
        return R.layout.layout_scanning_confirm;
    }

    @Override
    public int getHeaderIconId() {
        return R.drawable.ic_scanning_confirm;
    }

    @Override
    public String getHeaderTitle() {
        return getString(R.string.scn_scanning_confirm);
    }

    @Override
    public String getHeaderSubtitle() {
        return getString(R.string.scn_confirm_before_starting);
    }

    @Override
    protected void initData() {
        super.initData();
        // Each path becomes a row with a folder or file icon; a path that no longer exists reads
        // as not a directory and gets the file icon.
        for (String item : items) {
            File f = new File(item);
            dataList.add(new SimpleListItem(f.isDirectory() ? R.drawable.ic_folder_small
                    : R.drawable.ic_file_small, item));
        }
        notifyDataSetChanged();
    }

    @Override
    protected void initListener() {
        super.initListener();

        // Long-pressing a row opens the context menu built in onCreateContextMenu.
        registerForContextMenu(findViewById(getListViewId()));
    }

    @Override
    public String getInfo() {
        return String.format(getString(R.string.fmt_showing_count),
                dataList.size());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // Only the list view gets the menu; its header is the row text shortened to 20 characters.
        if (v.getId() == getListViewId()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            menu.setHeaderTitle(StringUtils
                    .getShort(dataList.get(info.position).toString(), 20));
            menu.add(CTX_MG_LIST, CTX_MI_REMOVE, 0, R.string.gnr_remove);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menus from other groups fall through and return false.
        if (item.getGroupId() == CTX_MG_LIST) {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            switch (item.getItemId()) {
            case CTX_MI_REMOVE:
                onItemRemoveClick(info.position);
                return true;
            default:
                break;
            }
        }

        return false;
    }

    /**
     * The tapped position is captured when the dialog opens; nothing is removed unless the user
     * accepts. The same index is removed from dataList and items so the two lists stay aligned.
     */
    public void onItemRemoveClick(final int position) {
        DialogInterface.OnClickListener onAccept = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dataList.remove(position);
                items.remove(position);
                notifyDataSetChanged();
            }
        };

        // The dialog title is taken from the row text at click time and shortened to 20
        // characters.
        final String title = StringUtils.getShort(dataList.get(position)
                .toString(), 20);

        DialogUtils.showConfirmDialog(this, title,
                R.string.scn_confirm_removing_scanning_item, R.string.gnr_yes,
                R.string.gnr_no, onAccept);
    }

    public void onStartButtonClick(View v) {
        Intent intent = new Intent(this, ScanningService.class);
        // Only the entries still in items are passed, under "SCANNING_FILE_LIST_EXTRA", together
        // with the scan type.
        intent.putStringArrayListExtra("SCANNING_FILE_LIST_EXTRA", items);
        intent.putExtra("SCANNING_TYPE",scanType);
        startService(intent);
        // The toast is shown and the activity finishes right after startService, without waiting
        // for the scan.
        Toast toast = Toast.makeText(getApplicationContext(),
                getString(R.string.firstpage_scanfile_start),
                Toast.LENGTH_LONG);
        toast.show();
        finish();
    }
}
