/*
 * Submit handler for the order dialog. It repeats OrderPopupListener's checks on the fragment's
 * params and cache but answers a failed check with a short toast instead of reopening the dialog.
 * When all values are present it fills the reused MobileOrderFragment, closes the dialog and swaps
 * the order fragment into fragment_container through the given FragmentManager.
 */
package com.ixnovia;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

class OrderSubmitListener implements View.OnClickListener {

    OrderSubmitListener(final MobileDetailFragment fragment,
            final FragmentManager fragmentManager) {
        this.fragment = fragment;
        this.fragmentManager = fragmentManager;
    }

    public void onClick(final View view1) {
        // The first toast covers any missing base selection or cached product field; the second
        // one below covers a 合约机 order without period, price id or price name.
        if (fragment.params == null
                || fragment.params.get("quantity") == null
                || fragment.params.get("colorId") == null
                || fragment.params.get("colorName") == null
                || fragment.params.get("phoneType") == null
                || fragment.cache.get("path") == null
                || fragment.cache.get("name") == null
                || fragment.cache.get("info") == null
                || fragment.cache.get("phoneId") == null
                || fragment.cache.get("planprice") == null
                || fragment.cache.get("phoneprice") == null) {
            Toast.makeText(fragment.rootView.getContext(), "请选择颜色和购机方式!", Toast.LENGTH_SHORT).show();
            return;
        }
        String phoneType = (String) this.fragment.params.get("phoneType");
        if ("合约机".equals(phoneType)
                && (fragment.params.get("phoneTime") == null
                        || fragment.params.get("priceId") == null || fragment.params
                        .get("priceName") == null)) {
            Toast.makeText(this.fragment.rootView.getContext(),
                    "购买合约机请选择协议期,合约档次和套餐!", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Created on first use and kept on the fragment, so this listener and OrderPopupListener
        // fill the same instance.
        if (fragment.orderFragment == null) {
            fragment.orderFragment = new MobileOrderFragment();
        }
        // Field mapping and price choice match OrderPopupListener, so an order reaches the order
        // fragment with the same values whichever button led there.
        this.fragment.orderFragment
                .setCount((Integer) this.fragment.params.get("quantity"));
        this.fragment.orderFragment
                .setStock((Integer) this.fragment.params.get("colorId"));
        this.fragment.orderFragment
                .setRegion((String) this.fragment.params.get("colorName"));
        this.fragment.orderFragment
                .setLevel((Integer) this.fragment.params.get("priceId"));
        this.fragment.orderFragment
                .setNickname((String) this.fragment.params.get("priceName"));
        this.fragment.orderFragment
                .setMaxCount((Integer) this.fragment.params.get("phoneTime"));

        this.fragment.orderFragment.setEmail((String) fragment.cache
                .get("path"));
        this.fragment.orderFragment.setMobileName((String) fragment.cache
                .get("name"));
        this.fragment.orderFragment.setMobileTitle((String) fragment.cache
                .get("info"));

        this.fragment.orderFragment.setDeliveryFee((Integer) fragment.cache
                .get("phoneId"));

        this.fragment.orderFragment.setCity(phoneType);

        if ("合约机".equals(phoneType)) {
            this.fragment.orderFragment.setPrice((Double) fragment.cache
                    .get("planprice"));
        } else {
            this.fragment.orderFragment.setPrice((Double) fragment.cache
                    .get("phoneprice"));
        }
        // The dialog is dismissed before the transaction so it does not stay above the order
        // screen.
        if (this.fragment.dialog.isShowing()) {
            this.fragment.dialog.dismiss();
        }
        FragmentTransaction ft = this.fragmentManager.beginTransaction();
        // The same slide-left animations fill the enter, exit, pop enter and pop exit slots.
        ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
        // replace removes whatever fragment occupies fragment_container and puts the order
        // fragment there; commit schedules the change instead of running it at once.
        ft.replace(R.id.fragment_container,
                this.fragment.orderFragment);
        ft.commit();
    }

    final MobileDetailFragment fragment;
    final FragmentManager fragmentManager;
}
