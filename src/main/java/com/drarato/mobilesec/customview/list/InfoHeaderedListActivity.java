package com.drarato.mobilesec.customview.list;

import android.os.Bundle;
import android.widget.TextView;

import com.drarato.mobilesec.R;

/**
 * A headered list with an info line whose text comes from getInfo. The text is refreshed on every
 * add, remove or clear made through this class.
 */
public abstract class InfoHeaderedListActivity<T extends ListItem> extends HeaderedListActivity<T> {

    protected TextView infoTextView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getLayout() {
        return R.layout.layout_infolistwithheading;
    }

    @Override
    protected void initData() {
        if (infoTextView == null) {
            infoTextView = (TextView) findViewById(R.id.headered_list_info);
        }

        this.infoTextView.setText(getInfo());
    }

    @Override
    public T addItem(T item) {
        this.dataList.add(item);
        notifyDataSetChanged();
        return item;
    }

    @Override
    public T removeItem(int position) {
        T item = this.dataList.get(position);
        this.dataList.remove(position);
        notifyDataSetChanged();
        return item;
    }

    @Override
    public void clearItem() {
        this.dataList.clear();
        notifyDataSetChanged();
    }

    /**
     * Shared by add, remove and clear so the list and the info text change together; getInfo is
     * called after the data has changed.
     */
    protected void notifyDataSetChanged() {
        this.dataAdapter.notifyDataSetChanged();
        this.infoTextView.setText(getInfo());
    }

    public abstract String getInfo();

}
