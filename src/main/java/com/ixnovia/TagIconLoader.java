/*
 * Background thread that loads the tariff tag image through BitmapCache from the base URL plus the
 * tag path, then posts it to TagIconSetter on the UI thread.
 */
package com.ixnovia;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ixrara.util.BitmapCache;

class TagIconLoader extends Thread {
    final TariffTagLoader loader;
    final String path;
    final ImageView imageView;

    TagIconLoader(TariffTagLoader tariffTagLoader, String str, ImageView imageView) {
        this.loader = tariffTagLoader;
        this.path = str;
        this.imageView = imageView;
    }

    @Override
    public void run() {
        // A null or empty path skips the load and leaves the view unchanged; unlike the
        // individuality tag, nothing is hidden.
        if (!TextUtils.isEmpty(this.path)) {
            Bitmap loadBitmap = new BitmapCache(this.loader.fragment.rootView.getContext()).loadBitmap(String.valueOf(this.loader.fragment.uiHandler.getBaseUrl()) + this.path);
            // A failed load posts nothing.
            if (loadBitmap != null) {
                this.loader.fragment.handler.post(new TagIconSetter(this, loadBitmap));
            }
        }
    }
}
