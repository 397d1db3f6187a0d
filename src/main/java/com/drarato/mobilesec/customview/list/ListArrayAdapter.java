package com.drarato.mobilesec.customview.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Adapter for list items: each row is inflated from the item's own layout and filled by the item
 *
 * @param <T>
 *            The item type
 */
public class ListArrayAdapter<T extends ListItem> extends ArrayAdapter<T> {

    public ListArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T item = getItem(position);
        View row = convertView;
        // A recycled row is reused only when it was inflated from the same layout.
        if (row == null || !Integer.valueOf(item.getLayout()).equals(row.getTag())) {
            row = LayoutInflater.from(getContext()).inflate(item.getLayout(), parent, false);
            row.setTag(item.getLayout());
        }
        item.update(getContext(), row);
        return row;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Heading items are not clickable.
     */
    @Override
    public boolean isEnabled(int position) {
        return !getItem(position).isHeading();
    }
}
