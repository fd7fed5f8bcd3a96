/*
 * Background thread that fetches four shop items for the given price and posts a task clearing the
 * fragment's recommendList. Each JSON entry becomes a map of name, title, image URL, price, sold
 * count and id. The map also holds the views of a newly inflated mobile_item layout. Maps go into
 * the caller's items list, and image views into a local list in the same order. ImageLoadThread4
 * then loads the bitmaps and posts the updates that attach each view.
 */
package com.ixnovia;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PriceItemLoader extends Thread {
    final MobileShopFragment fragment;
    final Double price;
    final List items;

    PriceItemLoader(MobileShopFragment fragment, Double price, List items) {
        this.fragment = fragment;
        this.price = price;
        this.items = items;
    }

    @Override
    public void run() {

        // The fetch runs on this thread. The clear is posted afterwards even for a null result, so
        // a failed fetch empties recommendList.
        String ret = fragment.handler8.fetchShopItems(price, 4);
        fragment.handler.post(new ClearItemsTask(this));

        if (null != ret) {
            List imgs = new ArrayList();
            try {
                JSONArray json = new JSONObject(ret).optJSONArray("data");
                if (null != json) {
                    for (int i = 0; i < json.length(); i++) {
                        Map map = new HashMap();
                        JSONObject jsonObject = json.getJSONObject(i);
                        // The explicit empty defaults mean a missing path makes the image URL just
                        // the base URL. A missing name or title becomes an empty string, which the
                        // updater skips.
                        String path = jsonObject.optString("path", "");
                        String itemName = jsonObject.optString("name", "");
                        String title = jsonObject.optString("title", "");
                        // Missing numbers default to 0, giving a price of 0.0, a sold count of 0
                        // and an id of 0.
                        Double planprice = jsonObject.optDouble("planprice", 0);
                        Integer sold = jsonObject.optInt("quantitysold", 0);
                        Integer id = jsonObject.optInt("id", 0);

                        map.put("name", itemName);
                        map.put("title", title);
                        map.put("image", fragment.handler8.getBaseUrl() + path);
                        map.put("price", planprice);
                        map.put("sold", sold);
                        map.put("id", id);

                        // Inflated with no parent on this worker thread. The view joins
                        // recommendList only later, when ItemViewUpdater runs.
                        View recommendItemView = View.inflate(fragment.rootView.getContext(),
                                R.layout.mobile_item, null);
                        ImageView recommendImg = (ImageView) recommendItemView
                                .findViewById(R.id.mobile_image);

                        TextView nameView = (TextView) recommendItemView
                                .findViewById(R.id.mobile_name);
                        TextView titleView = (TextView) recommendItemView
                                .findViewById(R.id.mobile_title);
                        TextView priceView = (TextView) recommendItemView
                                .findViewById(R.id.preferential_price);
                        TextView soldView = (TextView) recommendItemView
                                .findViewById(R.id.mobile_sold);
                        // Kept in step with items.add, so ImageLoadThread4 can pair image i with
                        // map i.
                        imgs.add(recommendImg);

                        map.put("nameView", nameView);
                        map.put("titleView", titleView);
                        map.put("priceView", priceView);
                        map.put("soldView", soldView);

                        map.put("recommendItemView", recommendItemView);

                        items.add(map);
                    }
                }

            } catch (JSONException e) {
                // A parse error is only logged. Maps built before it stay in items and still have
                // their images loaded.
                Log.d(MobileShopFragment.TAG, null, e);
            }
            // Started only for a non-null response. With no parsed entries, its loop does nothing.
            new ImageLoadThread4(this, imgs).start();
        }
    }
}
