package com.drarato.mobilesec.customview.list;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarato.mobilesec.R;

/**
 * Define items used in simple list to show on each line (include title and icon)
 * 
 */
public class SimpleListItem implements ListItem {
    public int icon;
    public String title;

    public SimpleListItem() {
        this(0, null);
    }

    public SimpleListItem(String title) {
        this(0, title);
    }

    public SimpleListItem(int icon, String title) {
        // 0 means no icon was given. Because this runs in the constructor, an override of
        // getDefaultIcon() cannot rely on subclass fields.
        this.icon = icon != 0 ? icon : getDefaultIcon();
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }

    public int getLayout() {
        return R.layout.item_simple;
    }

    public boolean isHeading() {
        return false;
    }

    public int getDefaultIcon() {
        return 0;
    }

    public void update(Context context, View row) {
        // An unknown id, 0 included, throws NotFoundException. It is logged, and the icon view is
        // cleared so a recycled row does not keep another item's icon.
        try {
            ((ImageView) row.findViewById(R.id.item_icon)).setImageDrawable(context.getResources().getDrawable(icon));
        }
        catch (Resources.NotFoundException e) {
            Log.d("CMC.MS", "Icon not found for the menu item " + this.toString(), e);
            ((ImageView) row.findViewById(R.id.item_icon)).setImageDrawable(null);
        }

        ((TextView) row.findViewById(R.id.item_title)).setText(title);
    }
}
