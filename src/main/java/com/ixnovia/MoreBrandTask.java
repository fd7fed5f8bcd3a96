/*
 * UI task that labels a brand item view with 更多 and appends it to the given layout. BrandLoader
 * posts it for entries whose JSON object has exactly eleven fields, passing the third-column
 * layout.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class MoreBrandTask implements Runnable {
    final BrandLoader loader;
    final TextView textView;
    final LinearLayout layout;
    final View view;

    MoreBrandTask(BrandLoader loader, TextView textView, LinearLayout layout, View view) {
        this.loader = loader;
        this.textView = textView;
        this.layout = layout;
        this.view = view;
    }

    @Override
    public void run() {
        textView.setText("更多");
        layout.addView(view);
    }
}
