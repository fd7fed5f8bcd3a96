package com.ixnovia;

import android.text.TextUtils;
import android.widget.TextView;

class IndividualityTextUpdater implements Runnable {
    final String info;
    final TextView infoView;
    final TariffTagLoader loader;
    final String name;
    final TextView nameView;

    IndividualityTextUpdater(TariffTagLoader tariffTagLoader, String str, TextView textView, String str2, TextView textView2) {
        this.loader = tariffTagLoader;
        this.info = str;
        this.infoView = textView;
        this.name = str2;
        this.nameView = textView2;
    }

    @Override
    public void run() {
        // Each field is set only when non-empty, so a missing value keeps the view's previous text
        // instead of blanking it.
        if (!TextUtils.isEmpty(this.info)) {
            this.infoView.setText(this.info);
        }
        if (!TextUtils.isEmpty(this.name)) {
            this.nameView.setText(this.name);
        }
    }
}
