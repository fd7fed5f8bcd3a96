/*
 * Keeps a single-choice color selection in the fragment's params map: colorView remembers the last
 * highlighted TextView, and each click restores that view's plain style, highlights the clicked
 * one and records colorId and colorName, which both order listeners require before an order can go
 * ahead.
 */
package com.ixnovia;

import android.view.View;
import android.widget.TextView;

class ColorSelectListener implements View.OnClickListener {

    ColorSelectListener(final ColorItemTask parent, Integer colorId,
            String colorName) {
        this.parent = parent;
        this.colorId = colorId;
        this.colorName = colorName;
    }

    public void onClick(final View view) {
        final TextView colorNameView = (TextView) view;
        TextView lastColorView = (TextView) ColorSelectListener.this.parent.parent.fragment.params
                .get("colorView");
        // With no colorView stored yet only the highlight below runs; clicking the row that is
        // already selected first resets it and then highlights it again, so it stays selected.
        if (lastColorView != null) {
            lastColorView.setBackgroundResource(R.drawable.solid_all_shop_pic_bg);
            lastColorView.setTextColor(ColorSelectListener.this.parent.parent.fragment.resources
                    .getColor(R.color.rgb_666));
        }
        colorNameView.setBackgroundColor(ColorSelectListener.this.parent.parent.fragment.resources
                .getColor(R.color.choose_red));
        colorNameView.setTextColor(ColorSelectListener.this.parent.parent.fragment.resources
                .getColor(R.color.white));
        // Storing the view itself, not just its id, is what lets the next click restyle it without
        // searching the container.
        ColorSelectListener.this.parent.parent.fragment.params.put("colorView", colorNameView);
        ColorSelectListener.this.parent.parent.fragment.params.put("colorId", colorId);
        ColorSelectListener.this.parent.parent.fragment.params.put("colorName", colorName);
    }

    final ColorItemTask parent;

    final Integer colorId;

    final String colorName;
}
