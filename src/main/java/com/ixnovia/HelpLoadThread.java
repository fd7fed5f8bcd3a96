/*
 * Background thread that loads the help list and passes every UI change to the fragment's handler
 * as a Runnable. When helpTitle is null and the network is up, it posts show-waiting, fetches
 * through dataManager.getHelpJson and posts hide-waiting; offline, it posts the net-error
 * runnable. It then parses the cached text into one map per help and posts HelpShowListRunnable.
 * The text stays in helpTitle, so later runs skip the fetch until HelpResetClickListener clears
 * it.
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

class HelpLoadThread extends Thread {

    final HelpFragment fragment;

    // 帮助信息相关
    final LinearLayout topLayout, listLayout;

    HelpLoadThread(HelpFragment fragment, LinearLayout topLayout, LinearLayout listLayout) {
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
                fragment.handler.post(new HelpShowWaitingRunnable(this));
                fragment.helpTitle = fragment.dataManager.getHelpJson();

                // 隐藏等待
                fragment.handler.post(new HelpHideWaitingRunnable(this));
            } else {
                // 显示无网络处理
                fragment.handler.post(new HelpShowNetErrorRunnable(this));
            }
        }
        // Null or text not wrapped in '{' and '}' goes straight to the empty state.
        if (fragment.helpTitle != null && fragment.helpTitle.startsWith("{") && fragment.helpTitle.endsWith("}")) {
            try {
                JSONArray jsonArray = new JSONObject(fragment.helpTitle).optJSONArray("helps");
                final List helps = new ArrayList();
                // When a cached helpContainer exists, parsing is skipped and an empty list is
                // posted, which the list runnable ignores because it reuses the container.
                if ((fragment.helpContainer == null) && (jsonArray != null) && (jsonArray.length() > 0)) {
                    Map map;
                    JSONObject jsonObject;
                    Iterator<String> iterator;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        map = new HashMap();
                        jsonObject = jsonArray.getJSONObject(i);
                        iterator = jsonObject.keys();
                        while (iterator.hasNext()) {
                            String string = iterator.next();
                            // Each key k is stored as help_k with its raw JSON value.
                            map.put("help_" + string, jsonObject.get(string));
                        }
                        helps.add(map);
                    }
                }
                fragment.handler.post(new HelpShowListRunnable(this, helps));
            } catch (JSONException e) {
                Log.d(HelpFragment.TAG, "解析帮助json数据出错", e);
                // helpTitle keeps the text here, so later runs skip the fetch and come back to
                // this branch until a reset clears it.
                fragment.handler.post(new HelpShowEmptyRunnable(this));
            }
        } else {
            fragment.handler.post(new HelpShowEmptyRunnable(this));
        }
    }
}
