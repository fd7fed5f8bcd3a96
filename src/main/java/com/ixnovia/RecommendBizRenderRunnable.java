/*
 * Rebuilds the recommended list from fragment.loadedBizs. One row is inflated per map, showing its
 * title and summary, with a click listener that opens that item.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Map;

class RecommendBizRenderRunnable implements Runnable {

    final RecommendBizLoadThread loadThread;

    RecommendBizRenderRunnable(RecommendBizLoadThread loadThread) {
        this.loadThread = loadThread;
    }

    @Override
    public void run() {
        LinearLayout layout = (LinearLayout)loadThread.fragment.rootView.findViewById(R.id.recommend_biz_list); // 推荐业务列表
        // Clearing first keeps rows from piling up when the renderer is posted again.
        layout.removeAllViews(); // 清空
        // A null or empty list leaves the cleared layout, and does not change the section's
        // visibility or count.
        if (loadThread.fragment.loadedBizs != null && loadThread.fragment.loadedBizs.size() > 0) {
            Iterator iterator = loadThread.fragment.loadedBizs.iterator();
            while(iterator.hasNext()) {
                final Map bizMap = (Map) iterator.next();
                View contentView = View.inflate(loadThread.fragment.rootView.getContext(), R.layout.recommend_biz_item, null);
                TextView titleView = (TextView) contentView.findViewById(R.id.biz_view_item_title);
                TextView infoView = (TextView) contentView.findViewById(R.id.biz_view_item_info);
                // String.valueOf turns a missing title or summary into the text null.
                titleView.setText(String.valueOf(bizMap.get("title")));
                infoView.setText(String.valueOf(bizMap.get("summary")));
                layout.addView(contentView);
                contentView.setOnClickListener(new RecommendBizClickListener(this, bizMap));
            }
            LinearLayout recommendLayout = (LinearLayout)loadThread.fragment.rootView.findViewById(R.id.linearLayout_recommend_biz);
            recommendLayout.setVisibility(View.VISIBLE);
            TextView quantityTextView = (TextView)loadThread.fragment.rootView.findViewById(R.id.recommend_quantity);
            // The count appears in parentheses, for example (3) for three maps.
            quantityTextView.setText("(" + loadThread.fragment.loadedBizs.size() + ")");

        }

    }
}
