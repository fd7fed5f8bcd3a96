/*
 * Builds one selectable color row on the UI handler thread; MobileDetailLoadThread posts one task
 * per parsed color map, and run inflates a mobile_color_item row, labels it, attaches a
 * ColorSelectListener and appends the row to the color container.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

class ColorItemTask implements Runnable {

    /**
     * parent gives access to the fragment and detailView, colorMap is one waitingViews entry with
     * id and name keys, and colors is the mobile_colors container the row is added to.
     */
    ColorItemTask(final MobileDetailLoadThread parent,
            Map<String, Object> colorMap, LinearLayout colors) {
        this.parent = parent;
        this.colorMap = colorMap;
        this.container = colors;
    }

    public void run() {
        Integer colorId = (Integer) colorMap.get("id");
        String colorName = (String) colorMap.get("name");
        // Every color task also rewrites the mobile_price text in detailView with the cached plan
        // price plus 元, so with three colors the same value is written three times.
        Double planprice = (Double) parent.fragment.cache.get("planprice");

        View colorItem = View.inflate(parent.fragment.rootView.getContext(), R.layout.mobile_color_item, null);
        TextView item = (TextView) colorItem.findViewById(R.id.color_name);
        item.setOnClickListener(new ColorSelectListener(this, colorId, colorName));
        TextView price = (TextView) this.parent.detailView
                .findViewById(R.id.mobile_price);

        item.setText(colorName);
        price.setText(planprice + "元");
        container.addView(colorItem);
    }

    final MobileDetailLoadThread parent;
    final Map<String, Object> colorMap;
    final LinearLayout container;
}
