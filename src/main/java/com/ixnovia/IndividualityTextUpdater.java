/*
 * UI-thread task that writes the individuality tag's info and name into their views, each only
 * when non-empty, so an empty value leaves that view's previous text. Unlike TagTextUpdater, it
 * shows no fallback message.
 */
package com.ixnovia;

import android.text.TextUtils;
import android.widget.TextView;

class IndividualityTextUpdater implements Runnable {
    final String info;
    final TextView infoView;
    final TariffTagLoader loader;
    final String name;
    final TextView nameView;

    IndividualityTextUpdater(TariffTagLoader tariffTagLoader, String info, TextView infoView, String name, TextView nameView) {
        this.loader = tariffTagLoader;
        this.info = info;
        this.infoView = infoView;
        this.name = name;
        this.nameView = nameView;
    }

    @Override
    public void run() {
        if (!TextUtils.isEmpty(this.info)) {
            this.infoView.setText(this.info);
        }
        if (!TextUtils.isEmpty(this.name)) {
            this.nameView.setText(this.name);
        }
    }
}
