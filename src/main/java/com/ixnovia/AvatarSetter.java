/*
 * Runnable that sets one preloaded bitmap on one ImageView. ContactAvatarLoader posts one of these
 * per avatar, so the view is changed on the handler's thread rather than on the loader thread.
 */
package com.ixnovia;

import android.graphics.Bitmap;
import android.widget.ImageView;

class AvatarSetter implements Runnable {
    final ContactAvatarLoader loader;
    final ImageView imageView;
    final Bitmap bitmap;

    AvatarSetter(ContactAvatarLoader loader, ImageView imageView, Bitmap bitmap) {
        this.loader = loader;
        this.imageView = imageView;
        this.bitmap = bitmap;
    }

    public void run() {
        this.imageView.setImageBitmap(this.bitmap);
    }
}
