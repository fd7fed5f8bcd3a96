/*
 * Main-thread result of OptimizeCheckThread. It always writes the count into textView_menu_opt_msg
 * inside the thread's view. Only when the remind-point setting is on does it also show the count
 * on two red-point badges.
 */
package com.ixnovia;

import android.view.View;
import android.widget.TextView;

/**
 * Updates UI on main thread after optimization check.
 */
class OptimizeTipUpdater implements Runnable {
    final OptimizeCheckThread parent;
    final int count;

    OptimizeTipUpdater(OptimizeCheckThread parent, int count) {
        this.parent = parent;
        this.count = count;
    }

    @Override
    public void run() {
        TextView textView_menu_opt_msg = (TextView) parent.view.findViewById(R.id.textView_menu_opt_msg);
        textView_menu_opt_msg.setText("有" + count + "优化项，立即优化省话费");
        // A missing settingsPrefs and an absent key both mean no badges, since the default is
        // false.
        if (parent.activity.settingsPrefs != null && parent.activity.settingsPrefs.getBoolean("setting_opt_is_remind_point", false)) {
            TextView textView_red_point = (TextView) parent.activity.pushMenuView.findViewById(R.id.textView_red_point);
            textView_red_point.setText(""+count);
            textView_red_point.setVisibility(View.VISIBLE);
            // The same id is looked up both in pushMenuView and in the activity's own layout, so
            // the two badges show the same number.
            TextView textView_red_point2 = (TextView) parent.activity.findViewById(R.id.textView_red_point);
            textView_red_point2.setText(""+count);
            textView_red_point2.setVisibility(View.VISIBLE);
        }
    }
}
