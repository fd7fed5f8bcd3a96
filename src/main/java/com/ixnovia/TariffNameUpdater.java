/*
 * Shows the given tariff name in the charge fragment's tariff-name view.
 */
package com.ixnovia;

import android.widget.TextView;

class TariffNameUpdater implements Runnable {
    final ChargeFragment fragment;
    final String tariffName;

    TariffNameUpdater(ChargeFragment chargefragment, String s) {
        fragment = chargefragment;
        tariffName = s;
    }

    @Override
    public void run() {
        // A null or empty name leaves the view's current text as it is instead of blanking it.
        if (tariffName != null && !"".equals(tariffName)) {
            TextView textview_name = (TextView) fragment.rootView.findViewById(R.id.textView_charge_tariff_name);
            textview_name.setText(tariffName);
        }
    }
}
