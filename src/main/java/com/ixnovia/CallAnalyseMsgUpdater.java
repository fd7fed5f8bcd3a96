/*
 * Runs on the handler's thread to pick the analysis messages that match the loader's position and
 * write them into the two message TextViews.
 */
package com.ixnovia;

import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

class CallAnalyseMsgUpdater implements Runnable {
    final CallAnalyseDataLoader parent;
    final JSONArray rows;

    CallAnalyseMsgUpdater(CallAnalyseDataLoader p, JSONArray r) {
        parent = p;
        rows = r;
    }

    @Override
    public void run() {
        // 解析json数据设置分析提示
        String msg = null;
        String msg2 = null;
        if (rows != null && rows.length() > 0) {
            // Only rows with wtype 1 are used, and each such row whose value is at or below
            // position overwrites msg and msg2, so the last match wins: with values 10 then 30 and
            // position 40 the second row's text shows; with position 20 only the first matches.
            for (int i = 0; i < rows.length(); i++) {
                // 每条json数据
                final JSONObject item = rows.optJSONObject(i);
                // 取出维度
                int wtype = item.optInt("wtype");
                // 取出维度对应值
                int value = item.optInt("value");
                // 维度1的处理
                if (wtype == 1) {
                    if (parent.position >= value) {
                        // Literal "null" text is stripped and each @value becomes the position, so
                        // "@value" with position 40 reads "40".
                        msg = item.optString("msg").replace("null", "")
                                .replace("@value",
                                        Integer.toString(parent.position));
                        msg2 = item.optString("msg2").replace("null", "")
                                .replace("@value",
                                        Integer.toString(parent.position));
                    }
                }
            }
            // 设置提示消息到UI
            if (msg != null)
                ((TextView) parent.fragment.rootView
                        .findViewById(R.id.textView_call_analyse_msg))
                        .setText(msg);
            // A view changes only when some row matched; with no match both keep their old text.
            if (msg2 != null)
                ((TextView) parent.fragment.rootView
                        .findViewById(R.id.textView_call_analyse_msg2))
                        .setText(msg2);
        }
    }
}
