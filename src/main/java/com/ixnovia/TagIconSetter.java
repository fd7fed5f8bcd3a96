/*
 * Runs on the UI thread and sets the loaded tariff tag bitmap on the loader's image view;
 * TagIconLoader posts it only with a non-null bitmap.
 */
package com.ixnovia;

import android.graphics.Bitmap;

class TagIconSetter implements Runnable {
    final TagIconLoader loader;
    final Bitmap tBitmap;

    TagIconSetter(TagIconLoader tagIconLoader, Bitmap bitmap) {
        this.loader = tagIconLoader;
        this.tBitmap = bitmap;
    }

    @Override
    public void run() {
        this.loader.imageView.setImageBitmap(this.tBitmap);
    }
}
