/*
 * Keeps two parallel lists, fragments and their titles, which addFragment fills before the pager
 * uses the adapter. Page i shows fragments[i], and titulos[i] is its tab title.
 */
package com.telsadex.okswingers.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The tabs of a profile: one page per fragment, in the order they were added, titled as given.
 */
public class AdapterViewPager extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titulos = new ArrayList<>();

    public AdapterViewPager(FragmentManager manager) {
        super(manager);
    }

    /**
     * Both lists grow together, which keeps a page's fragment and its title at the same index.
     */
    public void addFragment(Fragment fragment, String titulo) {
        fragments.add(fragment);
        titulos.add(titulo);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titulos.get(position);
    }
}
