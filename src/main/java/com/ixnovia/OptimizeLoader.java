/*
 * Background thread that fetches the optimize result for a number and turns its "result" object
 * into a list of maps: one per item, plus an optional "checkTariff" entry. It stores the title,
 * info and list size in the fragment's tagCache, then posts OptimizeViewUpdater, which reads those
 * values back. It also wires the "more" view, where a click hands the list to
 * TariffOptimizeFragment and a long click refreshes the data service. When the fetch returns null,
 * it posts EmptyOptimizeViewUpdater instead.
 */
package com.ixnovia;

import android.widget.TextView;

import com.ixrara.ixnovia.model.ArticleInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OptimizeLoader extends Thread {
    final TariffCloudFragment fragment;
    final String number;

    OptimizeLoader(TariffCloudFragment tariffCloudFragment, String number) {
        this.fragment = tariffCloudFragment;
        this.number = number;
    }

    @Override
    public void run() {
        String optimizeJson = this.fragment.uiHandler.fetchOptimizeResult(this.number);
        // Created before parsing, so the click listener below always gets a list, which may be
        // empty.
        List arrayList = new ArrayList();
        if (optimizeJson != null) {
            try {
                // A missing "result" object leaves the list empty and tagCache unchanged, yet the
                // views are still updated below from whatever tagCache already holds.
                JSONObject optJSONObject = new JSONObject(optimizeJson).optJSONObject("result");
                if (optJSONObject != null) {
                    // optString returns "" for absent keys, so a missing title shows as empty text
                    // rather than null.
                    String optString = optJSONObject.optString("title2");
                    String optString2 = optJSONObject.optString("info2");
                    JSONArray optJSONArray = optJSONObject.optJSONArray("items");
                    if (optJSONArray != null) {
                        // Array entries that are not objects are skipped, so the list can be
                        // shorter than the "items" array.
                        for (int i = 0; i < optJSONArray.length(); i++) {
                            JSONObject optJSONObject2 = optJSONArray.optJSONObject(i);
                            if (optJSONObject2 != null) {
                                String str3;
                                Map hashMap = new HashMap();
                                // Each item map carries bizId (-1 when absent), tip, tipInfo, type
                                // and name, plus four call-package keys filled either from
                                // "callPackage" or from defaults.
                                Integer valueOf = Integer.valueOf(optJSONObject2.optInt("bizId", -1));
                                String optString3 = optJSONObject2.optString("tip");
                                String optString4 = optJSONObject2.optString("tipInfo");
                                String optString5 = optJSONObject2.optString("type");
                                String optString6 = optJSONObject2.optString("name");
                                hashMap.put("bizId", valueOf);
                                hashMap.put("tip", optString3);
                                hashMap.put("tipInfo", optString4);
                                hashMap.put("type", optString5);
                                hashMap.put("name", optString6);
                                JSONObject optJSONObject3 = optJSONObject2.optJSONObject("callPackage");
                                if (optJSONObject3 != null) {
                                    String optString7 = optJSONObject3.optString("name");
                                    // The local is reused here: bizId was already put into the
                                    // map, so overwriting it only changes what is stored under
                                    // "useCount".
                                    valueOf = Integer.valueOf(optJSONObject3.optInt("useCount", 0));
                                    Integer valueOf2 = Integer.valueOf(optJSONObject3.optInt("openType", 0));
                                    Boolean valueOf3 = Boolean.valueOf(optJSONObject3.optBoolean("cancelType"));
                                    hashMap.put("bizName", optString7);
                                    hashMap.put("useCount", valueOf);
                                    hashMap.put("cancelType", valueOf3);
                                    hashMap.put("openType", valueOf2);
                                } else {
                                    // Without a call package the item still gets every key: a
                                    // fixed unknown-name label, zero useCount and openType, and
                                    // cancelType false. Readers of the map therefore always find
                                    // all four keys.
                                    str3 = "未知";
                                    valueOf = Integer.valueOf(0);
                                    Boolean valueOf4 = Boolean.valueOf(false);
                                    Integer valueOf5 = Integer.valueOf(0);
                                    hashMap.put("bizName", str3);
                                    hashMap.put("useCount", valueOf);
                                    hashMap.put("cancelType", valueOf4);
                                    hashMap.put("openType", valueOf5);
                                }
                                arrayList.add(hashMap);
                            }
                        }
                    }
                    // The check-tariff entry, when present, is appended after all items as a
                    // single-key map holding an ArticleInfo, so consumers must tell it apart from
                    // item maps by its "checkTariff" key.
                    JSONObject jSONObject = optJSONObject.optJSONObject("checkTariff");
                    if (jSONObject != null) {
                        // JSON to setter mapping: cmd to subtitle, sender to summary, tariffId to
                        // type, tariffName to name, tariffInfo to imageUrl; useCount, tip and
                        // tipInfo keep their names.
                        ArticleInfo articleInfo = new ArticleInfo();
                        articleInfo.setSubtitle(jSONObject.optString("cmd"));
                        articleInfo.setSummary(jSONObject.optString("sender"));
                        articleInfo.setType(jSONObject.optInt("tariffId"));
                        articleInfo.setName(jSONObject.optString("tariffName"));
                        articleInfo.setImageUrl(jSONObject.optString("tariffInfo"));
                        articleInfo.setUseCount(Integer.valueOf(jSONObject.optInt("useCount")));
                        articleInfo.setTip(jSONObject.optString("tip"));
                        articleInfo.setTipInfo(jSONObject.optString("tipInfo"));
                        Map hashMap2 = new HashMap();
                        hashMap2.put("checkTariff", articleInfo);
                        arrayList.add(hashMap2);
                    }
                    this.fragment.tagCache.put("title", optString);
                    this.fragment.tagCache.put("info", optString2);
                    // The size counts item maps plus the check-tariff entry, so two items and a
                    // checkTariff give 3; the view updater shows this number.
                    this.fragment.tagCache.put("size", Integer.valueOf(arrayList.size()));
                }
            } catch (JSONException e) {
                // Parse errors are only printed. The items added before the error stay in the
                // list, tagCache keeps its earlier values, and the views are still updated below.
                e.printStackTrace();
            }
            TextView textView7 = (TextView) this.fragment.rootView.findViewById(R.id.optimize_num);
            TextView textView6 = (TextView) this.fragment.rootView.findViewById(R.id.optimize_title);
            TextView textView8 = (TextView) this.fragment.rootView.findViewById(R.id.optimize_info);
            TextView textView3 = (TextView) this.fragment.rootView.findViewById(R.id.optimize_subtitle);
            TextView textView2 = (TextView) this.fragment.rootView.findViewById(R.id.optimize_num_tip);
            // The views are looked up here and handed over, so the posted task only sets text;
            // this constructor takes them as title, info, num, subtitle, num tip.
            this.fragment.handler.post(new OptimizeViewUpdater(this, textView6, textView8, textView7, textView3, textView2));
            TextView textView9 = (TextView) this.fragment.rootView.findViewById(R.id.more_optimize);
            // Each run installs fresh listeners that capture this run's list, replacing those of
            // any earlier run.
            textView9.setOnClickListener(new OptimizeMoreClickListener(this, arrayList));
            // The long click forces a data refresh and returns true, so no normal click fires
            // after it.
            textView9.setOnLongClickListener(new OptimizeLongClickListener(this));
        } else {
            // A null fetch means no result: tagCache and any earlier "more" listeners are left as
            // they were, and the empty-state task shows fixed texts.
            TextView textView = (TextView) this.fragment.rootView.findViewById(R.id.optimize_num);
            TextView textView2 = (TextView) this.fragment.rootView.findViewById(R.id.optimize_title);
            TextView textView3 = (TextView) this.fragment.rootView.findViewById(R.id.optimize_info);
            TextView textView4 = (TextView) this.fragment.rootView.findViewById(R.id.optimize_subtitle);
            TextView textView5 = (TextView) this.fragment.rootView.findViewById(R.id.optimize_num_tip);
            // Argument order differs from the branch above.
            this.fragment.handler.post(new EmptyOptimizeViewUpdater(this, textView2, textView3, textView4, textView5, textView));
        }
    }
}
