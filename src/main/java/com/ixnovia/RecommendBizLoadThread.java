/*
 * Loads recommended items off the view thread. The raw reply is fetched once into
 * fragment.pendingTitle, and a cached reply skips the query. The callPackages array is parsed into
 * maps that are appended to fragment.loadedBizs, and then the renderer is posted. When offline
 * with nothing cached, nothing is posted.
 */
package com.ixnovia;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RecommendBizLoadThread extends Thread {

    final BizViewFragment fragment;

    RecommendBizLoadThread(BizViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {

        if (fragment.pendingTitle == null ) {
            if(fragment.isNetworkAvailable()){
                // 推荐业务（加入黑名单）
                String areaCode = fragment.bizManager.getProvinceCode();
                // Without a province code from the manager, the code saved for subscriberId is
                // read from preferences, with the literal nomath as the fallback.
                if (areaCode == null) {
                    SharedPreferences settings = fragment.rootView.getContext().getSharedPreferences("com.ixrara.ixnovia.SETTING_PREFS_NAME", Context.MODE_PRIVATE);
                    areaCode = settings.getString("setting_province_code_" + fragment.subscriberId, "nomath");
                }

                List<String> blacks = fragment.bizManager.getBizNamesInUse();
                Integer requestCode = null;
                // A name in fragment.data is added to the in-use names so it is sent among the
                // excluded names. A positive position is sent as the request id only when there is
                // no name or no list.
                if (fragment.data != null && blacks != null) {
                    blacks.add((String)fragment.data);
                } else {
                    if (fragment.position > 0) {
                        requestCode = fragment.position;
                    }
                }
                fragment.pendingTitle = fragment.handler2.queryRecommendBizs(areaCode, fragment.bizManager.getCityCode(), fragment.startIndex, fragment.bizManager.hasPackage(fragment.startIndex), blacks, requestCode);
            }
        }

        // An empty reply posts nothing. A parse error is printed, and the renderer is still posted
        // with whatever maps were added.
        if(fragment.pendingTitle != null && fragment.pendingTitle != null && fragment.pendingTitle.length() > 0){
            try {
                JSONObject json = new JSONObject(fragment.pendingTitle);
                if (json != null) {
                    JSONArray array = json.optJSONArray("callPackages");
                    if (array != null && array.length() > 0) {
                        for (int i=0; i<array.length();i++) {
                            // Maps are appended to loadedBizs, not replaced, so each run adds the
                            // array's entries again.
                            Map map = new HashMap();
                            JSONObject item = array.getJSONObject(i); // 获取每个对象
                            String title = item.optString("name");
                            String summary = item.optString("summary");
                            int id = item.optInt("id");
                            map.put("bizId", id);
                            map.put("title", title);
                            map.put("summary", summary);
                            fragment.loadedBizs.add(map);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            fragment.handler.post(new RecommendBizRenderRunnable(this));
        }
    }
}
