/*
 * Background thread that sends the fragment's subscriberId and the chosen userId through
 * uiHandler.submitUserTag. It then parses the JSON object reply and acts on its success flag and
 * its msg text.
 */
package com.ixnovia;

import android.text.TextUtils;
import android.util.Log;

import com.ixrara.util.DownloadUtils;

import org.json.JSONException;
import org.json.JSONObject;

class HelpFetchThread extends Thread {
    final SelectUserTagFragment fragment;

    HelpFetchThread(SelectUserTagFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        String result = this.fragment.uiHandler.submitUserTag(this.fragment.subscriberId, this.fragment.userId);
        // Parsing is tried only when the reply is not empty, starts with { and ends with }. Any
        // other reply is dropped without a log entry.
        if (!DownloadUtils.isEmpty(result) && result.startsWith("{") && result.endsWith("}")) {
            try {
                JSONObject json = new JSONObject(result);
                String msg = json.optString("msg", "");
                Boolean success = json.optBoolean("success", false);
                // On success, onKeyDown receives key code 4, called directly from this thread. The
                // toast below is posted whether success was true or false, as long as msg is not
                // empty.
                if (success.booleanValue()) {
                    this.fragment.mainActivity.onKeyDown(4, null);
                }

                if (!TextUtils.isEmpty(msg)) {
                    this.fragment.handler.post(new HelpToast(this, msg));
                }
            } catch (JSONException e) {
                Log.e(SelectUserTagFragment.TAG, "解析帮助json数据出错", e);
            }
        }

    }
}
