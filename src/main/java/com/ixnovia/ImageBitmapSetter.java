/*
 * Holds an ImageView and a Bitmap captured at construction and assigns the bitmap to the view when
 * run; it has to run on the UI thread because Android views may only be changed there.
 */
package com.ixnovia;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Sets the bitmap on an ImageView on the main thread.
 */
class ImageBitmapSetter implements Runnable {
    final ListImageLoadThread owner;
    final ImageView imageView;
    final android.graphics.Bitmap bitmap;
    ImageBitmapSetter(ListImageLoadThread owner, ImageView imageView, android.graphics.Bitmap bitmap) {
        this.owner = owner;
        this.imageView = imageView;
        this.bitmap = bitmap;
    }
    @Override
    public void run() {
        imageView.setImageBitmap(bitmap);
    }
}
