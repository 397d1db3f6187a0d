/*
 * A list row model that pairs a File with a checked flag for the file-picker list. update binds
 * the icon, the name and the checkbox to a row view. When the user toggles that checkbox, the new
 * state is written back to isSelected and then passed to the optional
 * OnItemCheckedChangedListener, so the owning activity can track selections across rows.
 */
package com.drarato.mobilesec.scanning.activities;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.list.ListItem;
import com.drarato.mobilesec.utils.StringUtils;

import java.io.File;

public class FileCheckListItem implements ListItem {
    /**
     * May be null; the checkbox callback tests it before calling, so a null listener only skips
     * the notification.
     */
    public OnItemCheckedChangedListener listener = null;
    public File file = null;
    public boolean isSelected = false;
    /**
     * Points at the checkbox of whichever row view update bound most recently, and is replaced on
     * every update call.
     */
    private CheckBox itemCheckBox = null;

    public FileCheckListItem(File file, boolean isSelected,
            OnItemCheckedChangedListener listener) {
        this.file = file;
        this.isSelected = isSelected;
        this.listener = listener;
    }

    public FileCheckListItem(String path, boolean isSelected,
            OnItemCheckedChangedListener listener) {
        file = new File(path);
        this.isSelected = isSelected;
        this.listener = listener;
    }

    @Override
    public String toString() {
        // Also used as the label in the log message written when the icon lookup fails.
        return StringUtils.getShort(file.getName(), 20);
    }

    @Override
    public int getLayout() {
        return R.layout.item_filewithcheckbox;
    }

    @Override
    public boolean isHeading() {
        return false;
    }

    public int getDefaultIcon() {
        // File.isDirectory is false for a path that no longer exists, so such an entry gets the
        // file icon.
        return file.isDirectory() ? R.drawable.ic_folder_small
                : R.drawable.ic_file_small;
    }

    @Override
    public void update(Context context, View row) {
        // A missing icon resource is only logged, so the title and checkbox below are still bound.
        try {
            ((ImageView) row.findViewById(R.id.item_icon))
                    .setImageDrawable(context.getResources().getDrawable(
                            getDefaultIcon()));
        } catch (Resources.NotFoundException e) {
            Log.d("CMC.MS",
                    "Icon not found for the menu item " + toString(), e);
        }
        ((TextView) row.findViewById(R.id.item_title)).setText(file.getName());

        itemCheckBox = (CheckBox) row.findViewById(R.id.item_check_box);
        // The row's checkbox may still carry the callback that an earlier update attached for
        // another item, so it is detached first; otherwise this programmatic setChecked would
        // overwrite that other item's isSelected and notify its listener.
        if (itemCheckBox.isChecked() != isSelected) {
            itemCheckBox.setOnCheckedChangeListener(null);
            itemCheckBox.setChecked(isSelected);
        }
        // Attached after syncing, so only later changes, such as user taps or toggle() from the
        // activity, reach the item and the listener.
        itemCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        // Stored on the item so the state survives when the row view is bound
                        // again by a later update.
                        isSelected = isChecked;
                        if (listener != null)
                            listener.onItemCheckedChanged(FileCheckListItem.this, buttonView, isChecked);
                    }
                });
    }

    /**
     * Receives the item, the checkbox and the new state whenever the user changes a row's
     * checkbox.
     */
    public static interface OnItemCheckedChangedListener {
        public void onItemCheckedChanged(FileCheckListItem fci,
                CompoundButton buttonView, boolean isChecked);
    }
}
