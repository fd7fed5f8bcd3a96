/*
 * Downloads the item images off the UI thread. It takes a snapshot of the fragment's view-to-URL
 * map, loads each bitmap in turn through the tariff store, and posts each result to the handler so
 * DiscoverImageRunnable can set it. The refreshing flag is cleared only after the loop has gone
 * through every entry.
 */
package com.ixnovia;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class DiscoverImageLoadThread extends Thread {
    final DiscoverItemsRunnable itemsRunnable;
    // Copied on the main thread, the only one that changes the map.
    final List<Map.Entry<ImageView, String>> entries;

    DiscoverImageLoadThread(DiscoverItemsRunnable itemsRunnable) {
        this.itemsRunnable = itemsRunnable;
        this.entries = new ArrayList<>(((Map<ImageView, String>) itemsRunnable.loadThread.fragment.tariffCache).entrySet());
    }

    public void run() {
        for (Map.Entry<ImageView, String> imageViewStringEntry : entries) {
            Bitmap image = itemsRunnable.loadThread.fragment.tariffStore.loadBitmap(imageViewStringEntry.getValue());
            itemsRunnable.loadThread.fragment.handler.post(new DiscoverImageRunnable(this,imageViewStringEntry,image));
        }
        itemsRunnable.loadThread.fragment.refreshing = false;
    }
}
