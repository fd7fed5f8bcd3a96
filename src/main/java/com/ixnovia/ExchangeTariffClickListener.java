/*
 * Handles the exit button on the tariff detail view. Unless a change to this tariff is already
 * pending, it submits an order through the fragment reached via FillTariffInfoTask and
 * TariffLoadThread2.
 */
package com.ixnovia;

import android.view.View;

class ExchangeTariffClickListener implements View.OnClickListener {
    final FillTariffInfoTask loader;
    final String title;
    final int id;
    /**
     * The tariff's "sender" value; exit below holds its "instruction" value.
     */
    final String num;
    final String exit;

    ExchangeTariffClickListener(FillTariffInfoTask bgtask,String t,int i,String n,String e) {
        loader = bgtask;
        title=t;
        id=i;
        num=n;
        exit=e;
    }

    public void onClick(View view) {
        boolean vIsAmbiguous = loader.loader.fragment.tariffListener.isTariffChangePending(title);
        if(!vIsAmbiguous){
            String vFixedTariffNameForDownload = "确认更换";
            // The fixed label is the first argument and the tariff name the second; the id is
            // boxed to Integer for submitOrder.
            loader.loader.fragment.submitOrder(vFixedTariffNameForDownload, title, Integer.valueOf(id), num, exit, true);
        }
    }
}
