/*
 * A heading row in a detailed checkbox list: isHeading reports true, it uses the heading layout,
 * and it shows only its title in upper case.
 */
package com.drarato.mobilesec.customview.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.drarato.mobilesec.R;

/**
 * Heading item of a detailed check list, showing its title in upper case
 * 
 */
public class DetailedCheckListHeadingItem extends DetailedCheckListItem {
    public DetailedCheckListHeadingItem(String title) {
        super(0, title, null, false);
    }

    public int getLayout() {
        return R.layout.item_simple_withheading;
    }

    public boolean isHeading() {
        return true;
    }

    @SuppressLint("DefaultLocale")
    public void update(Context context, View row) {
        TextView subTitle = (TextView) row.findViewById(R.id.item_title);
        // Does not call super, so no icon, subtitle or checkbox is bound. title must be non-null,
        // and toUpperCase uses the default locale.
        subTitle.setText(this.title.toUpperCase());
    }
}
