/*
 * A base for list screens. onCreate sets the subclass layout, backs a ListArrayAdapter with an
 * empty ArrayList and attaches it to the ListView that getListViewId names. It then calls initData
 * and initListener, in that order. Items change through addItem, removeItem and clearItem, each of
 * which notifies the adapter.
 */
package com.drarato.mobilesec.customview.list;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.drarato.mobilesec.language.I18nActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The template for activities which contain a list
 * 
 * @param <T>
 *            The item type
 */
public abstract class ListActivity<T extends ListItem>
        extends I18nActivity
        implements AdapterView.OnItemClickListener {

    protected ListArrayAdapter<T> dataAdapter;
    protected List<T> dataList;
    protected ListView dataListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());

        this.dataList = new ArrayList<T>();

        this.dataAdapter = new ListArrayAdapter<T>(this, 0, this.dataList);
        this.dataListView = (ListView) findViewById(getListViewId());
        this.dataListView.setAdapter(dataAdapter);

        // Runs after the adapter is attached, so items added here are shown.
        initData();

        initListener();
    }

    protected void initData() {
    }

    public T addItem(T item) {
        this.dataList.add(item);
        this.dataAdapter.notifyDataSetChanged();
        return item;
    }

    /**
     * An out-of-range position throws from List.get before anything is removed.
     */
    public T removeItem(int position) {
        T item = this.dataList.get(position);
        this.dataList.remove(position);
        this.dataAdapter.notifyDataSetChanged();
        return item;
    }

    public void clearItem() {
        this.dataList.clear();
        this.dataAdapter.notifyDataSetChanged();
    }

    protected void initListener() {
        this.dataListView.setOnItemClickListener(this);
    }

    /**
     * Does nothing by default; subclasses override it to react to taps.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    }

    public abstract int getLayout();

    public abstract int getListViewId();
}
