/*
 * Background thread that loads the growth-zone help and passes every UI change to the fragment's
 * handler as a Runnable. When fragment.helpTitle is null and the network is up, it posts the
 * waiting runnable, fetches the JSON through dataManager.getGrowthZoneHelpJson and posts the
 * hide-waiting runnable; offline, it posts the net-error runnable instead. It then parses the
 * cached text into one map per help and posts those maps for display. Because the text stays in
 * helpTitle, later runs skip the fetch until something clears it.
 */
package com.ixnovia;

import android.util.Log;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GrowthZoneLoadThread extends Thread {

    final GrowthZoneHelpFragment fragment;

    final LinearLayout topLayout, listLayout;

    GrowthZoneLoadThread(GrowthZoneHelpFragment fragment, LinearLayout topLayout, LinearLayout listLayout) {
        super();
        this.fragment = fragment;
        this.topLayout = topLayout;
        this.listLayout = listLayout;
    }

    @Override
    public void run() {
        // 取数据
        if (fragment.helpTitle == null) {
            if (fragment.isNetworkAvailable()){
                // 显示等待
                fragment.handler.post(new GrowthZoneShowWaitingRunnable(this));
                fragment.helpTitle = fragment.dataManager.getGrowthZoneHelpJson();

                // 隐藏等待
                fragment.handler.post(new GrowthZoneHideWaitingRunnable(this));
            } else {
                // 显示无网络处理
                fragment.handler.post(new GrowthZoneShowNetErrorRunnable(this));
            }
        }
        // The text must start with '{' and end with '}'. Null, including after an offline run, and
        // any other shape show the empty state.
        if (fragment.helpTitle != null && fragment.helpTitle.startsWith("{") && fragment.helpTitle.endsWith("}")) {
            try {
                JSONArray jsonArray = new JSONObject(fragment.helpTitle).optJSONArray("helps");
                final List helps = new ArrayList();
                // When a built helpContainer already exists, parsing is skipped. The empty list is
                // still posted, and the show runnable reuses the cached container.
                if ((fragment.helpContainer == null) && (jsonArray != null) && (jsonArray.length() > 0)) {
                    Map map;
                    JSONObject jsonObject;
                    int index = 0;
                    Iterator<String> iterator;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        map = new HashMap();
                        jsonObject = jsonArray.getJSONObject(i);

                        index++;
                        iterator = jsonObject.keys();
                        String string;
                        while (iterator.hasNext()) {
                            string = iterator.next();
                            // For a key k, the map gets help_k with the raw value and help_k_index
                            // with the 1-based position. For example, the second help's key "name"
                            // gives help_name_index = "2.".
                            map.put("help_" + string, jsonObject.get(string));
                            map.put("help_" + string + "_index", index + ".");
                        }
                        helps.add(map);
                    }
                }
                fragment.handler.post(new GrowthZoneShowHelpsRunnable(this, helps));
            } catch (JSONException e) {
                Log.d(fragment.className, "解析帮助json数据出错", e);
                // Clearing helpTitle makes the next run fetch again instead of reparsing the same
                // text.
                fragment.helpTitle = null;
                fragment.handler.post(new GrowthZoneShowEmptyRunnable(this));
            }
        } else {
            fragment.handler.post(new GrowthZoneShowEmptyRunnable(this));
        }
    }
}
