package com.lanvovio.symphony;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.lanvovio.symphony.classes.StatsData.WFIStat;

import java.util.List;

/**
 * Pager adapter for AWLActivity: one AWLFragment per stat in listData. AWLActivity refills
 * listData (it mirrors statsAdapter.stats by index) and calls notifyDataSetChanged, then hands each
 * live fragment its stat through getFragment.
 */
public class AWLPagerAdapter extends FragmentStatePagerAdapter {

    public List<WFIStat> listData;

    /**
     * The fragments the pager currently holds, by position. Filled in instantiateItem and cleared
     * in destroyItem, so getFragment only ever returns a live fragment.
     */
    private final SparseArray<Fragment> registeredFragments = new SparseArray<>();

    public AWLPagerAdapter(FragmentManager fm, List<WFIStat> listData) {
        super(fm);
        this.listData = listData;
    }

    @Override
    public Fragment getItem(int position) {
        return AWLFragment.init(position, listData.get(position));
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    /**
     * "" for a position with no page: when the first stats arrive while AWLActivity is showing, its
     * fragments resume and ask for the title of the current page before one was chosen (-1).
     */
    @Override
    public CharSequence getPageTitle(int position) {
        if (position < 0 || position >= listData.size()) {
            return "";
        }
        return listData.get(position).name;
    }

    /**
     * Every page is rebuilt after a data change, because the stat at a position may have changed.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the entry that still holds this fragment is removed, so a replacement already
        // registered at the same position stays.
        if (registeredFragments.get(position) == object) {
            registeredFragments.remove(position);
        }
        super.destroyItem(container, position, object);
    }

    /**
     * The live fragment at this position, or null when the pager holds none there. Any int is
     * accepted: AWLActivity passes -2/-1 before a page was chosen and positions that may be out of
     * range.
     */
    public Fragment getFragment(int position) {
        return registeredFragments.get(position);
    }
}
