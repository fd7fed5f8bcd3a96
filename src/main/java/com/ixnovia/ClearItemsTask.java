/*
 * Runnable that removes every child view from the fragment's recommendList, clearing the items
 * shown before.
 */
package com.ixnovia;

class ClearItemsTask implements Runnable {
    final PriceItemLoader loader;

    ClearItemsTask(PriceItemLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.fragment.recommendList.removeAllViews();
    }
}
