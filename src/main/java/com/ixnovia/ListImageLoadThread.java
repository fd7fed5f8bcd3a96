/*
 * Works through two parallel lists in the background: image paths and their ImageViews. It fetches
 * each bitmap through a BitmapCache and posts an ImageBitmapSetter to the fragment's handler to
 * place it in its view.
 */
package com.ixnovia;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ixrara.util.BitmapCache;

import java.util.List;

class ListImageLoadThread extends Thread {
    final AreaTrafficLoader host;
    final List urls;
    final List views;

    ListImageLoadThread(AreaTrafficLoader _host, List _urls, List _views) {
        this.host = _host;
        this.urls = _urls;
        this.views = _views;
    }

    @Override
    public void run() {
        if (urls != null && urls.size() > 0) {
            BitmapCache bitmapCache = new BitmapCache(host.fragment.rootView.getContext());
            // urls and views are matched by index, so views must have at least as many entries as
            // urls.
            for (int i = 0; i < urls.size(); i++) {
                String imgUrl = (String) urls.get(i);
                // An empty path or a null view is skipped, and later entries are still processed.
                if (TextUtils.isEmpty(imgUrl) || views.get(i) == null)
                    continue;
                // The paths in this list are relative and are joined to the config's base URL
                // here. The parse runnables instead store full URLs.
                Bitmap bitmap = bitmapCache.loadBitmap(host.fragment.config.getBaseUrl() + imgUrl);
                // A failed load, returned as a null bitmap, posts nothing and leaves that view
                // unchanged.
                if (bitmap != null) {
                    ImageView imgIntegral = (ImageView) views.get(i);
                    host.fragment.handler.post(new ImageBitmapSetter(this, imgIntegral, bitmap));
                }
            }
        }
    }


}
