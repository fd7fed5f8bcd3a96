/*
 * Handles a retry click for one tip pack with the same gate as a first subscribe. The first and
 * second values must be non-empty, no order may be pending, and a non-zero status also needs an
 * available network before the confirmation dialog opens. Without a network, a one-button error
 * alert is shown instead.
 */
package com.ixnovia;

import android.app.AlertDialog;
import android.view.View;

import com.ixrara.ixnovia.model.ContactInfo;

class TipPackSubscribeRetryClickListener implements View.OnClickListener {
    final CallTipPackFragment fragment;
    final String firstValue;
    final String secondValue;
    final String thirdValue;
    final ContactInfo tipPack;

    TipPackSubscribeRetryClickListener(CallTipPackFragment catippackfragment, String s, String s1, String s2,
            ContactInfo contactInfo) {
        fragment = catippackfragment;
        firstValue = s;
        secondValue = s1;
        thirdValue = s2;
        tipPack = contactInfo;
    }

    @Override
    public void onClick(View view) {
        AlertDialog.Builder builder;
        // Null or empty first or second values make the click do nothing.
        if (firstValue == null || "".equals(firstValue) || secondValue == null || "".equals(secondValue)) {
            return;
        } else if (!fragment.bizManager.isOrderPending(thirdValue, firstValue, secondValue)) {
            // Status 0 skips the network check and opens the dialog directly; any other status
            // needs the network first.
            if (tipPack.getStatus() != 0) {
                if (fragment.isNetworkAvailable()) {
                    fragment.showSubscribeDialog("\u786E\u8BA4\u5F00\u901A", true, tipPack);
                } else {
                        builder = new AlertDialog.Builder(fragment.rootView.getContext());
                        builder.setTitle("\u9519\u8bef!").setMessage("\u68C0\u6D4B\u4E0D\u5230\u60A8\u7684\u53EF\u7528\u7F51\u7EDC\uFF0C\u65E0\u6CD5\u529E\u7406\u4E1A\u52A1!")
                            .setPositiveButton("\u786E\u5B9A", null).show();
                }
            } else {
                fragment.showSubscribeDialog("\u786E\u8BA4\u5F00\u901A", true, tipPack);
            }
        }
    }
}
