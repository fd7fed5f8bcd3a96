/*
 * Fetches the analysis rules text in the background, parses it as JSON and posts its rows array to
 * CallAnalyseMsgUpdater on the fragment's handler, which writes the messages to the screen.
 */
package com.ixnovia;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CallAnalyseDataLoader extends Thread {
    final CallAnalyseFragment fragment;
    final int position;

    CallAnalyseDataLoader(CallAnalyseFragment f, int p) {
        fragment = f;
        position = p;
    }

    /**
     * Runs off the UI thread; the label is kept on the fragment, so later runs skip getAnalyseRules.
     */
    @Override
    public void run() {
        // 分析提示不存在时，重新获取
        if (fragment.label == null) {
            fragment.label = fragment.uiHandler
                    .getAnalyseRules(1);
        }
        // If getAnalyseRules returned null nothing is posted, and the next run asks again.
        if (fragment.label != null) {
            try {
                JSONObject json = new JSONObject(fragment.label);
                // rows is null when the key is missing; the updater treats that as nothing to
                // show.
                final JSONArray rows = json.optJSONArray("rows");
                // 发表消息到handler上执行
                fragment.handler.post(new CallAnalyseMsgUpdater(this, rows));
            } catch (JSONException e) {
                Log.d(fragment.className2, "解析json数据出错", e);
            }
        }
    }
}
