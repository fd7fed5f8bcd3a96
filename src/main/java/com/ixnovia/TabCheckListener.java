/*
 * Bottom-bar handler that maps the checked radio button to a page. Home, discover and shop pages
 * are fetched from or created into the activity's fragmentCache under keys 0, 1 and 3; more
 * toggles the side menu, and the fragment button does nothing. A resolved page replaces the
 * container contents, with slide animations only for HomeFragment. Afterwards the handled button
 * is unchecked.
 */
package com.ixnovia;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Listens for bottom tab checked changes and switches the active fragment.
 */
class TabCheckListener implements RadioGroup.OnCheckedChangeListener {
    final MainActivity activity;
    /**
     * Each button is matched by id against the checked id and also serves as the button to uncheck
     * afterwards.
     */
    final RadioButton homeButton;
    final RadioButton discoverButton;
    final RadioButton fragmentButton;
    final RadioButton shopButton;
    final RadioButton moreButton;
    /**
     * Every replace transaction in this handler goes through this manager.
     */
    final FragmentManager fragmentManager;

    TabCheckListener(MainActivity activity, RadioButton homeButton,
                     RadioButton discoverButton, RadioButton fragmentButton,
                     RadioButton shopButton, RadioButton moreButton,
                     FragmentManager fragmentManager) {
        this.activity = activity;
        this.homeButton = homeButton;
        this.discoverButton = discoverButton;
        this.fragmentButton = fragmentButton;
        this.shopButton = shopButton;
        this.moreButton = moreButton;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int radioButtonId) {
        // Stays null for the fragment and more tabs and for ids that match none of the five
        // buttons.
        Fragment targetFragment = null;
        RadioButton toUncheck = null;
        // Determine which fragment to show
        if (homeButton.getId() == radioButtonId) {
            // Key 0 is also used by ShowHomeRunnable, so both reach the same HomeFragment
            // instance.
            targetFragment = activity.fragmentCache.get(0);
            if (targetFragment == null) {
                targetFragment = new HomeFragment();
                activity.fragmentCache.put(0, targetFragment);
            }
            toUncheck = homeButton;
        } else if (discoverButton.getId() == radioButtonId) {
            targetFragment = activity.fragmentCache.get(1);
            if (targetFragment == null) {
                targetFragment = new DiscoverFragment();
                activity.fragmentCache.put(1, targetFragment);
            }
            toUncheck = discoverButton;
        } else if (fragmentButton.getId() == radioButtonId) {
            // Nothing is done for this tab
        } else if (shopButton.getId() == radioButtonId) {
            targetFragment = activity.fragmentCache.get(3);
            if (targetFragment == null) {
                // URL and title are set only when the fragment is created; later taps reuse the
                // cached instance unchanged. The URL is the profile's base URL plus a fixed path,
                // so userProfile must be non-null the first time this tab is picked.
                targetFragment = new WebViewFragment();
                ((WebViewFragment) targetFragment).setUrl(activity.userProfile.getBaseUrl() + "wap/mobileShop/list.do?root=true");
                ((WebViewFragment) targetFragment).setTitle("购机商城");
                activity.fragmentCache.put(3, targetFragment);
            }
            toUncheck = shopButton;
        } else if (moreButton.getId() == radioButtonId) {
            // More leaves targetFragment null, so no transaction runs and only the menu toggles.
            activity.toggleMenu();
            toUncheck = moreButton;
        }
        // Switch fragment
        if (targetFragment != null) {
            // Only the home page gets the slide-right animations; the discover and shop pages swap
            // without animation.
            if (targetFragment instanceof HomeFragment) {
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.fragment_slide_right_enter,
                                R.anim.fragment_slide_right_exit,
                                R.anim.fragment_slide_right_enter,
                                R.anim.fragment_slide_right_exit)
                        .replace(R.id.fragment_container, targetFragment)
                        .commit();
            } else {
                fragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, targetFragment)
                        .commit();
            }
        }
        // Uncheck the selected button
        if (toUncheck != null) {
            // Not reached for the fragment tab or unknown ids, because toUncheck stays null there.
            toUncheck.setChecked(false);
        }
    }
}
