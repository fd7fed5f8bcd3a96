/*
 * UI task that fills one recommended-item view. It sets the loaded bitmap and writes the name,
 * title, price with a 元 suffix, and sold count from the item map into the given text views. It
 * then appends the item view to the fragment's recommendList. The fragment is reached through the
 * ImageLoadThread4 that created this task and that thread's PriceItemLoader.
 */
package com.ixnovia;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

class ItemViewUpdater implements Runnable {
    final ImageLoadThread4 loader;
    final Bitmap bitmap;
    final ImageView imageView;
    final Map data;
    final TextView nameView;
    final TextView titleView;
    final TextView priceView;
    final TextView soldView;
    final View recommendView;

    ItemViewUpdater(ImageLoadThread4 loader, Bitmap bitmap, ImageView imageView, Map data, TextView nameView, TextView titleView, TextView priceView, TextView soldView, View recommendView) {
        this.loader = loader;
        this.bitmap = bitmap;
        this.imageView = imageView;
        this.data = data;
        this.nameView = nameView;
        this.titleView = titleView;
        this.priceView = priceView;
        this.soldView = soldView;
        this.recommendView = recommendView;
    }

    @Override
    public void run() {
        // With a null bitmap, the image view keeps whatever the layout inflated it with.
        if (null != bitmap) {
            imageView.setImageBitmap(bitmap);
        }

        String name = (String) data.get("name");
        String title = (String) data.get("title");
        Double price = (Double) data.get("price");
        Integer sold = (Integer) data.get("sold");

        // An empty or missing name or title leaves the layout's text unchanged, and a null view is
        // skipped.
        if (!TextUtils.isEmpty(name) && nameView != null) {
            nameView.setText(name);
        }

        if (!TextUtils.isEmpty(title) && titleView != null) {
            titleView.setText(title);
        }

        if (priceView != null) {
            // Example: a stored price of 25.0 shows as "25.0元". A null price would print "null元",
            // but PriceItemLoader always stores a Double.
            priceView.setText(price + "元");
        }

        if (soldView != null) {
            soldView.setText(String.valueOf(sold));
        }

        // The view is appended each time an updater runs, after its text is set. ClearItemsTask
        // removes earlier items before a new load.
        if (recommendView != null && loader.loader.fragment.recommendList != null) {
            loader.loader.fragment.recommendList.addView(recommendView);
        }
    }
}
