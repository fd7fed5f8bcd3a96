/*
 * Background thread that, when the optimize result has no items, fetches the business list for the
 * user's province once and caches the raw JSON on the fragment. It then posts the list's "bizs"
 * array to the UI handler so BizCountSetter can show how many businesses there are.
 */
package com.ixnovia;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BizCountLoader extends Thread {
    final OptimizeViewUpdater updater;

    BizCountLoader(OptimizeViewUpdater optimizeViewUpdater) {
        this.updater = optimizeViewUpdater;
    }

    @Override
    public void run() {
        // The biz list is fetched once and kept on the fragment
        if (this.updater.loader.fragment.bizsJson == null) {
            String provinceCode = this.updater.loader.fragment.smsStats.getProvinceCode();
            if (provinceCode == null) {
                // When smsStats has no province code, a preference key built from this number is
                // read, so for number N the key is "setting_province_code_N"; if that key is
                // absent too, the fixed default string is passed to queryBizList.
                provinceCode = this.updater.loader.fragment.rootView.getContext().getSharedPreferences("com.ixrara.ixnovia.SETTING_PREFS_NAME", 0).getString("setting_province_code_" + this.updater.loader.number, "nomath");
            }
            this.updater.loader.fragment.bizsJson = this.updater.loader.fragment.uiHandler.queryBizList(provinceCode, -1, 0, 5);
        }
        // A null or empty JSON string, a missing "bizs" array or an empty array posts nothing, so
        // numView keeps whatever text it had.
        if (this.updater.loader.fragment.bizsJson != null && this.updater.loader.fragment.bizsJson.length() > 0) {
            try {
                JSONObject jSONObject = new JSONObject(this.updater.loader.fragment.bizsJson);
                if (jSONObject != null) {
                    JSONArray optJSONArray = jSONObject.optJSONArray("bizs");
                    if (optJSONArray != null && optJSONArray.length() > 0) {
                        this.updater.loader.fragment.handler.post(new BizCountSetter(this, optJSONArray));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
