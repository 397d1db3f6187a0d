/*
 * A list screen with a header of icon, title and subtitle supplied by the subclass. ListActivity's
 * onCreate lays out the screen first, and then the header views are filled.
 */
package com.drarato.mobilesec.customview.list;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarato.mobilesec.R;

/**
 * The template for activities which contain a list with title and optional icon
 * 
 * @param <T>
 *            The item type
 */
public abstract class HeaderedListActivity<T extends ListItem> extends ListActivity<T> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first: it sets the content view from getLayout, so the header views exist. It
        // also runs initData before the header is filled.
        super.onCreate(savedInstanceState);
        ((ImageView) findViewById(R.id.headered_list_icon)).setImageResource(getHeaderIconId());
        ((TextView) findViewById(R.id.headered_list_title)).setText(getHeaderTitle());
        ((TextView) findViewById(R.id.headered_list_subtitle)).setText(getHeaderSubtitle());
    }

    public abstract int getHeaderIconId();

    public abstract String getHeaderTitle();

    public abstract String getHeaderSubtitle();

    @Override
    public int getLayout() {
        // A subclass that changes the layout must keep the three header ids and the list id.
        return R.layout.layout_listwithheading;
    }

    @Override
    public int getListViewId() {
        return R.id.headered_list_main_list;
    }

}
