/*
 * Background thread that fetches a brand list, parses its JSON "data" array and inflates one
 * mobile_brand_item view per entry. It does no UI work itself: each entry's view work is posted
 * through the fragment's handler, and each view gets a click listener that opens that brand's
 * list. Entries 0 to 3 go to the first column, 4 to 7 to the second, and the rest to the third. A
 * name/id map for each entry is appended to the caller's items list. The three visibility flags on
 * the fragment are reset first, so the first task for each column can show that column.
 */
package com.ixnovia;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BrandLoader extends Thread {
    final MobileShopFragment fragment;
    final View container;
    final List items;

    BrandLoader(MobileShopFragment fragment, View container, List items) {
        this.fragment = fragment;
        this.container = container;
        this.items = items;
    }

    @Override
    public void run() {

        // The fetch runs on this thread. A null result skips all parsing and leaves the flags and
        // items untouched.
        String ret = fragment.handler8.fetchBrandList(11);
        if (null != ret) {

            fragment.recommendLoaded = false;
            fragment.brandLoaded = false;
            fragment.allLoaded = false;
            try {
                // A response without a "data" array yields no entries. Malformed JSON, or an entry
                // without an integer id, throws JSONException, which is only logged, so entries
                // handled before it remain posted and added.
                JSONArray json = new JSONObject(ret).optJSONArray("data");
                if (null != json) {
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject jsonObj = json.getJSONObject(i);
                        Map map = new HashMap();

                        JSONObject jsonObject = json.getJSONObject(i);
                        String brandName = jsonObject.optString("name");
                        Integer id = jsonObject.getInt("id");

                        map.put("name", brandName);
                        map.put("id", id);

                        // Looked up here, on the worker thread, but only passed to tasks that add
                        // views when the handler runs them.
                        LinearLayout allBrandColumn = (LinearLayout) container.findViewById(R.id.brand_column3);
                        View allBrandItemView = View.inflate(fragment.rootView.getContext(), R.layout.mobile_brand_item, null);

                        TextView brandNameView = (TextView) allBrandItemView.findViewById(R.id.brand_name);
                        // an entry with eleven fields also gets a "more" item in the third column
                        if (11 == jsonObject.length()) {
                            fragment.handler.post(new MoreBrandTask(this, brandNameView, allBrandColumn, allBrandItemView));
                        }

                        // Example: with 10 entries, indices 0 to 3 land in column 1, 4 to 7 in
                        // column 2, and 8 and 9 in column 3.
                        if (i >= 0 && i <= 3) {
                            fragment.handler.post(new BrandColumn1Task(this, brandNameView, brandName, allBrandItemView));
                        } else if (i > 3 && i <= 7) {
                            fragment.handler.post(new BrandColumn2Task(this, brandNameView, brandName, allBrandItemView));
                        } else if (i > 7) {
                            fragment.handler.post(new BrandColumn3Task(this, brandNameView, brandName, allBrandColumn));
                        }

                        allBrandItemView.setOnClickListener(new BrandClickListener(this, id));
                        items.add(map);
                    }
                }

            } catch (JSONException e) {
                Log.d(MobileShopFragment.TAG, null, e);
            }
        }
    }
}
