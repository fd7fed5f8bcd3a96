/*
 * On a retry tap, asks the tariff view fragment to open the page registered under its own TAG.
 */
package com.ixnovia;

import android.view.View;

class TariffRetryClickListener2 implements View.OnClickListener {
    final TariffViewFragment fragment;

    TariffRetryClickListener2(TariffViewFragment bgfragment) {
        fragment = bgfragment;
    }

    public void onClick(View view) {
        fragment.openPage(TariffViewFragment.TAG);
    }
}
