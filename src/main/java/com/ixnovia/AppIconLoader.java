/*
 * Fetches one recommended app's icon on its own thread, then posts an IconSetter to the fragment's
 * handler, which puts the bitmap into the given ImageView.
 */
package com.ixnovia;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.ixrara.util.BitmapCache;

import java.util.Map;

class AppIconLoader extends Thread {
    final RecommendAppListUpdater parent;
    final BitmapCache loader;
    final Map item;
    final ImageView icon;

    AppIconLoader(RecommendAppListUpdater p, BitmapCache l, Map i, ImageView ic) {
        parent = p;
        loader = l;
        item = i;
        icon = ic;
    }

    @Override
    public void run() {
        // The URL is the base URL from handler2 joined directly with the item's path value, with
        // no separator added.
        Bitmap result = loader
                .loadBitmap(parent.fragment.handler2.getBaseUrl() + item.get("path"));
        parent.fragment.handler.post(new IconSetter(this, result));
    }
}
