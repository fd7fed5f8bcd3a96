/*
 * UI-thread task that shows the tariff tag's info and name together.
 */
package com.ixnovia;

import android.text.TextUtils;
import android.widget.TextView;

import com.ixrara.util.DownloadUtils;

class TagTextUpdater implements Runnable {
    final String info;
    final TextView infoView;
    final TariffTagLoader loader;
    final String name;
    final TextView nameView;

    /**
     * Argument order is info, name, infoView, nameView, unlike IndividualityTextUpdater, which
     * pairs each value with its view.
     */
    TagTextUpdater(TariffTagLoader tariffTagLoader, String str, String str2, TextView textView, TextView textView2) {
        this.loader = tariffTagLoader;
        this.info = str;
        this.name = str2;
        this.infoView = textView;
        this.nameView = textView2;
    }

    @Override
    public void run() {
        // If either value is empty, both views are reset: info gets a fixed encouragement text and
        // the name is cleared, so partial tag data is never shown.
        if (DownloadUtils.isEmpty(this.info) || TextUtils.isEmpty(this.name)) {
            this.infoView.setText("请您持续使用，我们才能分析您的个性");
            this.nameView.setText("");
            return;
        }
        this.infoView.setText(this.info);
        this.nameView.setText(this.name);
    }
}
