/*
 * Background thread that handles each image view collected by ItemListLoader. For each one it
 * loads the item's bitmap through a BitmapCache and posts a ListItemViewUpdater, which fills the
 * item view and adds it to the fragment's brandList. Image views and the loader's items are paired
 * by index.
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

class ListImageLoadThread2 extends Thread {
    final ItemListLoader loader;
    final List imgs;

    ListImageLoadThread2(ItemListLoader loader, List imgs) {
        this.loader = loader;
        this.imgs = imgs;
    }

    @Override
    public void run() {
        BitmapCache cache = new BitmapCache(loader.fragment.rootView.getContext());
        for (int i = 0; i < imgs.size(); i++) {
            Map map = (Map) loader.items.get(i);
            TextView nameView = (TextView) map.get("nameView");
            TextView titleView = (TextView) map.get("titleView");
            TextView priceView = (TextView) map.get("priceView");
            TextView soldView = (TextView) map.get("soldView");
            View recommendView = (View) map.get("recommendItemView");

            String url = (String) map.get("image");

            ImageView imageView = (ImageView) imgs.get(i);
            // Items with an empty image URL are skipped and never shown. The click listener is not
            // attached here but later, by the updater.
            if (!TextUtils.isEmpty(url)) {
                Bitmap bitmap = cache.loadBitmap(url);
                Log.e("image", bitmap + "");
                loader.fragment.handler.post(new ListItemViewUpdater(this, bitmap, imageView, map, nameView, titleView, priceView, soldView, recommendView));
            }
        }
    }

}
