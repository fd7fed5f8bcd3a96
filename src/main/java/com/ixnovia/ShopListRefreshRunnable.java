package com.ixnovia;

/**
 * Runs on the handler thread after a page load, redrawing the list.
 */
class ShopListRefreshRunnable implements Runnable {

	final ShopListPageLoader loader;


	ShopListRefreshRunnable(ShopListPageLoader loader) {
		this.loader = loader;
	}


	@Override
	public void run() {
		loader.fragment.adapter.notifyDataSetChanged();
		loader.fragment.hasMore = false;
	}
}
