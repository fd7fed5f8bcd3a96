/*
 * Passes a refresh tap on to the tariff view fragment's refreshTariff.
 */
package com.ixnovia;

import android.view.View;

class TariffRefreshClickListener implements View.OnClickListener {
    final TariffViewFragment fragment;

    TariffRefreshClickListener(TariffViewFragment bgfragment) {
        fragment = bgfragment;
    }

    public void onClick(View view) {
        fragment.refreshTariff();
    }
}
