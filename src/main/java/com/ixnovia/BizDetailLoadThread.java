/*
 * Loads one item's detail off the view thread. The reply is fetched once into fragment.lastQuery:
 * by name when fragment.data is set, or by id when position is positive. A cached reply is reused
 * without a query. The result picks which runnable is posted to fragment.handler: bind, empty or
 * error. When offline with nothing cached, the subscribe runnable is posted, followed by the empty
 * one.
 */
package com.ixnovia;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class BizDetailLoadThread extends Thread {

    final BizViewFragment fragment;

    BizDetailLoadThread(BizViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.lastQuery == null) {
            if (fragment.isNetworkAvailable()) {
                // The waiting view is posted before the blocking query and the hide after it, so
                // the two run in that order.
                fragment.handler.post(new ShowWaitingRunnable(this));
                if (fragment.data != null) {
                    fragment.lastQuery = fragment.handler2.queryBizDetailByName(fragment.bizManager.getProvinceCode(), fragment.bizManager.getCityCode(), (String)fragment.data);
                } else {
                    if (fragment.position > 0) {
                        fragment.lastQuery = fragment.handler2.queryBizDetailById(fragment.position);
                    }
                }
                fragment.handler.post(new HideWaitingRunnable(this));
            } else {
                fragment.handler.post(new BizDetailSubscribeRunnable(this));
            }
        }
        // Only text that starts with { and ends with } is parsed. A null or other reply is cleared
        // and handled as empty.
        if (fragment.lastQuery != null && fragment.lastQuery.startsWith("{") && fragment.lastQuery.endsWith("}")) {
            try {
                JSONObject json = new JSONObject(fragment.lastQuery);
                JSONObject bizDetail = json.optJSONObject("bizDetail");
                if (bizDetail != null) {
                    fragment.handler.post(new BizDetailBindRunnable(this, bizDetail));
                } else {
                    // Clearing lastQuery makes the next run query again instead of reusing a reply
                    // that had no bizDetail.
                    fragment.lastQuery = null;
                    fragment.handler.post(new BizDetailEmptyRunnable(this));
                }
            } catch (JSONException e) {
                Log.e(BizViewFragment.TAG, "解析帮助json数据出错", e);
                fragment.handler.post(new BizDetailErrorRunnable(this));
            }
        } else {
            fragment.lastQuery = null;
            // 未能查出业务详情
            fragment.handler.post(new BizDetailEmptyRunnable(this));
        }
    }
}
