/*
 * A list row with icon, title, subtitle and checkbox. Its isChecked field follows the box both
 * ways: update copies the field into the box, and a listener copies user changes back into the
 * field.
 */
package com.drarato.mobilesec.customview.list;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.drarato.mobilesec.R;

/**
 * Define items used in detail list to show on each line (include title, icon, subtitle and a check box)
 * 
 */
public class DetailedCheckListItem extends SimpleListItem implements ListItem {
    public String subtitle;
    public boolean isChecked;
    /**
     * The box from the last bound row; a list may reuse rows, so this can change on each update.
     */
    private CheckBox itemCheckBox = null;

    /**
     * Every other constructor ends here; the defaults are icon 0, a null subtitle and an unchecked
     * box.
     */
    public DetailedCheckListItem(int icon, String title, String subtitle, boolean isChecked) {
        super(icon, title);
        this.subtitle = subtitle;
        this.isChecked = isChecked;
    }

    public DetailedCheckListItem() {
        this(0, null, null, false);
    }

    public DetailedCheckListItem(String title) {
        this(0, title, null, false);
    }

    public DetailedCheckListItem(String title, String description) {
        this(0, title, description, false);
    }
    
    public DetailedCheckListItem(String title, String description, boolean isChecked) {
        this(0, title, description, isChecked);
    }

    public DetailedCheckListItem(int icon, String title) {
        this(icon, title, null, false);
    }

    public DetailedCheckListItem(int icon, String title, String subtitle) {
        this(icon, title, subtitle, false);
    }

    @Override
    public String toString() {
        return title;
    }

    public int getLayout() {
        return R.layout.item_detailwithcheckbox;
    }

    public boolean isHeading() {
        return false;
    }

    public void update(Context context, View row) {
        super.update(context, row);

        TextView subTitle = (TextView) row.findViewById(R.id.item_subtitle);
        subTitle.setText(this.subtitle);
        
        itemCheckBox = (CheckBox) row.findViewById(R.id.item_check_box);
        // The old listener is removed before the box of a reused row changes. Otherwise setChecked
        // would fire it and write this item's state into the item that row showed before.
        if (itemCheckBox.isChecked() != this.isChecked) {
            itemCheckBox.setOnCheckedChangeListener(null);
            itemCheckBox.setChecked(this.isChecked);
        }
        // Set on every update so the box writes to this item, replacing any listener left by a
        // previous item.
        itemCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DetailedCheckListItem.this.isChecked = isChecked;
            }
        });
    }
}
