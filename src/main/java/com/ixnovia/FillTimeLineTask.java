/*
 * Rebuilds the timeline list on the UI thread from the "rows" array that TimeLineLoadThread
 * parsed. It clears the container, then either shows the total and adds one item view per row
 * through buildItemView, or adds a single placeholder item when there are no rows.
 */
package com.ixnovia;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

class FillTimeLineTask implements Runnable {
    final TimeLineLoadThread loader;
    final JSONArray rows;

    FillTimeLineTask(TimeLineLoadThread bgthread, JSONArray jsonArray) {
        loader = bgthread;
        rows = jsonArray;
    }

    public void run() {
        LinearLayout timeLineLayout = (LinearLayout)loader.fragment.rootView.findViewById(R.id.linearLayout_time_line_pack);
        timeLineLayout.removeAllViews();
        // rows is null when the reply had no "rows" array, and that case takes the placeholder
        // branch.
        if(rows!=null && rows.length()>0){
            TextView totalTv =(TextView)loader.fragment.rootView.findViewById(R.id.linearLayout_time_line_total);
            // For example, 3 rows give "已记录事件3件"; the empty branch leaves this total text
            // unchanged.
            totalTv.setText("已记录事件"+rows.length()+"件");
            for(int i=0;i<rows.length();i++){
                // optJSONObject yields null for an element that is not an object, and that null is
                // passed on to buildItemView.
                JSONObject jo = rows.optJSONObject(i);
                timeLineLayout.addView(loader.fragment.buildItemView(jo));
            }
        }else{
            timeLineLayout.addView(loader.fragment.buildTariffItem("暂无记录显示"));
        }
    }
}
