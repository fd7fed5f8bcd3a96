/*
 * Applies the analysis rows to the report. Each row has a type, a threshold value and a percent
 * text; type 0 rows are tested against the month's total and type 1 rows against the month's used
 * amount. For each type, the last row in array order whose threshold is reached wins. Types with
 * no match show "0%", and null or empty rows change nothing.
 */
package com.ixnovia;

import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

class UsagePercentUpdater implements Runnable {
  final UsageLoader loader;
  final JSONArray rows;

  UsagePercentUpdater(UsageLoader loader, JSONArray rows) {
    this.loader = loader;
    this.rows = rows;
  }

  @Override
  public void run() {
    if (rows != null && rows.length() > 0) {
      String total = "0%";
      String use = "0%";
      String msg = null;
      for (int i = 0; i < rows.length(); i++) {
        JSONObject jRow = rows.optJSONObject(i);
        int wtype = jRow.optInt("wtype");
        int value = jRow.optInt("value");
        switch (wtype) {
          case 0:
            if (loader.reportFragment.monthTotal >= value) {
              total = jRow.optString("percent");
            }
            break;
          case 1:
            if (loader.reportFragment.monthUsed >= value) {
              use = jRow.optString("percent");
              // The message drops every "null" substring and replaces "@value" with monthUsed; for
              // example, "used @value M" with 120.5 becomes "used 120.5 M".
              msg = jRow.optString("msg").replace("null", "").replace("@value", Double.toString(loader.reportFragment.monthUsed));
            }
            break;
        }
      }
      ((TextView) loader.reportFragment.rootView.findViewById(R.id.textView_month_total_per)).setText(total);
      ((TextView) loader.reportFragment.rootView.findViewById(R.id.textView_month_use_per)).setText(use);
      if (msg != null) {
        ((TextView) loader.reportFragment.rootView.findViewById(R.id.textView_analyse_msg)).setText(msg);
      }
    }
  }
}
