/*
 * Switches to the tariff page on click. MyTariffFragment is created once and kept on the charge
 * fragment, so later clicks reuse the same instance.
 */
package com.ixnovia;

import android.view.View;

class TariffOpenClickListener implements
        android.view.View.OnClickListener {
    final ChargeFragment fragment;

    TariffOpenClickListener(ChargeFragment chargefragment) {
        fragment = chargefragment;
    }

    @Override
    public void onClick(View view) {
        if (fragment.myTariffFragment == null)
            fragment.myTariffFragment = new MyTariffFragment();
        fragment.switchFragment(fragment.myTariffFragment, false);
    }
}
