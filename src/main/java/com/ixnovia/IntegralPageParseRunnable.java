/*
 * Turns one exchange-list page response into row maps and updates the list UI; it runs on the
 * handler's thread after IntegralPageLoadThread posts it. Each item under "data" becomes a map of
 * id, name, brand, integrals, full image URL and summary, appended to the list the load thread
 * holds. After the items are added, the adapter is notified and the loading footer is removed. An
 * empty page or a null response removes the footer and puts a message view into noResultLayout
 * instead. Clearing rankLoading on success is what lets IntegralScrollListener request the
 * following page.
 */
package com.ixnovia;

import android.util.Log;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class IntegralPageParseRunnable implements Runnable {
    final IntegralPageLoadThread task;
    final String response;

    IntegralPageParseRunnable(IntegralPageLoadThread _task, String _result) {
        this.task = _task;
        this.response = _result;
    }

    @Override
    public void run() {
        if (response != null) {
            try {
                JSONObject js = new JSONObject(response);
                JSONArray items = js.optJSONArray("data");
                // maxPage defaults to 1. IntegralScrollListener loads more only while currentPage
                // is below this value, so a response without maxPage ends paging after the first
                // page.
                task.fragment.rankTotalPages = js.optInt("maxPage", 1);
                if (items != null && items.length() > 0) {
                    // On page 1 the old rows are dropped, so that page replaces the list; later
                    // pages append to it.
                    if (task.fragment.currentPage == 1) {
                        task.list.clear();
                    }
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        Map<String, Object> map = new HashMap<String, Object>();
                        // A missing id becomes 0, and IntegralItemClickListener later passes that
                        // 0 to the detail fragment's setPosition on a tap.
                        Integer id = item.optInt("id", 0);
                        String name = item.optString("name");
                        String brand = item.optString("brand", "暂无");
                        // Both the text "null" (a JSON null read through optString) and an empty
                        // string become the placeholder brand text.
                        brand = "null".equals(brand) || "".equals(brand) ? "暂无" : brand;
                        Integer integral = item.optInt("integrals");
                        String image = item.optString("image");
                        String summary = item.optString("summary", "");
                        map.put("id", id);
                        map.put("name", name);
                        map.put("brand", brand);
                        map.put("integrals", integral);
                        // Image paths are stored already joined to the base URL, so an item with
                        // no image still gets the base URL alone.
                        map.put("image", task.fragment.dataSource.getBaseUrl() + image);
                        map.put("summary", summary);

                        task.list.add(map);
                    }
                    System.out.println("----1----" + task.fragment.exchangeListView);
                    task.fragment.exchangeAdapter.notifyDataSetChanged();

                    // removeFooterView just returns false when the footer is not attached, so no
                    // check that the footer was shown is needed.
                    task.fragment.exchangeListView.removeFooterView(task.fragment.exchangeFooter);
                    // The page is in, so the scroll listener may ask for the next one.
                    task.fragment.rankLoading = false;
                } else {
                    task.fragment.exchangeListView.removeFooterView(task.fragment.exchangeFooter);
                    // noResultLayout is emptied before the message is added, so repeated empty
                    // results show only one message.
                    View tip = task.fragment.createTariffItem("您的积分暂时没有能兑换的商品，继续加油吧！");
                    task.fragment.noResultLayout.removeAllViews();
                    task.fragment.noResultLayout.addView(tip);
                }
            } catch (JSONException e) {
                // A malformed response is only logged, and the rows already in the list stay as
                // they were.
                Log.d(IntegralExchangeFragment.TAG, null, e);
            }
        } else {
            task.fragment.exchangeListView.removeFooterView(task.fragment.exchangeFooter);
            View tip = task.fragment.createTariffItem("暂时没有能兑换的商品");
            task.fragment.noResultLayout.removeAllViews();
            task.fragment.noResultLayout.addView(tip);
        }
    }
}
