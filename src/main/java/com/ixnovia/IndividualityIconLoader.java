/*
 * Background thread that loads the individuality tag image through BitmapCache from the base URL
 * joined with the tag's path, then posts it to IndividualityIconSetter on the UI thread.
 */
package com.ixnovia;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.ixrara.util.BitmapCache;

class IndividualityIconLoader extends Thread {
    final TariffTagLoader loader;
    final String path;
    final ImageView imageView;

    IndividualityIconLoader(TariffTagLoader tariffTagLoader, String path, ImageView imageView) {
        this.loader = tariffTagLoader;
        this.path = path;
        this.imageView = imageView;
    }

    @Override
    public void run() {
        Bitmap loadBitmap = new BitmapCache(this.loader.fragment.rootView.getContext()).loadBitmap(String.valueOf(this.loader.fragment.uiHandler.getBaseUrl()) + this.path);
        // A failed load posts nothing, so the image view keeps its current picture.
        if (loadBitmap != null) {
            this.loader.fragment.handler.post(new IndividualityIconSetter(this, loadBitmap));
        }
    }
}
