/*
 * UI task that BrandLoader posts for brand entries 0 to 3. It sets the brand name on the entry's
 * label and appends the entry view to the brand_column1 layout.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class BrandColumn1Task implements Runnable {
    final BrandLoader loader;
    final TextView textView;
    final String name;
    final View view;

    BrandColumn1Task(BrandLoader loader, TextView textView, String name, View view) {
        this.loader = loader;
        this.textView = textView;
        this.name = name;
        this.view = view;
    }

    @Override
    public void run() {
        textView.setText(name);
        LinearLayout brandColumnView = (LinearLayout) loader.container.findViewById(R.id.brand_column1);
        brandColumnView.addView(view);

        // BrandLoader resets recommendLoaded to false before each load, so only the first task of
        // a load makes this column visible.
        if (false == loader.fragment.recommendLoaded) {
            brandColumnView.setVisibility(View.VISIBLE);
            loader.fragment.recommendLoaded = true;
        }
    }
}
