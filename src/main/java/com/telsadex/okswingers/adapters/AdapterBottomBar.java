package com.telsadex.okswingers.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.telsadex.okswingers.controllers.Fragment_Chats;
import com.telsadex.okswingers.controllers.Fragment_Notificaciones;
import com.telsadex.okswingers.controllers.Fragment_Perfiles_Main;
import com.telsadex.okswingers.controllers.Fragment_Radar;

/**
 * The five pages of the main screen, in the order of its bottom tabs: 0 profiles (cards),
 * 1 radar, 2 the menu tab (it opens a dialog, so its page is never shown), 3 notifications,
 * 4 chats. getItem hands back the same live fragments every time.
 */
public class AdapterBottomBar extends FragmentPagerAdapter {
    private final Fragment[] fragments = {
            new Fragment_Perfiles_Main(),
            new Fragment_Radar(),
            new Fragment(),
            new Fragment_Notificaciones(),
            new Fragment_Chats()
    };
    private Fragment currentFragment;

    public AdapterBottomBar(FragmentManager manager) {
        super(manager);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    /**
     * Keeps the fragment the pager really shows, which after a state restore is the one the
     * FragmentManager brought back.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments[position] = fragment;
        return fragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        currentFragment = (Fragment) object;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }
}
