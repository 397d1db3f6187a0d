package com.drarato.mobilesec.customview.list;

import android.content.Context;
import android.view.View;

/**
 * The template for list items
 * 
 * 
 */
public interface ListItem {
    /**
     * Return list view layout
     * 
     * @return layout id of this item
     */
    public int getLayout();

    /**
     * Logic to display item
     * 
     * @param context
     *            the context
     * @param row
     *            the row view object which contain item view
     */
    public void update(Context context, View row);

    /**
     * Check if the item is heading
     * 
     * @return is heading or not
     */
    public boolean isHeading();
}
