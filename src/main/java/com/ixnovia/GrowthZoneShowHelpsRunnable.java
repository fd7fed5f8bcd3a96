/*
 * Shows the growth-zone help list on the UI thread from the maps GrowthZoneLoadThread parsed. On
 * the first run it builds a vertical LinearLayout and caches it in fragment.helpContainer. It adds
 * one row per map through fragment.createHelpItem, or a single no-help placeholder row when the
 * list is empty. Later runs skip building and reattach the cached container;
 * GrowthZoneResetClickListener clears it to force a rebuild.
 */
package com.ixnovia;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

class GrowthZoneShowHelpsRunnable implements Runnable {

    final GrowthZoneLoadThread loadThread;
    final List helps;

    GrowthZoneShowHelpsRunnable(GrowthZoneLoadThread loadThread, List helps) {
        this.loadThread = loadThread;
        this.helps = helps;
    }

    @Override
    public void run() {
        if (loadThread.fragment.helpContainer == null) {
            loadThread.fragment.helpContainer = new LinearLayout(loadThread.fragment.rootView.getContext());
            loadThread.fragment.helpContainer.setOrientation(LinearLayout.VERTICAL);
            // An empty list also arrives when the JSON had no helps array or an empty one.
            if (helps.size() > 0) {
                loadThread.listLayout.removeAllViews();
                for (Iterator iterator = helps.iterator(); iterator.hasNext(); ) {
                    Map map = (Map) iterator.next();
                    View listItem = loadThread.fragment.createHelpItem(map);
                    loadThread.fragment.helpContainer.addView(listItem);
                }
            } else {
                View tariff_item = View.inflate(loadThread.fragment.rootView.getContext(), R.layout.tariff_item, null);
                ImageView imageViewTariffItemIcon = (ImageView) tariff_item.findViewById(R.id.imageView_tariff_item_icon);
                imageViewTariffItemIcon.setVisibility(View.GONE);
                TextView textViewTariffItemInfo = (TextView) tariff_item.findViewById(R.id.textView_tariff_item_info);
                textViewTariffItemInfo.setVisibility(View.GONE);
                TextView textViewTariffItemName = (TextView) tariff_item.findViewById(R.id.textView_tariff_item_name);
                textViewTariffItemName.setText("暂无帮助信息");
                loadThread.fragment.helpContainer.addView(tariff_item);
            }
        }
        // Clearing listLayout first detaches a cached container that is already attached, so
        // re-adding it neither duplicates it nor gives it a second parent.
        loadThread.listLayout.removeAllViews();
        loadThread.listLayout.addView(loadThread.fragment.helpContainer);
    }
}
