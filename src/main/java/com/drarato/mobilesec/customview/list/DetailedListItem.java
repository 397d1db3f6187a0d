/*
 * A list row that binds its icon and title through SimpleListItem, then its subtitle and
 * description, using the detail layout.
 */
package com.drarato.mobilesec.customview.list;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.drarato.mobilesec.R;

/**
 * Define items used in detail list to show on each line (include title, icon, subtitle and description)
 * 
 */
public class DetailedListItem extends SimpleListItem {
    public String subtitle;
    public String description;

    public DetailedListItem() {
        this(0, null, null, null);
    }

    public DetailedListItem(String title) {
        this(0, title, null, null);
    }

    /**
     * The second argument is stored as subtitle. In the three-string form, the third argument is
     * stored as description.
     */
    public DetailedListItem(String title, String description) {
        this(0, title, description, null);
    }

    public DetailedListItem(String title, String description, String longDescription) {
        this(0, title, description, longDescription);
    }

    public DetailedListItem(int icon, String title) {
        this(icon, title, null, null);
    }

    public DetailedListItem(int icon, String title, String subtitle) {
        this(icon, title, subtitle, null);
    }

    /**
     * Every constructor ends here. Icon 0 lets SimpleListItem fall back to getDefaultIcon.
     */
    public DetailedListItem(int icon, String title, String subtitle, String description) {
        super(icon, title);
        this.subtitle = subtitle;
        this.description = description;
    }

    public int getLayout() {
        return R.layout.item_detail;
    }

    public boolean isHeading() {
        return false;
    }

    public void update(Context context, View row) {
        super.update(context, row);

        TextView subTitle = (TextView) row.findViewById(R.id.item_subtitle);
        // A null subtitle or description leaves its view empty, which clears text left from
        // another item when a row is reused.
        subTitle.setText(this.subtitle);

        TextView description = (TextView) row.findViewById(R.id.item_description);
        description.setText(this.description);
    }
}
