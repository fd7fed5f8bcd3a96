/*
 * UI task that BrandLoader posts for brand entries 4 to 7. It sets the brand name on the entry's
 * label and appends the entry view to the brand_column2 layout.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class BrandColumn2Task implements Runnable {
    final BrandLoader loader;
    final TextView textView;
    final String name;
    final View view;

    BrandColumn2Task(BrandLoader loader, TextView textView, String name, View view) {
        this.loader = loader;
        this.textView = textView;
        this.name = name;
        this.view = view;
    }

    @Override
    public void run() {
        textView.setText(name);
        LinearLayout brandColumnView = (LinearLayout) loader.container.findViewById(R.id.brand_column2);
        brandColumnView.addView(view);

        // BrandLoader resets brandLoaded to false before each load, so only the first task of a
        // load makes this column visible.
        if (false == loader.fragment.brandLoaded) {
            brandColumnView.setVisibility(View.VISIBLE);
            loader.fragment.brandLoaded = true;
        }
    }
}
