/*
 * Second stage of the detail load. On its own thread it fetches the bitmap for the cached image
 * URL, then posts ShowDetailRunnable with that bitmap to the handler.
 */
package com.ixnovia;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.ixrara.util.BitmapCache;

class ImageLoadThread extends Thread {
    final DetailLoadThread task;

    ImageLoadThread(DetailLoadThread _task) {
        this.task = _task;
    }

    @Override
    public void run() {
        BitmapCache bitmapCache = new BitmapCache(task.fragment.rootView.getContext());
        String imgUrl = (String) task.fragment.cache.get("image");
        ImageView imgIntegral = (ImageView) task.fragment.rootView.findViewById(R.id.image_view_integral);
        // If the URL is empty or missing, nothing is posted, so ShowDetailRunnable does not run
        // and the detail text is never shown.
        if (!TextUtils.isEmpty(imgUrl)) {
            Bitmap bitmap = bitmapCache.loadBitmap(imgUrl);
            Log.e("image", bitmap + "");
            // The bitmap may be null. ShowDetailRunnable then keeps the view's current image but
            // still fills in the text.
            task.fragment.handler.post(new ShowDetailRunnable(this, bitmap, imgIntegral));
        }
    }
}
