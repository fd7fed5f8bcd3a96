/*
 * Shows the help list on the UI thread from the maps HelpLoadThread parsed. On the first run it
 * builds a vertical LinearLayout cached in fragment.helpContainer, with one createHelpItem row per
 * map, or a no-help placeholder row when the list is empty. Later runs skip building and reattach
 * the cached container. The first and last rows get rounded top and bottom backgrounds.
 */
package com.ixnovia;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

class HelpShowListRunnable implements Runnable {

    final HelpLoadThread loadThread;
    final List helps;

    HelpShowListRunnable(HelpLoadThread loadThread, List helps) {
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
                int index = 0;
                for (Iterator iterator = helps.iterator(); iterator.hasNext(); ) {
                    Map map = (Map) iterator.next();
                    index++;
                    View listItem = loadThread.fragment.createHelpItem(map);
                    // index counts from 1. With three helps, row 1 gets the top background and row
                    // 3 the bottom one. With a single help both checks pass, and the bottom
                    // background wins because it is set second.
                    if (index == 1) {
                        listItem.setBackgroundResource(R.drawable.list_item_top_white_bg);
                    }
                    if (index == helps.size()) {
                        listItem.setBackgroundResource(R.drawable.list_item_bottom_white_bg);
                    }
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
        // Clearing listLayout first detaches a cached container that is already attached, so it
        // can be added again without a second parent.
        loadThread.listLayout.removeAllViews();
        loadThread.listLayout.addView(loadThread.fragment.helpContainer);
    }
}
