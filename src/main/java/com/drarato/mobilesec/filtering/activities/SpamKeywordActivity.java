package com.drarato.mobilesec.filtering.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.list.InfoHeaderedListActivity;
import com.drarato.mobilesec.engine.CMCEngine;
import com.drarato.mobilesec.filtering.model.SpamKeywordItem;

/**
 * The user's spam keywords, kept by the engine: added from the options menu, removed by a long
 * press. Every change is dumped to the keyword database and drops SpamKeywordItem's cache.
 */
public class SpamKeywordActivity extends InfoHeaderedListActivity<SpamKeywordItem> {
    private final static int CTX_MI_REMOVE = 0;

    private CMCEngine engine;

    @Override
    public int getHeaderIconId() {
        return R.drawable.ic_sms_spam_keyword;
    }

    @Override
    public String getHeaderTitle() {
        return getString(R.string.ftr_spam_keywords);
    }

    @Override
    public String getHeaderSubtitle() {
        return getString(R.string.ftr_filter_sms_by_keyword);
    }

    @Override
    public String getInfo() {
        return String.format(getString(R.string.fmt_showing_count), dataList.size());
    }

    @Override
    protected void initData() {
        super.initData();
        engine = new CMCEngine(this);
        dataList.addAll(engine.getSpamKeywordList());
        notifyDataSetChanged();
    }

    @Override
    protected void initListener() {
        super.initListener();
        registerForContextMenu(findViewById(getListViewId()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.spam_keywords, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.spam_keyword_menu_add) {
            onAddClick();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        menu.setHeaderTitle(dataList.get(info.position).keyword);
        menu.add(Menu.NONE, CTX_MI_REMOVE, 0, R.string.gnr_remove);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == CTX_MI_REMOVE) {
            int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
            engine.remSpamKeyword(dataList.get(position).keyword);
            engine.dumpSpamKeywordDb();
            SpamKeywordItem.invalidateListCache();
            removeItem(position);
            return true;
        }
        return false;
    }

    /**
     * addSpamKeyword answers 0 when the keyword is added and -1 when it is already listed.
     */
    private void onAddClick() {
        final EditText keywordEdit = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.ftr_add_new_spam_keyword)
                .setMessage(R.string.ftr_enter_new_spam_keyword)
                .setView(keywordEdit)
                .setPositiveButton(R.string.gnr_add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String keyword = keywordEdit.getText().toString().trim();
                        if (keyword.length() == 0) {
                            return;
                        }
                        int result = engine.addSpamKeyword(keyword);
                        if (result == -1) {
                            Toast.makeText(SpamKeywordActivity.this, R.string.ftr_keyword_exists,
                                    Toast.LENGTH_LONG).show();
                        } else if (result == 0) {
                            engine.dumpSpamKeywordDb();
                            SpamKeywordItem.invalidateListCache();
                            addItem(new SpamKeywordItem(keyword));
                        }
                    }
                })
                .setNegativeButton(R.string.gnr_cancel, null)
                .show();
    }
}
