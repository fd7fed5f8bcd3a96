/*
 * Builds one row per day of the current month from the day statistics on a background thread, then
 * marks the fragment loaded and posts CallDaysListUpdater to show the list.
 */
package com.ixnovia;

import com.ixrara.ixnovia.model.PriorityItem;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

class CallDaysLoader extends Thread {
    final CallDaysFragment fragment;

    CallDaysLoader(CallDaysFragment f) {
        fragment = f;
    }

    @Override
    public void run() {
        // 查询当前年月，需要显示天数
        final Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so the labels add 1: MONTH 0 gives 1月1日 onward.
        int month = cal.get(Calendar.MONTH);
        // Row count follows the real month length, such as 29 rows for February in a leap year;
        // with no statistics every day still gets a dashed row.
        int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // 查询按天统计
        fragment.stats = fragment.dataManager.queryDayStats(2,
                -1, year, month);
        fragment.items.clear();
        if (fragment.stats == null || fragment.stats.size() <= 0) {
            for (int i = 1; i <= daysInMonth; i++) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("date", (month + 1) + "月" + i + "日");
                map.put("value", " - ");
                map.put("time", " - ");
                fragment.items.add(map);
            }
        } else {
            for (int i = 1; i <= daysInMonth; i++) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("date", (month + 1) + "月" + i + "日");
                final PriorityItem ndi = fragment.stats
                        .get(i);
                if (ndi != null) {
                    map.put("value", ndi.getScore() + "次");
                    // The timestamp is divided by 60 with integer division, so 150 shows as 2分钟.
                    map.put("time", ndi.getTimestamp() / 60L + "分钟");
                } else {
                    map.put("value", " - ");
                    map.put("time", " - ");
                }
                fragment.items.add(map);
            }
        }
        // The flags are set before the post, so they read loaded before the list appears.
        fragment.loadRequested = false;
        fragment.loaded = true;
        fragment.handler.post(new CallDaysListUpdater(this));
    }
}
