/*
 * Shows the terms of service and the privacy policy in two swipeable tabs, and lets the user
 * continue only after ticking the agreement box. The checkbox listener sets the Next button's
 * enabled state to match the box. onNextClick records PhoneNumberVerify as the launcher class,
 * opens it and finishes. Close and back only finish, without recording anything.
 */
package com.drarato.mobilesec.firstrun.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.firstrun.fragments.PrivacyPolicy;
import com.drarato.mobilesec.firstrun.fragments.TermsOfServices;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

public class EULAConfirm extends FragmentActivity
{
    private FragmentPagerAdapter adapter;
    private ViewPager pager;
    private PageIndicator indicator;
    private Button buttonNext;
    private CheckBox checkbox;
    private String[] titles;
    private int position;

    public final static int TAB_TERMOFUSE = 0;
    public final static int TAB_PRIVACYPOLICY = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        this.setContentView(R.layout.layout_eula);
        this.buttonNext = (Button) this.findViewById(R.id.eula_button_next);
        this.checkbox = (CheckBox) this.findViewById(R.id.eula_checkbox_agree);
        this.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked)
            {
                EULAConfirm.this.buttonNext.setEnabled(isChecked);
            }
        });
        // The pager and indicator start on the terms tab.
        this.position = TAB_TERMOFUSE;
        this.titles = this.getResources().getStringArray(
                R.array.eula_titles_array);
        this.adapter = new TabAdapter(this.getSupportFragmentManager());
        this.pager = (ViewPager) this.findViewById(R.id.eula_pager);
        this.pager.setAdapter(this.adapter);
        this.indicator = (TabPageIndicator) this
                .findViewById(R.id.eula_indicator);
        // The indicator is bound only after the pager has its adapter, since it reads the pages
        // and titles from it.
        this.indicator.setViewPager(this.pager);
        this.indicator.setCurrentItem(this.position);
        super.onCreate(savedInstanceState);
    }

    public void onNextClick(View view)
    {
        CMCConfig.setLauncherClass(this, PhoneNumberVerify.class);
        this.startActivity(new Intent(this, PhoneNumberVerify.class));
        finish();
    }

    public void onCloseClick(View view)
    {
        this.finish();
    }

    @Override
    public void onBackPressed()
    {
        this.finish();
    }

    /**
     * Only positions 0 and 1 get fragments; getItem returns null for any other position, while the
     * page count comes from the length of the titles array.
     */
    private class TabAdapter extends FragmentPagerAdapter
    {

        public TabAdapter(FragmentManager fragManager)
        {
            super(fragManager);
        }

        public Fragment getItem(int position)
        {
            Fragment fragment = null;
            switch (position)
            {
                case TAB_TERMOFUSE:
                    fragment = TermsOfServices.getInstance();
                    break;
                case TAB_PRIVACYPOLICY:
                    fragment = PrivacyPolicy.getInstance();
                    break;
            }
            return fragment;
        }

        public int getCount()
        {
            return EULAConfirm.this.titles.length;
        }

        public CharSequence getPageTitle(int position)
        {
            // The modulo keeps the index inside the titles array even if a larger position is
            // requested.
            return EULAConfirm.this.titles[position
                                           % EULAConfirm.this.titles.length];
        }
    }
}
