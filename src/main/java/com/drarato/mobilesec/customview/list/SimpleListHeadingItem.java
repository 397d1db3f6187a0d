/*
 * A heading row for a simple list that uses the heading layout and shows its title in upper case.
 * As a DetailedListItem, it keeps a null subtitle and description.
 */
package com.drarato.mobilesec.customview.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.drarato.mobilesec.R;

/**
 * Heading item of a simple list, showing its title in upper case
 * 
 */
public class SimpleListHeadingItem extends DetailedListItem {

    public SimpleListHeadingItem(String title) {
        super(0, title);
    }

    public int getLayout() {
        return R.layout.item_simple_withheading;
    }

    public boolean isHeading() {
        return true;
    }

    @SuppressLint("DefaultLocale")
    public void update(Context context, View row) {
        // Only the title is bound. It must be non-null and is upper-cased in the default locale.
        TextView titleView = (TextView) row.findViewById(R.id.item_title);
        titleView.setText(title.toUpperCase());
    }
}
