/*
 * Raises the order quantity by one per click and posts a QuantityUpdateTask to show the new value.
 */
package com.ixnovia;

import android.view.View;
import android.widget.TextView;

class QuantityIncreaseListener implements View.OnClickListener {

    QuantityIncreaseListener(final MobileDetailFragment fragment,
            final TextView quantityView) {
        this.fragment = fragment;
        this.quantityView = quantityView;
    }

    public void onClick(final View view) {
        // Values from 1 to 99 are incremented, so 99 becomes 100 and 100 is never raised; a
        // quantity of 0 or less is never raised either.
        if (fragment.quantity <= 0 || fragment.quantity > 99)
            return;
        fragment.quantity++;
        this.fragment.handler.post(new QuantityUpdateTask(this));
    }

    final MobileDetailFragment fragment;
    final TextView quantityView;
}
