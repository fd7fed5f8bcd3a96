/*
 * Scroll listener that records how far the list is scrolled and loads the next page when scrolling
 * stops at the end of the loaded items.
 */
package com.ixnovia;

import android.widget.AbsListView;

class ShopListScrollListener implements AbsListView.OnScrollListener {

    final MobileShopListFragment fragment;

    ShopListScrollListener(MobileShopListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
        // Loads only when four things hold: scrolling is idle, the visible end equals the item
        // count, hasMore is false, and loadingPage is below sortOrder. Setting hasMore to true
        // stops later idle events from starting another load until it is cleared.
        if (AbsListView.OnScrollListener.SCROLL_STATE_IDLE == i
                && fragment.currentPage == fragment.items.size() && false == fragment.hasMore
                && fragment.loadingPage < fragment.sortOrder) {
            fragment.hasMore = true;
            fragment.loadingPage += 1;
            fragment.loadItems(fragment.items, fragment.loadingPage, fragment.pageSize, fragment.sortType);
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {
        // The first visible index plus the visible count. Example: 10 + 6 = 16, the position just
        // past the last visible row.
        fragment.currentPage = i + i1;
    }
}
