/*
 * Applies a loaded product's images and text to the detail screen on the UI thread.
 * ImageLoadThread2 builds it in the background and posts it to the fragment handler, passing both
 * bitmaps and the target views. Name, title, introduce and both prices are read from the fragment
 * cache, which MobileDetailLoadThread fills before it starts the image thread.
 */
package com.ixnovia;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class DetailViewUpdater implements Runnable {

    DetailViewUpdater(ImageLoadThread2 parent, Bitmap bitmap, ImageView topPath,
            Bitmap mobileimg, ImageView mobilePath,
            TextView price, TextView maketPrice) {
        this.parent = parent;
        topBitmap = bitmap;
        topImageView = topPath;
        pathBitmap = mobileimg;
        pathImageView = mobilePath;
        priceView = price;
        marketPriceView = maketPrice;
    }

    public void run() {
        // A null top bitmap leaves the top image and its container untouched; otherwise the
        // container is emptied first so it ends up holding only the top image view.
        if (topBitmap != null) {
            topImageView.setImageBitmap(topBitmap);
            topImageView.setVisibility(View.VISIBLE);
            LinearLayout imgContainer = (LinearLayout) this.parent.parent.fragment.rootView
                    .findViewById(R.id.linearLayout_mobile_img);
            imgContainer.removeAllViews();
            imgContainer.addView(topImageView);
        }

        // A null product bitmap keeps whatever the product image view already shows.
        if (pathBitmap != null) {
            pathImageView.setImageBitmap(pathBitmap);
        }

        String name = (String) parent.parent.fragment.cache.get("name");
        String title = (String) parent.parent.fragment.cache.get("title");
        String introduce = (String) parent.parent.fragment.cache
                .get("introduce");
        // The literal text null is treated like a missing introduce, so it never reaches the
        // screen.
        if (introduce == null || introduce.equals("null")) {
            introduce = "";
        }
        Double planprice = (Double) parent.parent.fragment.cache.get("planprice");
        Double maketprice = (Double) parent.parent.fragment.cache.get("maketprice");

        TextView mobileName = (TextView) this.parent.parent.fragment.rootView
                .findViewById(R.id.mobile_name);
        TextView mobileTitle = (TextView) this.parent.parent.fragment.rootView
                .findViewById(R.id.mobile_title);
        TextView mobileIntroduce = (TextView) this.parent.parent.fragment.rootView
                .findViewById(R.id.mobile_introduce);

        // Empty or null strings keep whatever text the layout already shows instead of blanking
        // it.
        if (!TextUtils.isEmpty(name)) {
            mobileName.setText(name);
        }
        if (!TextUtils.isEmpty(title)) {
            mobileTitle.setText(title);
        }
        if (!TextUtils.isEmpty(introduce)) {
            mobileIntroduce.setText(introduce);
        }

        // Prices are always written; MobileDetailLoadThread stores 0.0 when a price is missing,
        // which is displayed as 0.0 followed by 元.
        priceView.setText(planprice + "元");
        marketPriceView.setText(maketprice + "元");
        // setFlags replaces the paint's whole flag set, so anti-aliasing is passed along with
        // strike-through to keep the crossed-out market price smooth.
        marketPriceView.getPaint().setFlags(
                Paint.ANTI_ALIAS_FLAG
                        | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    final ImageLoadThread2 parent;
    final Bitmap topBitmap;
    final ImageView topImageView;
    final Bitmap pathBitmap;
    final ImageView pathImageView;
    final TextView priceView;
    final TextView marketPriceView;
}
