/*
 * Builds the discover list from the rows array after being posted through the handler, inflating
 * one row per item. Each row's title, image and look tip share one click listener. Each ImageView
 * is registered in two fragment maps, with its image URL in tariffCache and its container in
 * tariffDetails. DiscoverImageLoadThread and DiscoverImageRunnable read those maps. A null or
 * empty array shows the placeholder instead and ends the refresh.
 */
package com.ixnovia;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

class DiscoverItemsRunnable implements Runnable {
    final DiscoverLoadThread loadThread;
    final JSONArray items;

    DiscoverItemsRunnable(DiscoverLoadThread loadThread, JSONArray items) {
        this.loadThread = loadThread;
        this.items = items;
    }

    public void run() {
        LinearLayout linearLayout = (LinearLayout) loadThread.fragment.rootView.findViewById(R.id.discover_list);
        linearLayout.removeAllViews();
        if (null != items && items.length() > 0) {
            for (int index = 0; index < items.length(); index++) {
                final JSONObject item = items.optJSONObject(index);
                //查找布局视图
                View view = View.inflate(loadThread.fragment.rootView.getContext(), R.layout.discover_item, null);
                DiscoverItemClickListener discoverItemClickListener = new DiscoverItemClickListener(this, item);
                TextView titleText = (TextView) view.findViewById(R.id.discover_title);
                //标题
                titleText.setText(item.optString("title"));
                titleText.setOnClickListener(discoverItemClickListener);
                //message
                String message = item.optString("info");
                TextView messageText = (TextView) view.findViewById(R.id.discover_info);
                messageText.setText(message);
                //icon_url
                final ImageView hotImage = (ImageView) view.findViewById(R.id.discover_img);
                hotImage.setOnClickListener(discoverItemClickListener);
                LinearLayout progressBar = (LinearLayout) view.findViewById(R.id.linearLayout_discover_img);
                // The image container is emptied and given a loading view; DiscoverImageRunnable
                // puts the ImageView back once its bitmap arrives.
                progressBar.removeAllViews();
                View loadingView = View.inflate(loadThread.fragment.rootView.getContext(), R.layout.watting_item, null);
                progressBar.addView(loadingView);
                // The URL is the source's base URL with imgPath appended directly, with no
                // separator added.
                loadThread.fragment.tariffCache.put(hotImage, loadThread.fragment.tariffSource.getBaseUrl() + item.optString("imgPath"));
                loadThread.fragment.tariffDetails.put(hotImage, progressBar);
                LinearLayout lookTip = (LinearLayout) view.findViewById(R.id.linearLayout_discover_look_tippack);
                lookTip.setOnClickListener(discoverItemClickListener);
                linearLayout.addView(view);
            }
            // Starting the thread after the loop lets its copy of tariffCache include every row of
            // this build.
            new DiscoverImageLoadThread(this).start();
        } else {
            linearLayout.addView(loadThread.fragment.createTariffView("暂无相关信息"));
            loadThread.fragment.refreshing = false;
        }
    }
}
