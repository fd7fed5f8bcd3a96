/*
 * Requests the next rank-list page when scrolling stops with the last row of rankList on screen.
 * onScroll keeps the number of rows reached in lastPage, and the idle check compares that number
 * with the list size.
 */
package com.ixnovia;

import android.widget.AbsListView;

class RankScrollListener implements AbsListView.OnScrollListener {
    final ShowIntegralListRunnable parent;

    RankScrollListener(ShowIntegralListRunnable _parent) {
        this.parent = _parent;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, first visible row 10 with 8 rows visible gives 18, which equals an 18-row
        // list.
        parent.fragment.lastPage = firstVisibleItem + visibleItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // --滚动到最后要做的动作---
        if (scrollState == SCROLL_STATE_IDLE
                && (parent.fragment.lastPage == parent.fragment.rankList.size())
                && parent.fragment.loading == false
                && parent.fragment.currentRankPage < parent.fragment.totalPages) {
            // loading blocks a second request until RankPageParseRunnable clears it.
            // currentRankPage is raised first, and RankPageLoadThread reads it when it runs.
            parent.fragment.loading = true;
            parent.fragment.currentRankPage++;
            parent.fragment.refreshExchange(parent.fragment.rankList, parent.fragment.subscriberId, parent.integral);
        }
    }


}
