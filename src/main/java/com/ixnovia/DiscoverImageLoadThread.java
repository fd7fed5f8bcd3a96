package com.ixnovia;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Map;

/**
 * Downloads each registered image in turn off the main thread and posts each bitmap back.
 */
class DiscoverImageLoadThread extends Thread {
    final DiscoverItemsRunnable itemsRunnable;

    DiscoverImageLoadThread(DiscoverItemsRunnable itemsRunnable) {
        this.itemsRunnable = itemsRunnable;
    }

    public void run() {
        for (Map.Entry<ImageView, String> imageViewStringEntry : ((Map<ImageView, String>) itemsRunnable.loadThread.fragment.tariffCache).entrySet()) {
            Bitmap image = itemsRunnable.loadThread.fragment.tariffStore.loadBitmap(imageViewStringEntry.getValue());
            itemsRunnable.loadThread.fragment.handler.post(new DiscoverImageRunnable(this,imageViewStringEntry,image));
        }
        // Cleared once all loads are posted, which can be before they are shown.
        itemsRunnable.loadThread.fragment.refreshing = false;
    }
}
