/*
 * Applies one rank-list page response on the handler's thread. Each item in "data" becomes a map
 * of id, name, integrals, full image URL and summary, appended to the load thread's list. After
 * the items are added, rankAdapter is notified and rankFooter is removed. An empty page or a null
 * response removes the footer and shows a message in noResultLayout2 instead. It updates
 * totalPages and clears loading, the two fields RankScrollListener checks before requesting more.
 */
package com.ixnovia;

import android.util.Log;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RankPageParseRunnable implements Runnable {
    final RankPageLoadThread task;
    final String response;

    RankPageParseRunnable(RankPageLoadThread _task, String _response) {
        this.task = _task;
        this.response = _response;
    }

    @Override
    public void run() {
        if (response != null) {
            try {
                JSONObject js = new JSONObject(response);
                JSONArray items = js.optJSONArray("data");
                // totalPages defaults to 1 when maxPage is absent. RankScrollListener stops paging
                // once currentRankPage reaches totalPages.
                task.fragment.totalPages = js.optInt("maxPage", 1);
                if (items != null && items.length() > 0) {
                    // Page 1 replaces the existing rows; any later page appends.
                    if (task.fragment.currentRankPage == 1) {
                        task.list.clear();
                    }
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        Map<String, Object> map = new HashMap<String, Object>();
                        // Unlike the exchange rows, these maps have no brand key. A missing id
                        // becomes 0.
                        Integer id = item.optInt("id", 0);
                        String name = item.optString("name");
                        Integer integral = item.optInt("integrals");
                        String image = item.optString("image");
                        String summary = item.optString("summary", "");
                        map.put("id", id);
                        map.put("name", name);
                        map.put("integrals", integral);
                        // Storing the base URL plus the path means an item with no image still
                        // holds a non-empty string, namely the base URL alone.
                        map.put("image", task.fragment.dataSource.getBaseUrl() + image);
                        map.put("summary", summary);

                        task.list.add(map);
                    }
                    System.out.println("----4----" + task.fragment.rankListView);
                    task.fragment.rankAdapter.notifyDataSetChanged();
                    // Removing a footer that is not attached just returns false, so this works
                    // whether or not ShowRankFooterRunnable has run.
                    task.fragment.rankListView.removeFooterView(task.fragment.rankFooter);
                    // The page is in, so the scroll listener may ask for the next one.
                    task.fragment.loading = false;
                } else {
                    task.fragment.rankListView.removeFooterView(task.fragment.rankFooter);
                    // The message view replaces whatever noResultLayout2 held, so only one message
                    // is shown.
                    View tip = task.fragment.createTariffItem("暂无积分礼品信息");
                    task.fragment.noResultLayout2.removeAllViews();
                    task.fragment.noResultLayout2.addView(tip);
                }
            } catch (JSONException e) {
                // A malformed response is only logged, and the rows already shown stay.
                Log.d(IntegralExchangeFragment.TAG, null, e);
            }
        } else {
            task.fragment.rankListView.removeFooterView(task.fragment.rankFooter);
            View tip = task.fragment.createTariffItem("暂无积分礼品信息");
            task.fragment.noResultLayout2.removeAllViews();
            task.fragment.noResultLayout2.addView(tip);
        }
    }
}
