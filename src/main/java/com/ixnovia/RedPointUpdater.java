/*
 * Main-thread step posted by OptimizeCountThread. When the remind-point preference is set, it
 * writes the count into two textView_red_point badges, one in pushMenuView and one in the activity
 * layout, and makes both visible. Unlike OptimizeTipUpdater, it leaves the menu tip text alone.
 */
package com.ixnovia;

import android.view.View;
import android.widget.TextView;

/**
 * Updates the red point count indicator on the main thread.
 */
class RedPointUpdater implements Runnable {
    final OptimizeCountThread parent;
    final int count;

    RedPointUpdater(OptimizeCountThread parent, int count) {
        this.parent = parent;
        this.count = count;
    }

    @Override
    public void run() {
        // A null settingsPrefs or a false or absent flag leaves both badges as they were.
        if (parent.starter.callback.activity.settingsPrefs != null && parent.starter.callback.activity.settingsPrefs.getBoolean("setting_opt_is_remind_point", false)) {
            TextView textView_red_point = (TextView) parent.starter.callback.activity.pushMenuView.findViewById(R.id.textView_red_point);
            textView_red_point.setText(""+count);
            textView_red_point.setVisibility(View.VISIBLE);
            // Same id as the badge above but found through the activity's own view tree, so both
            // copies carry the count.
            TextView textView_red_point2 = (TextView) parent.starter.callback.activity.findViewById(R.id.textView_red_point);
            textView_red_point2.setText(""+count);
            textView_red_point2.setVisibility(View.VISIBLE);
        }
    }
}
