/*
 * Fills the recommended app section from fragment.items: one inflated row per item with name and
 * info, an icon fetched by a separate AppIconLoader thread, and the count in the heading, so 3
 * items show "(3)". Earlier rows are removed first, so running it again does not duplicate them;
 * when items is null or empty nothing changes and the section stays as it was.
 */
package com.ixnovia;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.util.BitmapCache;

import java.util.Map;

// 动态添加推荐APP列表
class RecommendAppListUpdater implements Runnable {
    final BizViewFragment fragment;

    RecommendAppListUpdater(BizViewFragment f) {
        fragment = f;
    }

    @Override
    public void run() {
        // 添加推荐APP列表
        if (fragment.items != null && fragment.items.size() > 0) {
            final LinearLayout recommendAppList = ((LinearLayout) fragment.rootView
                    .findViewById(R.id.recommend_app_list));
            recommendAppList.removeAllViews();
            for (Map<?, ?> item : (java.util.List<Map<?, ?>>) fragment.items) {
                final View layout = View.inflate(fragment.rootView.getContext(),
                        R.layout.recommend_biz_item, null);
                final TextView textViewTitle = (TextView) layout
                        .findViewById(R.id.biz_view_item_title);
                final TextView textViewSummery = (TextView) layout
                        .findViewById(R.id.biz_view_item_info);
                final ImageView imageViewIcon = (ImageView) layout
                        .findViewById(R.id.biz_view_item_image);

                textViewTitle.setText(String.valueOf(item.get("name")));
                textViewSummery.setText(String.valueOf(item.get("info")));
                recommendAppList.addView(layout);

                // String.valueOf turns a missing path into the text "null", so that comparison is
                // what skips items without an icon.
                if (String.valueOf(item.get("path")) != null
                        && !"null".equals(String.valueOf(item.get("path")))) {
                    // Each icon gets its own BitmapCache and thread; the row is already added, so
                    // its text shows while the icon loads.
                    BitmapCache loader = new BitmapCache(fragment.rootView.getContext());
                    new AppIconLoader(this, loader, item, imageViewIcon).start();
                }
            }
            ((LinearLayout) fragment.rootView.findViewById(R.id.linearLayout_recommend_app))
                    .setVisibility(View.VISIBLE);
            ((TextView) fragment.rootView.findViewById(R.id.recommend_app_quantity)).setText("("
                    + fragment.items.size() + ")");
        }
    }
}
