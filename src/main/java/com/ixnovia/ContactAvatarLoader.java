/*
 * Worker thread that loads avatar bitmaps through a BitmapCache and hands each one to an
 * AvatarSetter through the owning fragment's handler. Loading therefore runs on this thread, and
 * each view update runs on the handler's thread.
 */
package com.ixnovia;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ixrara.util.BitmapCache;

import java.util.List;

class ContactAvatarLoader extends Thread {
    final UserTagLoader owner;
    final List paths;
    final List imageViews;

    ContactAvatarLoader(UserTagLoader owner, List paths, List imageViews) {
        this.owner = owner;
        this.paths = paths;
        this.imageViews = imageViews;
    }

    public void run() {
        if (this.paths != null && this.paths.size() > 0) {
            BitmapCache cache = new BitmapCache(this.owner.fragment.rootView.getContext());

            // paths and imageViews are parallel lists, so entry i of one pairs with entry i of the
            // other. imageViews must hold at least paths.size() entries. Pairs with a blank path
            // or a null view are skipped.
            for (int i = 0; i < this.paths.size(); ++i) {
                String path = (String) this.paths.get(i);
                ImageView imageView = (ImageView) this.imageViews.get(i);
                if (!TextUtils.isEmpty(path) && imageView != null) {
                    Bitmap bitmap = cache.loadBitmap(path);
                    this.owner.fragment.handler.post(new AvatarSetter(this, imageView, bitmap));
                }
            }

        }
    }
}
