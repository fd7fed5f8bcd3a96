/*
 * Runnable that removes every child view from the fragment's brandList before ItemListLoader's new
 * items are added.
 */
package com.ixnovia;

class ClearListTask implements Runnable {
    final ItemListLoader loader;

    ClearListTask(ItemListLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.fragment.brandList.removeAllViews();
    }

}
