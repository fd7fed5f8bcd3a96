/*
 * Long-press handler for menu rows that opens hidden pages. Position 2 lazily creates a
 * DebugFragment and caches it under pageFragments key 102; position 1 only looks up key 101 and
 * creates nothing. The press counts as consumed only when a fragment was found and switched to.
 */
package com.ixnovia;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;

/**
 * Handles long click events on menu items.
 */
class MenuItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final MainActivity activity;

    MenuItemLongClickListener(MainActivity activity) {
        this.activity = activity;
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Fragment targetFragment = null;
        switch (position) {
            case 1:
                // Key 101 is only read here; if nothing has stored a fragment there, the press
                // goes unconsumed.
                targetFragment = activity.pageFragments.get(position + 100);
                break;
            case 2:
                targetFragment = activity.pageFragments.get(position + 100);
                if (targetFragment == null) {
                    targetFragment = new DebugFragment();
                    activity.pageFragments.put(position + 100, targetFragment);
                }
                break;
            default:
                break;
        }
        boolean consumedEvent;
        if (targetFragment != null) {
            FragmentManager manager = activity.getSupportFragmentManager();
            Fragment currentFragment = manager.findFragmentById(R.id.fragment_container);
            if (targetFragment != null && targetFragment instanceof BaseFragment) {
                // Requires the fragment in fragment_container to be a BaseFragment, or this cast
                // throws.
                BaseFragment baseFragment = (BaseFragment) currentFragment;
                baseFragment.switchFragment(targetFragment, true);
            }
            // true tells the AdapterView that the long press was handled; false is returned for
            // position 0, positions 3 and up, and position 1 when key 101 is empty.
            consumedEvent = true;
        } else {
            consumedEvent = false;
        }
        return consumedEvent;
    }
}
