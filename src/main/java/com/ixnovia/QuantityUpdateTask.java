/*
 * Shows the incremented quantity in the listener's TextView and stores it in params as quantity,
 * the entry both order listeners require.
 */
package com.ixnovia;

class QuantityUpdateTask implements Runnable {

    QuantityUpdateTask(final QuantityIncreaseListener parent) {
        this.parent = parent;
    }

    public void run() {
        this.parent.quantityView.setText(String
                .valueOf(this.parent.fragment.quantity));
        this.parent.fragment.params.put("quantity", Integer
                .valueOf(this.parent.fragment.quantity));
    }

    final QuantityIncreaseListener parent;
}
