/*
 * Opens a given tab and page of the home screen. If a HomeFragment is already in the container, it
 * is told directly through showFragment. Otherwise the cached or new HomeFragment (fragmentCache
 * key 0, shared with TabCheckListener) receives the request through setPendingFragment and is
 * swapped in with the slide-right animations.
 */
package com.ixnovia;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Shows the given page of the HomeFragment on the main thread.
 */
class ShowHomeRunnable implements Runnable {
    final MainActivity activity;
    final int tab;
    final int page;

    ShowHomeRunnable(MainActivity activity, int tab, int page) {
        this.activity = activity;
        this.tab = tab;
        this.page = page;
    }

    @Override
    public void run() {
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment currentFragment = manager.findFragmentById(R.id.fragment_container);
        // instanceof is also false for an empty container, which sends that case to the replace
        // branch.
        if (currentFragment instanceof HomeFragment) {
            HomeFragment homeFragment = (HomeFragment) currentFragment;
            homeFragment.showFragment(tab, page);
        } else {
            Fragment targetFragment = activity.fragmentCache.get(0);
            if (targetFragment == null) {
                targetFragment = new HomeFragment();
                activity.fragmentCache.put(0, targetFragment);
            }
            HomeFragment homeFragment = (HomeFragment) targetFragment;
            // commit applies the replace later, so the requested tab and page are recorded on the
            // instance first.
            homeFragment.setPendingFragment(tab, page);
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit)
                    .replace(R.id.fragment_container, homeFragment)
                    .commit();
        }
    }
}
