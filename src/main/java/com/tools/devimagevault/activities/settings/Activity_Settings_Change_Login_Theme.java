/*
 * Lets the user page between two login theme fragments in a ViewPager with a titled tab strip. The
 * screen first applies the saved app color theme, then inflates the layout. It then tints the tab
 * strip with the saved color and attaches an adapter over a fixed list of fragments. The up arrow
 * in the action bar closes the screen.
 */
package com.tools.devimagevault.activities.settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import app.vault.VaultUtils;

import com.tools.devimagevault.R;

import base.BaseActivity;

import themes.ThemeFragmentOne;

import themes.ThemeFragmentTwo;

import java.util.List;
import java.util.Vector;

public class Activity_Settings_Change_Login_Theme extends BaseActivity {
    /**
     * Serves pages straight from a prebuilt fragment list, so the page count and order are those
     * of the list it is given.
     */
    class ThemePagerAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> fragments;

        ThemePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            // With this behavior only the visible page's fragment is moved to the resumed state;
            // the other pages stay started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int i) {
            return this.fragments.get(i);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        // Always recreate pages when the data set changes
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Page titles are one-based. Position 0 shows the theme string followed by " 1", and
            // position 1 shows it followed by " 2".
            return getString(R.string.theme) + " " + (position + 1);
        }
    }

    private void setupViewPager() {

        // The order of additions fixes the page order: ThemeFragmentOne is page 0 and
        // ThemeFragmentTwo is page 1.
        List<Fragment> fragments = new Vector<>();
        fragments.add(Fragment.instantiate(this, ThemeFragmentOne.class.getName()));
        fragments.add(Fragment.instantiate(this, ThemeFragmentTwo.class.getName()));

        ThemePagerAdapter mPagerAdapter = new ThemePagerAdapter(super.getSupportFragmentManager(),
                fragments);
        ViewPager vp = (ViewPager) super.findViewById(R.id.viewpager);
        vp.setAdapter(mPagerAdapter);
    }

    /**
     * Maps the stored color number (default 0) to one of 24 styles, 0 through 23. A number outside
     * that range matches no branch, so setTheme is not called and the activity keeps its declared
     * theme.
     */
    private void applyThemeColor() {
        int colorNumber = VaultUtils.readIntPref(this, "pref_selected_app_color_number", 0);
        if (colorNumber == 0) setTheme(R.style.AppThemeForAll);
        if (colorNumber == 1) setTheme(R.style.AppThemeForAll1);
        if (colorNumber == 2) setTheme(R.style.AppThemeForAll2);
        if (colorNumber == 3) setTheme(R.style.AppThemeForAll3);
        if (colorNumber == 4) setTheme(R.style.AppThemeForAll4);
        if (colorNumber == 5) setTheme(R.style.AppThemeForAll5);
        if (colorNumber == 6) setTheme(R.style.AppThemeForAll6);
        if (colorNumber == 7) setTheme(R.style.AppThemeForAll7);
        if (colorNumber == 8) setTheme(R.style.AppThemeForAll8);
        if (colorNumber == 9) setTheme(R.style.AppThemeForAll9);
        if (colorNumber == 10) setTheme(R.style.AppThemeForAll10);
        if (colorNumber == 11) setTheme(R.style.AppThemeForAll11);
        if (colorNumber == 12) setTheme(R.style.AppThemeForAll12);
        if (colorNumber == 13) setTheme(R.style.AppThemeForAll13);
        if (colorNumber == 14) setTheme(R.style.AppThemeForAll14);
        if (colorNumber == 15) setTheme(R.style.AppThemeForAll15);
        if (colorNumber == 16) setTheme(R.style.AppThemeForAll16);
        if (colorNumber == 17) setTheme(R.style.AppThemeForAll17);
        if (colorNumber == 18) setTheme(R.style.AppThemeForAll18);
        if (colorNumber == 19) setTheme(R.style.AppThemeForAll19);
        if (colorNumber == 20) setTheme(R.style.AppThemeForAll20);
        if (colorNumber == 21) setTheme(R.style.AppThemeForAll21);
        if (colorNumber == 22) setTheme(R.style.AppThemeForAll22);
        if (colorNumber == 23) setTheme(R.style.AppThemeForAll23);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the views inflated from the layout pick
        // up the chosen style's attributes.
        applyThemeColor();
        setContentView(R.layout.activity_settings_change_login_theme);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(getString(R.string.select_login_theme));
        }

        // Falls back to the colorPrimary resource when no color has been saved.
        int color = VaultUtils.readIntPref(this, "pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));
        PagerTabStrip pagerTabStrip =  findViewById(R.id.pager_title_strip);
        pagerTabStrip.setBackgroundColor(color);

        setupViewPager();
    }

    /**
     * The up arrow closes the screen and returns true to mark the event handled. Any other item is
     * passed to the superclass.
     */
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
