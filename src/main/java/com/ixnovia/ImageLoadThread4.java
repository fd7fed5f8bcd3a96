/*
 * Background thread that handles each image view collected by PriceItemLoader. For each one it
 * loads the item's bitmap through a BitmapCache and posts an ItemViewUpdater, which fills in the
 * item view. The i-th image view is paired with the i-th map in the loader's items, so both lists
 * must hold the same entries in the same order.
 */
package com.ixnovia;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import com.ixrara.util.BitmapCache;

class ImageLoadThread4 extends Thread {
    final PriceItemLoader loader;
    final List imgs;

    ImageLoadThread4(PriceItemLoader loader, List imgs) {
        this.loader = loader;
        this.imgs = imgs;
    }

    @Override
    public void run() {
        BitmapCache cache = new BitmapCache(loader.fragment.rootView.getContext());
        for (int i = 0; i < imgs.size(); i++) {
            // loader.items must hold at least imgs.size() maps, with map i belonging to image view
            // i.
            Map map = (Map) loader.items.get(i);
            TextView nameView = (TextView) map.get("nameView");
            TextView titleView = (TextView) map.get("titleView");
            TextView priceView = (TextView) map.get("priceView");
            TextView soldView = (TextView) map.get("soldView");
            View recommendView = (View) map.get("recommendItemView");

            String url = (String) map.get("image");

            ImageView imageView = (ImageView) imgs.get(i);
            // An empty image URL skips the item completely. It gets no updater and no click
            // listener, so it is never added to the list.
            if (!TextUtils.isEmpty(url)) {
                Bitmap bitmap = cache.loadBitmap(url);
                Log.e("image", bitmap + "");
                loader.fragment.handler.post(new ItemViewUpdater(this, bitmap, imageView, map, nameView, titleView, priceView, soldView, recommendView));

                // A click opens the detail page for the id stored in this map.
                recommendView.setOnClickListener(new RecommendItemClickListener(this, map));
            }
        }
    }

}
