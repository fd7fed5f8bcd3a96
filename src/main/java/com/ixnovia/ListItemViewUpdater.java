/*
 * UI task that fills one item view for the brand list. It sets the bitmap and writes the name,
 * title, price with 元, and sold count from the item map. It then appends the view to the
 * fragment's brandList and makes the view open the detail page on click. The fragment is reached
 * through ListImageLoadThread2 and that thread's ItemListLoader.
 */
package com.ixnovia;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

class ListItemViewUpdater implements Runnable {
    final ListImageLoadThread2 loader;
    final Bitmap bitmap;
    final ImageView imageView;
    final Map data;
    final TextView nameView;
    final TextView titleView;
    final TextView priceView;
    final TextView soldView;
    final View recommendView;

    ListItemViewUpdater(ListImageLoadThread2 loader, Bitmap bitmap, ImageView imageView, Map data, TextView nameView, TextView titleView, TextView priceView, TextView soldView, View recommendView) {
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
        // With a null bitmap, the image view keeps what the layout inflated.
        if (null != bitmap) {
            imageView.setImageBitmap(bitmap);
        }

        String name = (String) data.get("name");
        String title = (String) data.get("title");
        Double price = (Double) data.get("price");
        Integer sold = (Integer) data.get("sold");

        // An empty name or title leaves the text as inflated, and null views are skipped.
        if (!TextUtils.isEmpty(name) && nameView != null) {
            nameView.setText(name);
        }

        if (!TextUtils.isEmpty(title) && titleView != null) {
            titleView.setText(title);
        }

        if (priceView != null) {
            // Example: a price of 1999.0 shows as "1999.0元". ItemListLoader stores 0.0 when
            // planprice is absent.
            priceView.setText(price + "元");
        }

        if (soldView != null) {
            soldView.setText(String.valueOf(sold));
        }

        if (recommendView != null && loader.loader.fragment.brandList != null) {
            loader.loader.fragment.brandList.addView(recommendView);
        }

        // The listener holds this updater and reads the id from data at click time.
        if (recommendView != null) {
            recommendView.setOnClickListener(new ListItemClickListener(this));
        }
    }
}
