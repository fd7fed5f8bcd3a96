/*
 * Background thread that gets analysis rules as JSON from the analysis helper and posts
 * UsagePercentUpdater with the reply's "rows" array. A null reply posts nothing, and a reply that
 * fails to parse is only logged, so the percentage views keep their current text.
 */
package com.ixnovia;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UsageLoader extends Thread {
  final NetReportFragment reportFragment;

  UsageLoader(NetReportFragment reportFragment) {
    this.reportFragment = reportFragment;
  }

  @Override
  public void run() {
    // resultText is cached on the fragment. The ranking is fetched only when no earlier run stored one.
    if (reportFragment.resultText == null) {
      reportFragment.resultText = reportFragment.analysisHelper.getAnalyseRules(0);
    }
    if (reportFragment.resultText != null) {
      try {
        JSONObject jObject = new JSONObject(reportFragment.resultText);
        JSONArray rows = jObject.optJSONArray("rows");
        reportFragment.handler.post(new UsagePercentUpdater(this, rows));
      } catch (JSONException e) {
        Log.d(reportFragment.className, "解析json数据出错", e);
      }
    }
  }
}
