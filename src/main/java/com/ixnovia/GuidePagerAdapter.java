/*
 * Serves the guide pages straight from activity.pageViews. Each position's view is added to the
 * ViewPager when instantiated, removed when destroyed, and returned as its own page key.
 */
package com.ixnovia;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

class GuidePagerAdapter extends PagerAdapter {

    final GuideActivity activity;

    GuidePagerAdapter(GuideActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void destroyItem(View v, int position, Object arg2) {
        ((ViewPager) v).removeView((View) activity.pageViews.get(position));
    }

    @Override
    public int getCount() {
        return activity.pageViews.size();
    }

    @Override
    public Object instantiateItem(View v, int position) {
        ((ViewPager) v).addView((View) activity.pageViews.get(position));
        return activity.pageViews.get(position);
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // This identity check works because instantiateItem returns the page view itself as the
        // key.
        return arg0 == arg1;
    }

}
