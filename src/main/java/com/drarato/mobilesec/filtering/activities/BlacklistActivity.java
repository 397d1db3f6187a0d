package com.drarato.mobilesec.filtering.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.list.InfoHeaderedListActivity;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.filtering.model.BlacklistItem;
import com.drarato.mobilesec.utils.StringUtils;

/**
 * The blocked numbers: added from the options menu, removed by a long press.
 */
public class BlacklistActivity extends InfoHeaderedListActivity<BlacklistItem> {
    private final static int CTX_MI_REMOVE = 0;

    @Override
    public int getHeaderIconId() {
        return R.drawable.ic_sms_blacklist;
    }

    @Override
    public String getHeaderTitle() {
        return getString(R.string.ftr_blacklist);
    }

    @Override
    public String getHeaderSubtitle() {
        return getString(R.string.ftr_filter_sms_by_phone_number);
    }

    @Override
    public String getInfo() {
        return String.format(getString(R.string.fmt_showing_count), dataList.size());
    }

    @Override
    protected void initData() {
        super.initData();
        dataList.addAll(DatabaseUtils.getFullList(this, BlacklistItem.class, null, null));
        notifyDataSetChanged();
    }

    @Override
    protected void initListener() {
        super.initListener();
        registerForContextMenu(findViewById(getListViewId()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.blacklist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.blacklist_menu_add) {
            onAddClick();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        menu.setHeaderTitle(dataList.get(info.position).address);
        menu.add(Menu.NONE, CTX_MI_REMOVE, 0, R.string.gnr_remove);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == CTX_MI_REMOVE) {
            int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
            DatabaseUtils.delete(this, dataList.get(position));
            removeItem(position);
            return true;
        }
        return false;
    }

    /**
     * A number that is already listed is not added again.
     */
    private void onAddClick() {
        final EditText numberEdit = new EditText(this);
        numberEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        new AlertDialog.Builder(this)
                .setTitle(R.string.ftr_add_new_phone_number)
                .setMessage(R.string.ftr_enter_new_phone_number_to_add)
                .setView(numberEdit)
                .setPositiveButton(R.string.gnr_add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String number = numberEdit.getText().toString().trim();
                        if (!StringUtils.isValidPhoneNumber(number)) {
                            Toast.makeText(BlacklistActivity.this, R.string.please_enter_valid_phone,
                                    Toast.LENGTH_LONG).show();
                        } else if (!BlacklistItem.isInBlacklist(BlacklistActivity.this, number)) {
                            BlacklistItem item = new BlacklistItem(number, null);
                            if (DatabaseUtils.insert(BlacklistActivity.this, item) != -1) {
                                addItem(item);
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.gnr_cancel, null)
                .show();
    }
}
