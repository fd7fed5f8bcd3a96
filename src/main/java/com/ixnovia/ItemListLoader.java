/*
 * Background thread that fetches eight recommended items and posts a task that clears the
 * fragment's brandList. For each JSON entry it builds a map of id, name, title, image URL, price
 * and sold count. The map also holds the views of a newly inflated mobile_item layout. Maps are
 * appended to the caller's items list, and image views to a local list in the same order.
 * ListImageLoadThread2 then loads the bitmaps and posts the view updates that add each item to
 * brandList.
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

class ItemListLoader extends Thread {
    final MobileShopFragment fragment;
    final List items;

    ItemListLoader(MobileShopFragment fragment, List items) {
        this.fragment = fragment;
        this.items = items;
    }

    @Override
    public void run() {
        // The fetch runs on this thread before the clear is posted, so the old views stay visible
        // until the response arrives.
        String ret = fragment.handler8.fetchRecommendList(8);
        // Posted even when the fetch returns null, so a failed fetch leaves brandList empty.
        fragment.handler.post(new ClearListTask(this));
        if (null != ret) {
            List imgs = new ArrayList();
            try {
                JSONArray json = new JSONObject(ret).optJSONArray("data");
                if (null != json) {
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject jsonObj = json.getJSONObject(i);
                        Map map = new HashMap();

                        JSONObject jsonObject = json.getJSONObject(i);
                        String path = jsonObject.optString("path");
                        String itemName = jsonObject.optString("name");
                        String title = jsonObject.optString("title");
                        // Missing numeric fields default to 0. An item without planprice therefore
                        // shows as "0.0元".
                        Double planprice = jsonObject.optDouble("planprice", 0);
                        Integer sold = jsonObject.optInt("quantitysold", 0);
                        Integer id = jsonObject.optInt("id", 0);

                        map.put("id", id);
                        map.put("name", itemName);
                        map.put("title", title);
                        // The path is appended to the base URL as is. A missing path gives an
                        // empty string, so the URL is just the base URL and is still non-empty.
                        map.put("image", fragment.handler8.getBaseUrl() + path);
                        map.put("price", planprice);
                        map.put("sold", sold);

                        View recommendItemView = View.inflate(fragment.rootView.getContext(), R.layout.mobile_item, null);

                        ImageView recommendImg = (ImageView) recommendItemView.findViewById(R.id.mobile_image);

                        TextView nameView = (TextView) recommendItemView.findViewById(R.id.mobile_name);
                        TextView titleView = (TextView) recommendItemView.findViewById(R.id.mobile_title);
                        TextView priceView = (TextView) recommendItemView.findViewById(R.id.preferential_price);
                        TextView soldView = (TextView) recommendItemView.findViewById(R.id.mobile_sold);

                        // Kept in step with items.add below. Image i matches map i only if items
                        // was empty when this load began.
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
                // A parse error is only logged. Maps built before it stay in items, and the image
                // thread still starts for them.
                Log.d(MobileShopFragment.TAG, null, e);
            }

            // Started only when the fetch returned a string, even if no entries were parsed.
            new ListImageLoadThread2(this, imgs).start();
        }
    }
}
