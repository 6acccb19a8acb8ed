/*
 * Keeps its own position-to-fragment map next to FragmentStatePagerAdapter, so a page can be
 * fetched by position and reused after the stats change. getItem and getFragment share that map,
 * so the fragment handed out earlier is the one the pager adds. instantiateItem records what the
 * pager actually shows, getItemPosition keeps pages that are still in range, and destroyItem
 * forgets only pages past the end.
 */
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
 * fragment its stat through getFragment. Pages stay across data changes, but those past the end.
 */
public class AWLPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Read on every call rather than copied, so a change in size reaches the pager only through
     * notifyDataSetChanged, which makes it call getCount again.
     */
    public List<WFIStat> listData;

    /**
     * Kept only so getFragment can check isDestroyed before it makes a page.
     */
    private final FragmentManager fragmentManager;

    /**
     * The page at each position: made by getFragment (the pager adds that same one, and again
     * after it destroyed it) or restored by the pager in instantiateItem. Dropped past the end.
     */
    private final SparseArray<Fragment> registeredFragments = new SparseArray<>();

    public AWLPagerAdapter(FragmentManager fm, List<WFIStat> listData) {
        super(fm);
        this.fragmentManager = fm;
        this.listData = listData;
    }

    @Override
    public Fragment getItem(int position) {
        // Goes through getFragment, so the pager gets the fragment already stored in
        // registeredFragments rather than a second copy.
        return getFragment(position);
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
     * A page keeps its position after a data change (AWLActivity hands it the stat now there);
     * one past the new end is removed.
     */
    @Override
    public int getItemPosition(Object object) {
        // indexOfValue compares by reference. An object not in the map (-1), or mapped to a
        // position at or past the new size, gets POSITION_NONE: with 3 stats, a page at key 3 is
        // removed while the page at key 2 stays.
        int index = registeredFragments.indexOfValue((Fragment) object);
        return index >= 0 && registeredFragments.keyAt(index) < listData.size() ? POSITION_UNCHANGED : POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a fragment restored from saved state without calling getItem,
        // so the map is overwritten with whatever the pager really shows.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Pages still in range stay in the map while the pager destroys them, so getItem returns
        // that same fragment when the page comes back. The identity check leaves a newer fragment
        // stored under the same key alone.
        if (position >= listData.size() && registeredFragments.get(position) == object) {
            registeredFragments.remove(position);
        }
        super.destroyItem(container, position, object);
    }

    /**
     * The fragment at this position, made now if the pager has not built it yet, or null for a
     * position out of range: AWLActivity passes -2/-1 before a page was chosen. Once the activity
     * is destroyed no page is made (it would never be attached, and pausing it fails): a signed-out
     * AWLActivity still hears the next sign-in's data change.
     */
    public Fragment getFragment(int position) {
        if (position < 0 || position >= listData.size()) {
            return null;
        }
        // When the manager is destroyed and nothing is stored, nothing is made and the get below
        // returns null.
        if (registeredFragments.get(position) == null && !fragmentManager.isDestroyed()) {
            registeredFragments.put(position, AWLFragment.init(position, listData.get(position)));
        }
        return registeredFragments.get(position);
    }
}
