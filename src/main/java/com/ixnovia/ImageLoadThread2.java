/*
 * Background thread, started by MobileDetailLoadThread, that loads the top and product images
 * through a BitmapCache using the cached image and path values with the handler4 base URL
 * prepended, then posts a DetailViewUpdater with both bitmaps and the target views to the fragment
 * handler.
 */
package com.ixnovia;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrara.util.BitmapCache;
import com.ixrara.util.DownloadUtils;

class ImageLoadThread2 extends Thread {

    ImageLoadThread2(final MobileDetailLoadThread parent) {
        this.parent = parent;
    }

    public void run() {
        BitmapCache bitmapCache = new BitmapCache(
                this.parent.fragment.rootView.getContext());
        String img = (String) parent.fragment.cache.get("image");
        String path = (String) parent.fragment.cache.get("path");
        ImageView topPath = (ImageView) this.parent.fragment.rootView
                .findViewById(R.id.mobile_top_path);
        ImageView mobilePath = (ImageView) this.parent.detailView
                .findViewById(R.id.mobile_image);
        TextView price = (TextView) this.parent.fragment.rootView
                .findViewById(R.id.mobile_price);
        TextView maketPrice = (TextView) this.parent.fragment.rootView
                .findViewById(R.id.mobile_maket_price);
        // If the image value or the path value is empty the thread ends here and no
        // DetailViewUpdater is posted, so the name, title and prices it would set are not applied
        // either.
        if (TextUtils.isEmpty(img) || DownloadUtils.isEmpty(path)) {
            return;
        }
        // Both loads run on this thread one after the other; either result may be null, and
        // DetailViewUpdater skips a null bitmap.
        Bitmap bitmap = bitmapCache.loadBitmap(parent.fragment.handler4.getBaseUrl()
                + img);
        Bitmap mobileimg = bitmapCache.loadBitmap(parent.fragment.handler4.getBaseUrl()
                + path);
        Log.e("image", bitmap + "");
        parent.fragment.handler.post(new DetailViewUpdater(this, bitmap, topPath,
                mobileimg, mobilePath, price, maketPrice));
    }

    final MobileDetailLoadThread parent;
}
