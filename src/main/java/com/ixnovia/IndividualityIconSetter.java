/*
 * Runs on the UI thread and puts the loaded individuality bitmap into the image view held by its
 * loader.
 */
package com.ixnovia;

import android.graphics.Bitmap;

class IndividualityIconSetter implements Runnable {
    final IndividualityIconLoader loader;
    final Bitmap tBitmap;

    IndividualityIconSetter(IndividualityIconLoader individualityIconLoader, Bitmap bitmap) {
        this.loader = individualityIconLoader;
        this.tBitmap = bitmap;
    }

    @Override
    public void run() {
        if (this.tBitmap != null) {
            this.loader.imageView.setImageBitmap(this.tBitmap);
        }
    }
}
