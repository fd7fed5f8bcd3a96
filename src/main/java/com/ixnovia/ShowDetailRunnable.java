/*
 * Final stage of the detail load, run on the handler's thread. It reveals the detail layout,
 * clears the waiting view and sets the bitmap if one was loaded. It then copies name, info,
 * points, brand and summary from the fragment's cache into their TextViews.
 */
package com.ixnovia;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class ShowDetailRunnable implements Runnable {
    final ImageLoadThread loader;
    final Bitmap bitmap;
    final ImageView imageView;

    ShowDetailRunnable(ImageLoadThread _loader, Bitmap _bitmap, ImageView _imageView) {
        this.loader = _loader;
        this.bitmap = _bitmap;
        this.imageView = _imageView;
    }

    @Override
    public void run() {
        ((LinearLayout) loader.task.fragment.rootView.findViewById(R.id.linearLayout_integral_detail)).setVisibility(View.VISIBLE);
        ((LinearLayout) loader.task.fragment.rootView.findViewById(R.id.linearLayout_waitting)).removeAllViews();

        // A null bitmap leaves the ImageView's existing image in place rather than clearing it.
        if (bitmap != null) imageView.setImageBitmap(bitmap);

        // These values were written by DetailLoadThread. If its "data" was missing, they are
        // whatever the cache held before, possibly null.
        String name = (String) loader.task.fragment.cache.get("name");
        String summary = (String) loader.task.fragment.cache.get("summary");
        String info = (String) loader.task.fragment.cache.get("info");
        String brand = (String) loader.task.fragment.cache.get("brand");
        Integer integral = (Integer) loader.task.fragment.cache.get("integral");

        TextView tvName = (TextView) loader.task.fragment.rootView.findViewById(R.id.integral_name);
        TextView tvInfo = (TextView) loader.task.fragment.rootView.findViewById(R.id.integral_info);
        TextView tvIntegral = (TextView) loader.task.fragment.rootView.findViewById(R.id.use_integral);
        TextView tvBrand = (TextView) loader.task.fragment.rootView.findViewById(R.id.integral_brand);
        TextView tvSummary = (TextView) loader.task.fragment.rootView.findViewById(R.id.integral_summary);
        tvName.setText(name);
        tvInfo.setText(info);
        // Because integral is an Integer, String.valueOf turns a missing value into the text
        // "null" rather than throwing. A value of 120 becomes "120".
        tvIntegral.setText(String.valueOf(integral));
        tvBrand.setText(brand);
        tvSummary.setText(summary);
    }
}
