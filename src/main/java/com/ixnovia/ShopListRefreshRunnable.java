package com.ixnovia;

/**
 * Runs on the handler thread after a page load, adding the page's entries and redrawing the list.
 */
class ShopListRefreshRunnable implements Runnable {

	final ShopListPageLoader loader;


	ShopListRefreshRunnable(ShopListPageLoader loader) {
		this.loader = loader;
	}


	@Override
	public void run() {
		if (loader.rows != null) {
			// the first page replaces the current list
			if (loader.page.intValue() == 1) {
				loader.items.clear();
			}
			loader.items.addAll(loader.rows);
		}
		loader.fragment.adapter.notifyDataSetChanged();
		loader.fragment.hasMore = false;
	}
}
