/*
 * Fills the call-pack section from a map of statistics, using only its "call" entry. If that entry
 * exists, the remaining amount goes into the remaining-text view and each child item becomes a row
 * built by the fragment. If it is absent, the remaining view shows 0 and one padded notice row
 * replaces the layout.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.ixnovia.model.StatisticsItem;

import java.util.List;
import java.util.Map;

class CallPackUpdater implements Runnable {
    final CallFragment fragment;
    final Map map;

    CallPackUpdater(CallFragment callFragment, Map map1) {
        fragment = callFragment;
        map = map1;
    }

    @Override
    public void run() {
        LinearLayout linearlayout = (LinearLayout) fragment.rootView
                .findViewById(R.id.linearLayout_call_pack);
        TextView textview = (TextView) fragment.rootView.findViewById(R.id.textView_call_lave);
        StatisticsItem datastatisticsitem = (StatisticsItem) map
                .get("call");
        if (datastatisticsitem != null) {
            textview.setText(datastatisticsitem.getRemaining().toString());
            List list = (List) datastatisticsitem.getItems();
            // The layout is cleared only when there are child items, so an entry with no items
            // leaves the previous rows in place.
            if (list != null && list.size() > 0) {
                linearlayout.removeAllViews();
                for (int i = 0; i < list.size(); i++) {
                    StatisticsItem datastatisticsitem1 = (StatisticsItem) list
                            .get(i);
                    View view = fragment.buildPackItem(datastatisticsitem1, "");
                    linearlayout.addView(view);
                }
            }
        } else {
            textview.setText("0");
            TextView textview1 = new TextView(fragment.rootView.getContext());
            // The padding is read from a dimension resource, converted to whole pixels and applied
            // on all four sides.
            int i = (int) fragment.resources.getDimension(R.dimen.px15);
            textview1.setPadding(i, i, i, i);
            textview1.setTextColor(fragment.resources.getColor(R.color.black));
            textview1.setText("\u60A8\u672A\u8BA2\u8D2D\u8BED\u97F3\u5957\u9910");
            linearlayout.removeAllViews();
            linearlayout.addView(textview1);
        }
    }
 }
