/*
 * Routes taps on sliding-menu rows by position. Rows 0, 2, 3 and 4 resolve a page fragment, lazily
 * created and cached in the activity's pageFragments under the row position. Row 1 opens the share
 * dialog, and row 5 starts a sync or posts a no-network dialog. A resolved page is switched in
 * through the current BaseFragment, and the menu is closed after every tap.
 */
package com.ixnovia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;

/**
 * Handles menu item clicks in the sliding menu.
 */
class MenuItemClickListener implements AdapterView.OnItemClickListener {
    final MainActivity activity;

    MenuItemClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stays null for rows 1 and 5 and for any other position, so those taps skip the fragment
        // switch below.
        Fragment targetFragment = null;
        switch (position) {
            case 0:
                // Menu pages use pageFragments keys 0, 2, 3 and 4; the long-press and share
                // handlers use keys offset by 100, so the two sets don't collide.
                targetFragment = activity.pageFragments.get(position);
                if (targetFragment == null) {
                    targetFragment = new SettingFragment();
                    activity.pageFragments.put(position, targetFragment);
                }
                break;
            case 1:
                activity.showShareDialog(null, null, null);
                break;
            case 2:
                targetFragment = activity.pageFragments.get(position);
                if (targetFragment == null) {
                    targetFragment = new HelpFragment();
                    activity.pageFragments.put(position, targetFragment);
                }
                break;
            case 3:
                targetFragment = activity.pageFragments.get(position);
                if (targetFragment == null) {
                    targetFragment = new FeedBackFragment();
                    activity.pageFragments.put(position, targetFragment);
                }
                break;
            case 4:
                targetFragment = activity.pageFragments.get(position);
                if (targetFragment == null) {
                    targetFragment = new PlayCategoryFragment();
                    activity.pageFragments.put(position, targetFragment);
                }
                break;
            case 5:
                // With no service the sync row does nothing except close the menu.
                if (activity.service != null) {
                    ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
                    // getActiveNetworkInfo returns null when no network is active, so either a
                    // null result or an unavailable network leads to the no-network dialog.
                    if (netInfo != null && netInfo.isAvailable()) {
                        activity.service.getSyncManager().startSync(true, 0);
                    } else {
                        // The runnable reaches the activity through this listener's activity
                        // field.
                        activity.mainHandler.post(new NoNetworkDialogRunnable(this));
                    }
                }
                break;
        }
        if (targetFragment != null) {
            FragmentManager manager = activity.getSupportFragmentManager();
            Fragment currentFragment = manager.findFragmentById(R.id.fragment_container);
            // Tapping the page that is already shown skips the switch; the fragment now in the
            // container must be a BaseFragment for this cast.
            if (targetFragment != currentFragment && targetFragment instanceof BaseFragment) {
                BaseFragment baseFragment = (BaseFragment) currentFragment;
                baseFragment.switchFragment(targetFragment, true);
            }
        }
        // Runs for every position, including the share and sync rows.
        activity.slidingMenu.showContent();
    }
}
