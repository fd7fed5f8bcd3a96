/*
 * Opens the screen for one tapped discover item. The item's type picks an activity, news or
 * business page, and the destination fragment is created once per item id, cached in tariffsById
 * and shown with switchFragment. Later taps on the same id reuse the cached fragment with the
 * settings it was first given, so changed aid, bid or packageType values in a refreshed list do
 * not reach it.
 */
package com.ixnovia;

import android.view.View;

import com.ixrara.util.DownloadUtils;

import org.json.JSONObject;

class DiscoverItemClickListener implements View.OnClickListener {
    final JSONObject item;
    final DiscoverItemsRunnable itemRunnable;

    DiscoverItemClickListener(DiscoverItemsRunnable itemRunnable, JSONObject item) {
        this.itemRunnable = itemRunnable;
        this.item = item;
    }

    public void onClick(View v) {
        // optInt returns 0 when id is missing, so all items without an id share one cache entry.
        int id = item.optInt("id");
        // A missing type gives -1, and any value other than 0, 1 or 2 matches no case, so the tap
        // does nothing.
        switch (item.optInt("type", -1)) {
            case 0: {
                //活动
                MarketingActivitiesFragment fragment = (MarketingActivitiesFragment) itemRunnable.loadThread.fragment.tariffsById.get(id);
                if (null == fragment) {
                    fragment = new MarketingActivitiesFragment();
                    // The activity page is cached under id but positioned by the separate aid
                    // field.
                    fragment.setPosition(item.optInt("aid"));
                    itemRunnable.loadThread.fragment.tariffsById.put(id, fragment);
                }
                itemRunnable.loadThread.fragment.switchFragment(fragment, false);
                break;
            }
            case 1: {
                //资讯
                DiscoverViewFragment fragment = ((DiscoverViewFragment) itemRunnable.loadThread.fragment.tariffsById.get(id));
                if (null == fragment) {
                    fragment = new DiscoverViewFragment();
                    // The item id itself is passed as the position, which the content request reads.
                    fragment.setPosition(id);
                    itemRunnable.loadThread.fragment.tariffsById.put(id, fragment);
                }
                itemRunnable.loadThread.fragment.switchFragment(fragment, false);
                break;
            }
            case 2: {
                BizViewFragment fragment = ((BizViewFragment) itemRunnable.loadThread.fragment.tariffsById.get(id));
                if (null == fragment) {
                    fragment = new BizViewFragment();
                    // Business pages are positioned by bid; packageType only chooses the start
                    // index, for example "sms" gives 3.
                    fragment.setPosition(item.optInt("bid"));
                    String packageType = item.optString("packageType");
                    // An empty value, the literal text null, or an unmatched type sets no start
                    // index, so BizViewFragment keeps its default.
                    if (!DownloadUtils.isEmpty(packageType) && !"null".equals(packageType)) {
                        if ("call".equals(packageType)) {
                            fragment.setStartIndex(4);
                        } else if ("net".equals(packageType)) {
                            fragment.setStartIndex(2);
                        } else if ("other".equals(packageType)) {
                            fragment.setStartIndex(5);
                        } else if ("sms".equals(packageType)) {
                            fragment.setStartIndex(3);
                        } else if ("wlan".equals(packageType)) {
                            fragment.setStartIndex(1);
                        }
                    }
                    itemRunnable.loadThread.fragment.tariffsById.put(id, fragment);
                }
                itemRunnable.loadThread.fragment.switchFragment(fragment, false);
                break;
            }
        }

    }
}
