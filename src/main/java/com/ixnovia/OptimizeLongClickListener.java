/*
 * Long-click handler on the "more" view; it asks the fragment's data service to refresh and
 * consumes the event by returning true.
 */
package com.ixnovia;

import android.view.View;

class OptimizeLongClickListener implements View.OnLongClickListener {
    final OptimizeLoader loader;

    OptimizeLongClickListener(OptimizeLoader optimizeLoader) {
        this.loader = optimizeLoader;
    }

    @Override
    public boolean onLongClick(View view) {
        this.loader.fragment.getDataService().refresh();
        return true;
    }
}
