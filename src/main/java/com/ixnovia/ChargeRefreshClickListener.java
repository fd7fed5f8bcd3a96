/*
 * Starts new balance and accumulated-fee queries, both with the same pair of fixed arguments, then
 * shows the fragment's loading indicator.
 */
package com.ixnovia;

import android.view.View;

class ChargeRefreshClickListener implements View.OnClickListener {
    final ChargeFragment fragment;

    ChargeRefreshClickListener(ChargeFragment chargefragment) {
        fragment = chargefragment;
    }

    @Override
    public void onClick(View view) {
        fragment.bizManager.queryBalance(60000L, 300000L);
        fragment.bizManager.queryAccumulatedFee(60000L, 300000L);
        fragment.showLoading();
    }
}
