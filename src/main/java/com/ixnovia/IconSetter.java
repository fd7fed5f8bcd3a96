/*
 * Runs on the handler's thread and puts the bitmap loaded by an AppIconLoader into that loader's
 * ImageView.
 */
package com.ixnovia;

import android.graphics.Bitmap;

class IconSetter implements Runnable {
    final AppIconLoader task;
    final Bitmap bitmap;

    IconSetter(AppIconLoader t, Bitmap b) {
        task = t;
        bitmap = b;
    }

    @Override
    public void run() {
        task.icon.setImageBitmap(bitmap);
    }
}
