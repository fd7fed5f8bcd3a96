/*
 * Brings the third plan tier forward by hiding the first two layouts, highlighting the third tab
 * and clearing any earlier plan choice, using the views held by the posting
 * Level3TabClickListener.
 */
package com.ixnovia;

import android.view.View;
import android.widget.TextView;

class Level3TabSwitchTask implements Runnable {

    Level3TabSwitchTask(final Level3TabClickListener parent) {
        this.parent = parent;
    }

    public void run() {
        this.parent.level1Layout.setVisibility(View.GONE);
        this.parent.level2Layout.setVisibility(View.GONE);
        this.parent.level3Layout.setVisibility(View.VISIBLE);

        // The first and second tabs get the plain drawable and rgb_666 text, the third the
        // choose_red background with white text.
        this.parent.level1Tab
                .setBackgroundResource(R.drawable.solid_all_shop_pic_bg);
        this.parent.level2Tab
                .setBackgroundResource(R.drawable.solid_all_shop_pic_bg);
        this.parent.level3Tab
                .setBackgroundColor(this.parent.parent.fragment.resources
                        .getColor(R.color.choose_red));
        this.parent.level3Tab
                .setTextColor(this.parent.parent.fragment.resources
                        .getColor(R.color.white));
        this.parent.level2Tab.setTextColor(this.parent.parent.fragment.resources
                .getColor(R.color.rgb_666));
        this.parent.level1Tab.setTextColor(this.parent.parent.fragment.resources
                .getColor(R.color.rgb_666));

        TextView lastLevelView = (TextView) this.parent.parent.fragment.params
                .get("planView");
        // Without a stored plan view nothing is cleared; otherwise the old plan loses its
        // highlight and planView and priceId are nulled, so a 合约机 order again asks for a plan.
        if (lastLevelView != null) {
            lastLevelView
                    .setBackgroundResource(R.drawable.solid_all_shop_pic_bg);
            lastLevelView
                    .setTextColor(this.parent.parent.fragment.resources
                            .getColor(R.color.rgb_666));
            this.parent.parent.fragment.params.put("planView", null);
            this.parent.parent.fragment.params.put("priceId", null);
        }
    }

    final Level3TabClickListener parent;
}
