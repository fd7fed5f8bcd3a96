/*
 * Click handler on the "more" view that opens the optimize detail screen. It creates
 * TariffOptimizeFragment on first use and reuses it after that. It feeds the fragment either the
 * captured optimize list or, when that list is empty, the business-list JSON cached by the count
 * loaders.
 */
package com.ixnovia;

import android.view.View;

import java.util.List;

class OptimizeMoreClickListener implements View.OnClickListener {
    final OptimizeLoader loader;
    final List optimizeList;

    OptimizeMoreClickListener(OptimizeLoader optimizeLoader, List list) {
        this.loader = optimizeLoader;
        this.optimizeList = list;
    }

    @Override
    public void onClick(View view) {
        if (this.loader.fragment.optimizeFragment == null) {
            this.loader.fragment.optimizeFragment = new TariffOptimizeFragment();
        }
        // With items, it receives the list. Otherwise its data is cleared and it gets the
        // fragment's bizsJson.
        if (this.optimizeList.size() > 0) {
            this.loader.fragment.optimizeFragment.setData(this.optimizeList);
        } else {
            this.loader.fragment.optimizeFragment.setData(null);
            // bizsJson is whatever a count loader has stored so far, and it is null if none has
            // finished.
            this.loader.fragment.optimizeFragment.setBizsJson(this.loader.fragment.bizsJson);
        }
        this.loader.fragment.switchFragment(this.loader.fragment.optimizeFragment, false);
    }
}
