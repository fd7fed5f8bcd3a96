/*
 * Posted by HelpLoadThread when the help text is missing, malformed or fails to parse. It fills
 * the list layout with one tariff_item row that hides the icon and info text and shows a fixed
 * no-help message.
 */
package com.ixnovia;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class HelpShowEmptyRunnable implements Runnable {

    final HelpLoadThread loadThread;

    HelpShowEmptyRunnable(HelpLoadThread loadThread) {
        this.loadThread = loadThread;
    }

    @Override
    public void run() {
        // While helpView is set, meaning the net-error view exists, the list layout is left
        // untouched.
        if (loadThread.fragment.helpView == null) {
            View tariff_item = View.inflate(loadThread.fragment.rootView.getContext(), R.layout.tariff_item, null);
            ImageView imageViewTariffItemIcon = (ImageView) tariff_item.findViewById(R.id.imageView_tariff_item_icon);
            imageViewTariffItemIcon.setVisibility(View.GONE);
            TextView textViewTariffItemInfo = (TextView) tariff_item.findViewById(R.id.textView_tariff_item_info);
            textViewTariffItemInfo.setVisibility(View.GONE);
            TextView textViewTariffItemName = (TextView) tariff_item.findViewById(R.id.textView_tariff_item_name);
            textViewTariffItemName.setText("暂无帮助信息");
            loadThread.listLayout.removeAllViews();
            loadThread.listLayout.addView(tariff_item);
        }
    }
}
