/*
 * Loads one phone's details on a background thread and spreads the result over the fragment and
 * the UI. run fetches JSON text through handler4 and parses it into the fragment cache plus two
 * shared lists, waitingViews for colors and levelViews for contract prices. It then starts
 * ImageLoadThread2, posts one ColorItemTask per color to the fragment handler, splits contract
 * prices into three price tiers rendered by renderLevels, and wires the tier tabs to their switch
 * listeners.
 */
package com.ixnovia;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MobileDetailLoadThread extends Thread {

    /**
     * detailView holds the color list, the tier layouts and their tab buttons; fragment supplies
     * the handlers, cache, params and lists that the helper classes share.
     */
    MobileDetailLoadThread(final MobileDetailFragment fragment, final int mobileId, final View detailView) {
        super();
        this.fragment = fragment;
        this.mobileId = mobileId;
        this.detailView = detailView;
    }

    public void run() {
        String result = this.fragment.handler4.getMobileDetail(mobileId);
        // A null response ends the thread with nothing cached, no image thread and no views built.
        if (result != null) {
            try {
                JSONObject resultSet = new JSONObject(result);
                JSONObject data = resultSet.optJSONObject("data");
                if (data != null) {
                    String name = data.optString("name", "");
                    String img = data.optString("toppath", "");
                    String path = data.optString("path");
                    String title = data.optString("title", "");
                    String introduce = data.optString("introduce", "");
                    String info = data.optString("info");
                    // optInt and optDouble fall back to 0 and 0.0, so once data is parsed phoneId
                    // and the three prices are never null in the cache and pass those checks in
                    // the order listeners.
                    Integer phoneId = data.optInt("id");
                    Double planprice = data.optDouble("planprice", 0.0D);
                    Double phoneprice = data.optDouble("phonePrice", 0.0D);
                    Double maketprice = data.optDouble("maketPrice", 0.0D);
                    JSONArray colors = data.optJSONArray("colors");
                    JSONObject contractPlan = data.optJSONObject("contractPlan");

                    if (colors != null && colors.length() > 0) {
                        // Colors are appended to waitingViews, never replacing it; each entry
                        // holds an id (0 when missing) and a name (empty when missing).
                        for (int index = 0; index < colors.length(); index++) {
                            JSONObject colorObj = colors.getJSONObject(index);
                            Map<String, Object> color = new HashMap<String, Object>();
                            color.put("id", Integer.valueOf(colorObj.optInt("id", 0)));
                            color.put("name", colorObj.optString("name", ""));
                            this.fragment.waitingViews.add(color);
                        }
                    }

                    if (contractPlan != null) {
                        JSONArray contractPrices = contractPlan.optJSONArray("contractPrices");
                        if (contractPrices != null && contractPrices.length() > 0) {
                            // Each contract price becomes a map of id, name and price; a missing
                            // or non-numeric price becomes 0.0, which the tier split below puts in
                            // no tier.
                            for (int index = 0; index < contractPrices.length(); index++) {
                                JSONObject priceObj = contractPrices.getJSONObject(index);
                                Map<String, Object> price = new HashMap<String, Object>();
                                price.put("id", Integer.valueOf(priceObj.optInt("id", 0)));
                                price.put("name", priceObj.optString("name", ""));
                                price.put("price", Double.valueOf(priceObj.optDouble("price", 0.0D)));
                                this.fragment.levelViews.add(price);
                            }
                        }
                    }

                    // These writes come after both loops, so a JSONException from malformed JSON
                    // or a non-object array entry skips them while entries added before the
                    // failure stay in the lists.
                    this.fragment.cache.put("name", name);
                    this.fragment.cache.put("title", title);
                    this.fragment.cache.put("introduce", introduce);
                    this.fragment.cache.put("image", img);
                    this.fragment.cache.put("planprice", planprice);
                    this.fragment.cache.put("phoneprice", phoneprice);
                    this.fragment.cache.put("maketprice", maketprice);
                    this.fragment.cache.put("path", path);
                    this.fragment.cache.put("info", info);
                    this.fragment.cache.put("phoneId", phoneId);
                }


            } catch (JSONException exception) {
                Log.d(MobileDetailFragment.TAG, null, exception);
            }
            // The image thread starts whenever a response arrived, even after a parse failure; it
            // checks the cache itself and stops when image or path is empty.
            new ImageLoadThread2(this).start();
            if (this.fragment.waitingViews != null && this.fragment.waitingViews.size() > 0) {
                for (Map<String, Object> one : (List<Map<String, Object>>) this.fragment.waitingViews) {
                    LinearLayout colors = (LinearLayout) this.detailView.findViewById(R.id.mobile_colors);

                    // Null entries are skipped; each remaining color is posted so ColorItemTask
                    // inflates and adds its row on the handler thread.
                    if (one != null) {
                        this.fragment.handler.post(new ColorItemTask(this, one, colors));
                    }
                }
            }

            if (this.fragment.levelViews != null && this.fragment.levelViews.size() > 0) {
                LinearLayout level1Layout = (LinearLayout) this.detailView.findViewById(R.id.mobile_level1);
                LinearLayout level2Layout = (LinearLayout) this.detailView.findViewById(R.id.mobile_level2);
                LinearLayout level3Layout = (LinearLayout) this.detailView.findViewById(R.id.mobile_level3);

                List<Map<String, Object>> levelViews1 = new ArrayList<Map<String, Object>>();
                List<Map<String, Object>> levelViews2 = new ArrayList<Map<String, Object>>();
                List<Map<String, Object>> levelViews3 = new ArrayList<Map<String, Object>>();

                // Worked split: 58 goes to tier one (above 0, below 108), 108 and 199 to tier two
                // (108 up to below 258), 258 and 388 to tier three, while 0 or a negative price
                // matches no branch and is dropped.
                for (Map<String, Object> contractPrice : (List<Map<String, Object>>) this.fragment.levelViews) {
                    Double price = (Double) contractPrice.get("price");
                    if (price > 0 && price < 108) {
                        levelViews1.add(contractPrice);
                        continue;
                    }
                    if (price >= 108 && price < 258) {
                        levelViews2.add(contractPrice);
                        continue;
                    }
                    if (price >= 258) {
                        levelViews3.add(contractPrice);
                    }
                }

                // Empty tiers are not rendered, so their layouts keep whatever they already
                // contain.
                if (levelViews1.size() > 0) {
                    this.fragment.renderLevels(levelViews1, level1Layout);
                }

                if (levelViews2.size() > 0) {
                    this.fragment.renderLevels(levelViews2, level2Layout);
                }

                if (levelViews3.size() > 0) {
                    this.fragment.renderLevels(levelViews3, level3Layout);
                }

                TextView level1Btn = (TextView) this.detailView.findViewById(R.id.choose_level1);
                TextView level2Btn = (TextView) this.detailView.findViewById(R.id.choose_level2);
                TextView level3Btn = (TextView) this.detailView.findViewById(R.id.choose_level3);

                // Without any contract prices this block is skipped and the tier tabs get no click
                // listeners.
                level1Btn.setOnClickListener(new Level1TabClickListener(this, level1Layout, level2Layout, level3Layout, level3Btn, level2Btn, level1Btn));
                level2Btn.setOnClickListener(new Level2TabClickListener(this, level1Layout, level2Layout, level3Layout, level3Btn, level1Btn, level2Btn));
                level3Btn.setOnClickListener(new Level3TabClickListener(this, level1Layout, level2Layout, level3Layout, level1Btn, level2Btn, level3Btn));
            }
        }
    }

    final MobileDetailFragment fragment;
    final int mobileId;
    final View detailView;
}
