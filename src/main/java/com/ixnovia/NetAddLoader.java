/*
 * Background thread that gets the package list JSON, either from the fragment's cache or from a
 * new query, sorts its callPackages entries into three lists by packType, and posts
 * NetAddListUpdater to show them. Before a new query it posts NetAddWaitingUpdater. When the
 * response is missing, not brace-delimited or fails to parse, it posts NetAddEmptyUpdater instead.
 * packagesJson is kept across runs, which is why NetAddRetryListener clears it to force a new
 * query.
 */
package com.ixnovia;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加载套餐列表线程
 */
class NetAddLoader extends Thread {

    /**
     * 持有者
     */
    final NetAddFragment fragment;

    /**
     * @param f
     */
    NetAddLoader(NetAddFragment f) {
        super();
        fragment = f;
    }

    /**
     * Reuses the cached response in packagesJson when present. The waiting view is shown only when a
     * new query is made.
     */
    @Override
    public void run() {
        if (fragment.packagesJson == null) {
            fragment.handler.post(new NetAddWaitingUpdater(this));
            // 获取套餐列表
            fragment.packagesJson = fragment.settings.queryPackages(
                    fragment.dataService.getPhoneNumber(), fragment.dataService.getCityCode(), "net");
        }

        // 构造套餐列表
        if (fragment.packagesJson != null
                && fragment.packagesJson.startsWith("{")
                && fragment.packagesJson.endsWith("}")) {
            try {
                JSONArray arr = new JSONObject(fragment.packagesJson)
                        .optJSONArray("callPackages");
                // The lists are cleared only after the outer object has parsed, so a string that
                // fails to parse leaves them unchanged.
                fragment.packageList.clear();
                fragment.summaryList.clear();
                fragment.feeList.clear();
                // A missing callPackages array makes arr null, so no entries are added and
                // NetAddListUpdater shows the placeholders.
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject json = arr.optJSONObject(i);
                    // Array elements that are not objects are skipped.
                    if (json != null) {
                        // Every key of the entry is copied into a plain map, so the list rows hold
                        // the raw JSON values.
                        Map<String, Object> map = new HashMap<String, Object>();
                        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                            String key = it.next();
                            map.put(key, json.opt(key));
                        }
                        // packType 1 goes to packageList, 2 to summaryList and 3 to feeList. A
                        // missing packType defaults to 0 and, like any other value, goes to
                        // packageList.
                        final int pkType = json.optInt("packType", 0);
                        if (pkType == 1) {
                            fragment.packageList.add(map);
                        } else if (pkType == 2) {
                            fragment.summaryList.add(map);
                        } else if (pkType == 3) {
                            fragment.feeList.add(map);
                        } else {
                            fragment.packageList.add(map);
                        }

                    }

                }
                fragment.handler.post(new NetAddListUpdater(this));
            } catch (JSONException e) {
                // On a parse error the empty placeholders are shown instead of the waiting views.
                Log.d(fragment.className, "解析短信套餐json数据出错", e);
                fragment.handler.post(new NetAddEmptyUpdater(this));
            }

        } else {
            fragment.handler.post(new NetAddEmptyUpdater(this));
        }
    }
}
