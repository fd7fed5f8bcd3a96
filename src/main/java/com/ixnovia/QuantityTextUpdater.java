/*
 * Posted by DecreaseCountListener, it copies the fragment's current quantity into that listener's
 * view and into params under quantity, where the order listeners look for it.
 */
package com.ixnovia;

class QuantityTextUpdater implements Runnable {

    QuantityTextUpdater(final DecreaseCountListener holder) {
        this.holder = holder;
    }

    public void run() {
        this.holder.view.setText(String
                .valueOf(this.holder.fragment.quantity));
        this.holder.fragment.params.put("quantity", Integer
                .valueOf(this.holder.fragment.quantity));
    }

    final DecreaseCountListener holder;
}
