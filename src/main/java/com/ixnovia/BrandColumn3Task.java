package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Sets the name on the given text view and appends its brand item to the third column.
 */
class BrandColumn3Task implements Runnable {
    final BrandLoader loader;
    final TextView textView;
    final String name;
    final LinearLayout layout;

    BrandColumn3Task(BrandLoader loader, TextView textView, String name, LinearLayout layout) {
        this.loader = loader;
        this.textView = textView;
        this.name = name;
        this.layout = layout;
    }

    @Override
    public void run() {
        textView.setText(name);
        layout.addView((View) textView.getParent());

        // allLoaded is column three's shown flag, reset by BrandLoader before the tasks are
        // posted.
        if (false == loader.fragment.allLoaded) {
            layout.setVisibility(View.VISIBLE);
            loader.fragment.allLoaded = true;
        }
    }
}
