/*
 * Shows a history screen as swipeable tabs: a ViewPager fed by HistoryAdapter, with a
 * TabPageIndicator showing the titles. The tab count and titles come from a string resource array,
 * while each tab index constant selects one of five fragments. The caller can choose the opening
 * tab through an intent extra, and Back always starts the dashboard instead of returning to the
 * previous screen.
 */
package com.drarato.mobilesec.history.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.drarato.mobilesec.CMCDashboard;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.history.fragments.DetectedFragment;
import com.drarato.mobilesec.history.fragments.JailFragment;
import com.drarato.mobilesec.history.fragments.MessagesFragment;
import com.drarato.mobilesec.history.fragments.ProtectionFragment;
import com.drarato.mobilesec.history.fragments.StatisticsFragment;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

public class HistoryActivity extends FragmentActivity {
    public static final int SMS_TAB = 0;
    public static final int STATISTIC_TAB = 1;
    public static final int REALTIME_TAB = 2;
    public static final int DETECTED_TAB = 3;
    public static final int QUARANTINE_TAB = 4;
    /**
     * Static reference to the most recently created screen, set in onCreate.
     */
    public static HistoryActivity instance;
    private String[] CONTENT;
    private FragmentPagerAdapter mAdapter;
    private PageIndicator mIndicator;
    private ViewPager mPager;
    public int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_history);
        instance = this;
        mAdapter = new HistoryAdapter(getSupportFragmentManager());
        // CONTENT has to be loaded before setAdapter below, because the pager asks getCount, which
        // reads its length.
        CONTENT = getResources().getStringArray(R.array.his_name_tab);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mIndicator = (TabPageIndicator) findViewById(R.id.indicator);

        mIndicator.setViewPager(mPager);
        // Without the extra the screen opens on the messages tab, index 0; passing 3 opens the
        // detected tab.
        position = getIntent().getIntExtra("NEW_DETECTED_POSITION_EXTRA", SMS_TAB);
        mIndicator.setCurrentItem(position);
    }

    class HistoryAdapter extends FragmentPagerAdapter {
        public HistoryAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;
            switch (position) {
                case SMS_TAB:
                    fragment = MessagesFragment.newInstance();
                    break;
                case STATISTIC_TAB:
                    fragment = StatisticsFragment.newInstance();
                    break;
                case REALTIME_TAB:
                    fragment = ProtectionFragment.newInstance();
                    break;
                case DETECTED_TAB:
                    fragment = DetectedFragment.newInstance();
                    break;
                case QUARANTINE_TAB:
                    fragment = JailFragment.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // The number of tabs equals the number of names in the resource array.
            return CONTENT.length;
        }

        @Override
        @SuppressLint("DefaultLocale")
        public CharSequence getPageTitle(int position) {
            // The modulo wraps the index into the array, so with five names position 6 would read
            // index 1; toUpperCase uses the device's default locale, hence the lint suppression.
            return CONTENT[position % CONTENT.length].toUpperCase();
        }
    }

    @Override
    public void onBackPressed() {
        // If the dashboard's static instance exists, CLEAR_TOP brings it forward by removing
        // activities above it; otherwise NEW_TASK starts it. In both cases finish then closes this
        // screen.
        Intent mainIntent = new Intent(this, CMCDashboard.class);
        if (CMCDashboard.instance != null)
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        else
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mainIntent);
        finish();
    }
}
