/*
 * Opens the hour view for a tapped day that has statistics, building its CallDaysViewFragment once
 * per row position and reusing it on later taps.
 */
package com.ixnovia;

import android.view.View;
import android.widget.AdapterView;

import com.ixrara.ixnovia.model.PriorityItem;

class CallDaysItemClickListener implements AdapterView.OnItemClickListener {
    final CallDaysFragment fragment;

    CallDaysItemClickListener(CallDaysFragment f) {
        fragment = f;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
            long arg3) {
        // Before stats is loaded, and for days without an entry, a tap does nothing.
        if (fragment.stats != null) {
            // 加1是因为日期从一号开始
            final PriorityItem item = fragment.stats
                    .get(arg2 + 1);
            if (item != null) {
                // 内存缓存小时维度Fragment，位置做key
                CallDaysViewFragment ndvf = (CallDaysViewFragment) fragment.cache
                        .get(arg2);
                if (ndvf == null) {
                    // 无缓存时初始化Fragment，并放入缓存
                    ndvf = new CallDaysViewFragment();
                    // The date is set only when the fragment is first built; a cached one keeps
                    // the values from its first tap.
                    ndvf.setDate(item
                            .getSortKey(), item.getGroup(), item
                            .getPosition());
                    fragment.cache.put(arg2, ndvf);
                }
                fragment.switchFragment(ndvf, false);
            }
        }
    }

}
