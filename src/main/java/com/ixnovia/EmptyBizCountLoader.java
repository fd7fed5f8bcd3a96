/*
 * Background thread started by EmptyOptimizeViewUpdater when the optimize fetch returned nothing.
 * It loads the business list at most once per fragment and stores the JSON in bizsJson, where
 * later count loaders and the "more" click handler reuse it. It then posts the "bizs" array to
 * EmptyBizCountSetter on the UI thread.
 */
package com.ixnovia;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Same fetch-once and count logic as BizCountLoader, sharing the fragment's imsi field, and the
 * count goes to numView.
 */
class EmptyBizCountLoader extends Thread {
    final EmptyOptimizeViewUpdater updater;

    EmptyBizCountLoader(EmptyOptimizeViewUpdater emptyOptimizeViewUpdater) {
        this.updater = emptyOptimizeViewUpdater;
    }

    @Override
    public void run() {
        if (this.updater.loader.fragment.bizsJson == null) {
            String provinceCode = this.updater.loader.fragment.smsStats.getProvinceCode();
            if (provinceCode == null) {
                // When smsStats has no province code, the code saved in preferences for this
                // number is used; if none was saved, the fixed default string is passed on.
                provinceCode = this.updater.loader.fragment.rootView.getContext().getSharedPreferences("com.ixrara.ixnovia.SETTING_PREFS_NAME", 0).getString("setting_province_code_" + this.updater.loader.number, "nomath");
            }
            this.updater.loader.fragment.bizsJson = this.updater.loader.fragment.uiHandler.queryBizList(provinceCode, -1, 0, 5);
        }
        // A null or empty JSON string, a missing "bizs" key or zero entries posts nothing, and
        // malformed JSON is only printed, so numView keeps its text.
        if (this.updater.loader.fragment.bizsJson != null && this.updater.loader.fragment.bizsJson.length() > 0) {
            try {
                JSONObject jSONObject = new JSONObject(this.updater.loader.fragment.bizsJson);
                if (jSONObject != null) {
                    JSONArray optJSONArray = jSONObject.optJSONArray("bizs");
                    if (optJSONArray != null && optJSONArray.length() > 0) {
                        this.updater.loader.fragment.handler.post(new EmptyBizCountSetter(this, optJSONArray));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
