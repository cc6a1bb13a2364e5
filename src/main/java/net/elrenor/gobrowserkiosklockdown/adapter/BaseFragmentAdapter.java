/*
 * Keeps two position-indexed lists, the live fragments and the saved states, with null in unused
 * slots. instantiateItem returns a cached fragment or builds one through getItem, restoring any
 * saved state. destroyItem saves the state and removes the fragment. Both add to one shared
 * transaction, which finishUpdate commits at once. setPrimaryItem gives menu visibility and the
 * user-visible hint to one fragment at a time.
 */
package net.elrenor.gobrowserkiosklockdown.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter that keeps one fragment per page, adding and removing them through the fragment
 * manager and keeping the saved state of destroyed pages. Unlike a plain state pager adapter,
 * removeItem drops a page's fragment and saved state, so the later pages move down one place
 * (WebViewActivity calls it when a tab is closed).
 */
public abstract class BaseFragmentAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private FragmentTransaction curTransaction = null;
    private final ArrayList<Fragment.SavedState> savedState = new ArrayList<>();
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private Fragment currentPrimaryItem = null;
    private boolean executingFinishUpdate;

    public BaseFragmentAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    /**
     * Returns the fragment shown at the given position.
     */
    public abstract Fragment getItem(int position);

    /**
     * Forgets the fragment and saved state kept for the page at position.
     */
    public void removeItem(int position) {
        // Positions past the end of either list are ignored. Removing an entry shifts every later
        // entry down one index.
        if (position < fragments.size()) {
            fragments.remove(position);
        }
        if (position < savedState.size()) {
            savedState.remove(position);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A cached fragment is returned without opening a transaction.
        if (fragments.size() > position) {
            Fragment fragment = fragments.get(position);
            if (fragment != null) {
                return fragment;
            }
        }
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }
        Fragment fragment = getItem(position);
        if (savedState.size() > position) {
            Fragment.SavedState state = savedState.get(position);
            // Saved state can only be set on a fragment that is not yet added.
            if (state != null && !fragment.isAdded()) {
                fragment.setInitialSavedState(state);
            }
        }
        // Pads with nulls so set works. For example, size 1 and position 3 add three nulls.
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        // New pages start hidden; setPrimaryItem shows the current one.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.set(position, fragment);
        curTransaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }
        while (savedState.size() <= position) {
            savedState.add(null);
        }
        // A fragment that was never added has no state to save, so its slot gets null.
        savedState.set(position, fragment.isAdded() ? fragmentManager.saveFragmentInstanceState(fragment) : null);
        if (position < fragments.size()) {
            fragments.set(position, null);
        }
        curTransaction.remove(fragment);
        if (fragment == currentPrimaryItem) {
            currentPrimaryItem = null;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != currentPrimaryItem) {
            if (currentPrimaryItem != null) {
                currentPrimaryItem.setMenuVisibility(false);
                currentPrimaryItem.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            currentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // The flag stops a finishUpdate call made during the commit from committing the same
        // transaction again. The commit runs synchronously and is allowed after state is saved.
        if (curTransaction != null && !executingFinishUpdate) {
            try {
                executingFinishUpdate = true;
                curTransaction.commitNowAllowingStateLoss();
            } finally {
                executingFinishUpdate = false;
            }
            curTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page view belongs to the fragment whose root view it is.
        return ((Fragment) object).getView() == view;
    }
}
