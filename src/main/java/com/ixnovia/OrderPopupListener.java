/*
 * Handles the order button of the detail screen in three stages. While params or cache lack the
 * values an order needs, it opens the selection dialog; while a 合约机 order lacks phoneTime, priceId
 * or priceName, it opens the dialog again. Once everything is present it fills the shared
 * MobileOrderFragment from params and cache and hands it to switchFragment. The dialog is sized to
 * the space between the top bar and the bottom menu. OrderSubmitListener runs the same checks and
 * copies the same fields.
 */
package com.ixnovia;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

class OrderPopupListener implements View.OnClickListener {

    OrderPopupListener(
            final MobileDetailFragment fragment, final LinearLayout bottomMenuLayout,
            final LinearLayout topBarLayout) {
        this.fragment = fragment;
        this.topLayout = topBarLayout;
        this.bottomLayout = bottomMenuLayout;
    }

    public void onClick(final View view) {
        
        // A null params map short-circuits the other checks; the cache entries checked are the
        // ones MobileDetailLoadThread writes, so before its data is parsed every click lands here.
        if (this.fragment.params == null
                || this.fragment.params.get("quantity") == null
                || this.fragment.params.get("colorId") == null
                || this.fragment.params.get("colorName") == null
                || this.fragment.params.get("phoneType") == null
                || this.fragment.cache.get("path") == null
                || this.fragment.cache.get("name") == null
                || this.fragment.cache.get("info") == null
                || this.fragment.cache.get("phoneId") == null
                || this.fragment.cache.get("planprice") == null
                || this.fragment.cache.get("phoneprice") == null) {
            // An already visible dialog is left as it is, and the click just returns.
            if (!this.fragment.dialog.isShowing()) {
                this.fragment.dialog.show();
                Window window = this.fragment.dialog.getWindow();
                android.view.WindowManager.LayoutParams attr = window
                        .getAttributes();
                // Anchored bottom-left with y equal to the bottom menu height, the dialog sits on
                // top of the bottom menu instead of covering it.
                attr.gravity = Gravity.LEFT | Gravity.BOTTOM;
                attr.x = 0;
                attr.y = this.bottomLayout.getHeight();

                DisplayMetrics dm = new DisplayMetrics();
                ((WindowManager) this.fragment.rootView.getContext()
                        .getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getMetrics(dm);
                int screenHeight = dm.heightPixels;
                Rect rect = new Rect();
                this.fragment.getActivity().getWindow().getDecorView()
                        .getWindowVisibleDisplayFrame(rect);
                int statusBarHeight = rect.top;
                // The visible frame's top serves as the status bar height; on a 1920-pixel screen
                // with a 144-pixel top bar, a 150-pixel bottom menu and a 75-pixel status bar the
                // dialog gets 1920 - 144 - 150 - 75 = 1551 pixels.
                int result = screenHeight - this.topLayout.getHeight()
                        - bottomLayout.getHeight() - statusBarHeight;
                attr.height = result;
                window.setAttributes(attr);

                // preselect the contract phone option the first time the dialog opens
                if (this.fragment.dirty) {
                    // dirty is cleared before the post so later openings leave phoneType alone;
                    // the task runs on the handler after the dialog is shown.
                    this.fragment.dirty = false;
                    this.fragment.handler.post(new PlanPhoneSelectTask(this));
                }
            }

            return;
        }

        String phoneType = (String) this.fragment.params.get("phoneType");
        // Only 合约机 orders need the agreement period, price id and price name; any other phone type
        // goes straight to building the order.
        if ("合约机".equals(phoneType)
                && (this.fragment.params.get("phoneTime") == null
                        || this.fragment.params.get("priceId") == null || this.fragment.params
                        .get("priceName") == null)) {
            if (!this.fragment.dialog.isShowing()) {
                this.fragment.dialog.show();
                Window window = this.fragment.dialog.getWindow();
                android.view.WindowManager.LayoutParams attr = window
                        .getAttributes();
                attr.gravity = Gravity.LEFT | Gravity.BOTTOM;
                attr.x = 0;
                attr.y = this.bottomLayout.getHeight();

                DisplayMetrics dm = new DisplayMetrics();
                ((WindowManager) this.fragment.rootView.getContext()
                        .getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getMetrics(dm);
                int screenHeight = dm.heightPixels;

                Rect rect = new Rect();
                this.fragment.getActivity().getWindow().getDecorView()
                        .getWindowVisibleDisplayFrame(rect);
                int statusBarHeight = rect.top;

                int result = screenHeight - this.topLayout.getHeight()
                        - this.bottomLayout.getHeight() - statusBarHeight;

                attr.height = result;
                window.setAttributes(attr);
            }
            return;
        }

        // The order fragment is created once and reused, so each setter below overwrites the
        // previous order's values.
        if (this.fragment.orderFragment == null) {
            this.fragment.orderFragment = new MobileOrderFragment();
        }
        // Selections map onto the setters as named: quantity to setCount, colorId to setStock,
        // colorName to setRegion, priceId to setLevel, priceName to setNickname, phoneTime to
        // setMaxCount.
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

        this.fragment.orderFragment.setEmail((String) this.fragment.cache
                .get("path"));
        this.fragment.orderFragment.setMobileName((String) this.fragment.cache
                .get("name"));
        this.fragment.orderFragment.setMobileTitle((String) this.fragment.cache
                .get("info"));

        this.fragment.orderFragment.setDeliveryFee((Integer) this.fragment.cache
                .get("phoneId"));

        this.fragment.orderFragment.setCity(phoneType);

        // The price comes from planprice for 合约机 and from phoneprice for any other type.
        if ("合约机".equals(phoneType)) {
            this.fragment.orderFragment.setPrice((Double) this.fragment.cache
                    .get("planprice"));
        } else {
            this.fragment.orderFragment.setPrice((Double) this.fragment.cache
                    .get("phoneprice"));
        }

        this.fragment.switchFragment(
                 this.fragment.orderFragment, false);
    }

    final MobileDetailFragment fragment;
    final LinearLayout topLayout;
    final LinearLayout bottomLayout;
}
