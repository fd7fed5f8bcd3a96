/*
 * Requests the next exchange page when scrolling stops with the last row of exchangeList on
 * screen. onScroll stores the number of rows reached in rankPage. onScrollStateChanged compares
 * that count with the list size once scrolling is idle.
 */
package com.ixnovia;

import android.widget.AbsListView;

class IntegralScrollListener implements AbsListView.OnScrollListener {
    final ShowIntegralListRunnable parent;

    IntegralScrollListener(ShowIntegralListRunnable _parent) {
        this.parent = _parent;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, with first visible row 15 and 5 rows visible the count is 20, which equals
        // a 20-row list, so the last row is showing.
        parent.fragment.rankPage = firstVisibleItem + visibleItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // --滚动到最后要做的动作---

        if (scrollState == SCROLL_STATE_IDLE
                && (parent.fragment.rankPage == parent.fragment.exchangeList.size())
                && parent.fragment.rankLoading == false
                && parent.fragment.currentPage < parent.fragment.rankTotalPages) {
            // rankLoading is set before the request and cleared by IntegralPageParseRunnable, so
            // further idle events start no second load. currentPage is raised before refreshRank
            // is called, and IntegralPageLoadThread reads currentPage when it runs.
            parent.fragment.rankLoading = true;
            parent.fragment.currentPage++;
            parent.fragment.refreshRank(parent.fragment.exchangeList, parent.fragment.subscriberId, parent.integral);
        }
    }
}
