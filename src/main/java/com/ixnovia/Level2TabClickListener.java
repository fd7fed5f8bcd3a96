/*
 * Click handler for the second plan-tier tab that only posts a Level2TabSwitchTask to the fragment
 * handler on each click.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class Level2TabClickListener implements View.OnClickListener {

    /**
     * Tabs come in the order level3, level1, level2, unlike the other two tier listeners;
     * MobileDetailLoadThread passes them to match, with the highlighted tab last.
     */
    Level2TabClickListener(final MobileDetailLoadThread parent,
            LinearLayout level1Layout, LinearLayout level2Layout,
            LinearLayout level3Layout, TextView level3Tab, TextView level1Tab, TextView level2Tab) {
        this.parent = parent;
        this.level1Layout = level1Layout;
        this.level2Layout = level2Layout;
        this.level3Layout = level3Layout;
        this.level3Tab = level3Tab;
        this.level1Tab = level1Tab;
        this.level2Tab = level2Tab;
    }

    public void onClick(final View view) {
        this.parent.fragment.handler.post(new Level2TabSwitchTask(this));
    }

    final MobileDetailLoadThread parent;

    final LinearLayout level1Layout;
    final LinearLayout level2Layout;
    final LinearLayout level3Layout;

    final TextView level3Tab;
    final TextView level1Tab;
    final TextView level2Tab;
}
