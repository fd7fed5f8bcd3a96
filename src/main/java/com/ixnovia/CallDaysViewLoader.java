/*
 * Builds 24 hour rows for the chosen day from the hour statistics on a background thread, then
 * marks the fragment loaded and posts WaitingListUpdater.
 */
package com.ixnovia;

import android.util.SparseArray;

import com.ixrara.ixnovia.model.PriorityItem;

import java.util.HashMap;
import java.util.Map;

class CallDaysViewLoader extends Thread {
    final CallDaysViewFragment fragment;

    CallDaysViewLoader(CallDaysViewFragment f) {
        fragment = f;
    }

    @Override
    public void run() {
        // 以小时为key的统计
        final SparseArray<PriorityItem> stats = fragment.dataManager
                .queryHourStats(2, -1,
                        fragment.year, fragment.month, fragment.day);
        // When the query returns null or nothing, items is not cleared and keeps earlier rows, yet
        // the loaded flags below are still set.
        if (stats != null && stats.size() > 0) {
            fragment.items.clear();
            // One row per hour 0 to 23; hours before 12 are labelled 上午, 12 and later 下午 with 12
            // taken off past noon, e.g. 15 gives 下午 3:00.
            for (int i = 0; i < 24; i++) {
                Map<String, String> map = new HashMap<String, String>();
                final PriorityItem ndi = stats.get(i);
                // With an entry, the label hour comes from its count rather than from i, and score
                // and minutes are filled in; without one, i is used and dashes are shown.
                if (ndi != null) {
                    if (i < 12) {
                        map.put("hour", "上午 " + ndi.getCount() + ":00");
                    } else {
                        map.put("hour", "下午 " + (i > 12 ? ndi.getCount() - 12 : ndi.getCount()) + ":00");
                    }
                    map.put("value", ndi.getScore() + "次");
                    // Integer division again: a timestamp of 90 shows as 1分钟.
                    map.put("time", ndi.getTimestamp() / 60L + "分钟");
                } else {
                    if (i < 12) {
                        map.put("hour", "上午 " + i + ":00");
                    } else {
                        // i of 12 stays 12, giving 下午 12:00, while 0 gives 上午 0:00.
                        map.put("hour", "下午 " + (i > 12 ? i - 12 : i) + ":00");
                    }
                    map.put("value", " - ");
                    map.put("time", " - ");
                }
                fragment.items.add(map);
            }
        }
        fragment.loadRequested = false;
        fragment.loaded = true;
        fragment.handler.post(new WaitingListUpdater(
                this));
    }
}
