/*
 * Fills the home network-usage views on the UI thread from one month's UsageStatistics. The
 * received, sent and extra bytes are summed, formatted by DownloadUtils.formatFileSize, and split
 * into a number and a two-character suffix. Larger numbers get smaller text sizes, and the top
 * view shows the number with a KB, MB or GB unit. With no statistics, only the net view is set, to
 * "--".
 */
package com.ixnovia;

import android.text.SpannableStringBuilder;
import android.widget.TextView;

import com.ixrara.ixnovia.model.UsageStatistics;
import com.ixrara.util.DownloadUtils;

class HomeUsageUpdateRunnable implements Runnable {

    final HomeUsageLoadThread loadThread;
    final UsageStatistics usageStatistics;
    final TextView textViewHomeNet, textViewHomeTopNetUse;

    HomeUsageUpdateRunnable(HomeUsageLoadThread loadThread, UsageStatistics usageStatistics, TextView textViewHomeNet, TextView textViewHomeTopNetUse) {
        this.loadThread = loadThread;
        this.usageStatistics = usageStatistics;
        this.textViewHomeNet = textViewHomeNet;
        this.textViewHomeTopNetUse = textViewHomeTopNetUse;
    }

    @Override
    public void run() {
        if (usageStatistics != null) {
            String value = DownloadUtils.formatFileSize(usageStatistics.getReceivedBytes() + usageStatistics.getSentBytes() + usageStatistics.getExtraBytes());
            // A formatted value of two characters or fewer has no number left after the suffix is
            // cut, so neither view is updated.
            if (value.length() > 2) {
                // The unit comes from the letters in the formatted text: K gives KB, G gives GB,
                // and anything else gives MB.
                String unit = "MB";
                if (value.indexOf("K") != -1) {
                    unit = "KB";
                } else if (value.indexOf("G") != -1) {
                    unit = "GB";
                }
                SpannableStringBuilder spannableStringUsageUnit = loadThread.fragment.appendSuffix(value, value.length() - 2, "");
                textViewHomeNet.setText(spannableStringUsageUnit);

                // 设置字体大小
                int textSizeToUse = loadThread.fragment.xLargeTextSize;
                // The last two characters are cut off as the suffix, and the rest must parse as a
                // double. For example, "1234.5MB" gives 1234.5, which falls in 1000–9999.99 and
                // selects sp68 and largeTextSize.
                double valueDoule = Double.parseDouble(value.substring(0, value.length() - 2));
                // Below 1000, the top view keeps its current text size and the number uses
                // xLargeTextSize.
                if (valueDoule >= 1000 && valueDoule < 10000) {
                    textViewHomeTopNetUse.setTextSize(loadThread.fragment.dimenToDp(loadThread.fragment.rootView.getContext(), R.dimen.sp68));
                    textSizeToUse = loadThread.fragment.largeTextSize;
                } else if (valueDoule >= 10000 && valueDoule < 100000) {
                    textViewHomeTopNetUse.setTextSize(loadThread.fragment.dimenToDp(loadThread.fragment.rootView.getContext(), R.dimen.sp58));
                    textSizeToUse = loadThread.fragment.mediumTextSize;
                } else if (valueDoule >= 100000) {
                    textViewHomeTopNetUse.setTextSize(loadThread.fragment.dimenToDp(loadThread.fragment.rootView.getContext(), R.dimen.sp48));
                    textSizeToUse = loadThread.fragment.smallTextSize;
                }
                SpannableStringBuilder spannableStringTopNetUse = loadThread.fragment.sizeDecimalPart(value.substring(0, value.length() - 2) + unit, textSizeToUse);
                textViewHomeTopNetUse.setText(spannableStringTopNetUse);
            }
        } else {
            SpannableStringBuilder spannableStringUsageUnit = loadThread.fragment.appendSuffix("--", 0, "");
            textViewHomeNet.setText(spannableStringUsageUnit);
        }
    }
}
