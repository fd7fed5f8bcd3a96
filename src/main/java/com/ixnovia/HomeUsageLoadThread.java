/*
 * Background thread that reads the home screen's usage figures from fragment.presenter and posts
 * all view updates to the fragment's handler. It fetches the current month's statistics and posts
 * HomeUsageUpdateRunnable with the two text views to fill. It then reads three usage-seconds
 * values and a message count and posts them to HomeSummaryUpdater.
 */
package com.ixnovia;

import android.widget.TextView;

import com.ixrara.ixnovia.model.UsageStatistics;

import java.util.Calendar;

class HomeUsageLoadThread extends Thread {

    final HomeFragment fragment;

    HomeUsageLoadThread(HomeFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Calendar time = Calendar.getInstance();
        int year = time.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based (January is 0) and is passed unchanged to getMonthStatistics
        // and getMessageCount.
        int month = time.get(Calendar.MONTH);
        UsageStatistics usageStatisticsNow = fragment.presenter.getMonthStatistics(year, month);

        // 更新上网用量概略信息
        TextView textViewHomeNet = (TextView) fragment.rootView.findViewById(R.id.textView_home_net);
        // Only the view lookups happen on this thread; the setText calls run in the posted
        // runnable.
        TextView textViewHomeTopNetUse = (TextView) fragment.rootView.findViewById(R.id.textView_home_top_net_use);
        fragment.handler.post(new HomeUsageUpdateRunnable(this, usageStatisticsNow, textViewHomeNet, textViewHomeTopNetUse));

        // 简述信息
        long minutesOutOfLimits = fragment.presenter.getUsageSeconds(2, -1, 0);
        long minutesOutOfInland = fragment.presenter.getUsageSeconds(2, 1, 0);
        long minutesOutOfBottom = fragment.presenter.getUsageSeconds(2, 2, 0);
        int countOfSms = fragment.presenter.getMessageCount(4, year, month, 0);
        fragment.handler.post(new HomeSummaryUpdater(this, minutesOutOfLimits, minutesOutOfInland, minutesOutOfBottom, countOfSms));
    }

}
