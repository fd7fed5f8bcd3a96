/*
 * Applies one downloaded bitmap after being posted: it sets the bitmap on the ImageView and, if a
 * container was recorded for that view, swaps the loading view inside it for the ImageView.
 */
package com.ixnovia;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Map;

class DiscoverImageRunnable implements Runnable{
    final Map.Entry< ImageView, String > entry;
    final Bitmap bitmap;
    final DiscoverImageLoadThread content;
    DiscoverImageRunnable(DiscoverImageLoadThread content,Map.Entry< ImageView, String > entry,Bitmap bitmap){
        this.content = content;
        this.entry = entry;
        this.bitmap = bitmap;
    }

    public void run(){
        ( entry.getKey() ).setImageBitmap(bitmap);
        LinearLayout progressBar = (LinearLayout)content.itemsRunnable.loadThread.fragment.tariffDetails.get(entry.getKey());
        if(null != progressBar ) {
            // Clearing the container drops the loading view that DiscoverItemsRunnable added,
            // before the ImageView is put back.
            progressBar.removeAllViews();
            (( LinearLayout )content.itemsRunnable.loadThread.fragment.tariffDetails.get(entry.getKey())).addView( entry.getKey());
        }
    }
}
