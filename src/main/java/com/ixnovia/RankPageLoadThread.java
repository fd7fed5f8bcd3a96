/*
 * Fetches one page of the rank list in the background. It then posts the response, even a null
 * one, to RankPageParseRunnable on the handler.
 */
package com.ixnovia;

import java.util.List;

class RankPageLoadThread extends Thread {
    final IntegralExchangeFragment fragment;
    final String type;
    final Integer page;
    final List list;

    RankPageLoadThread(IntegralExchangeFragment _fragment, String _type, Integer _page, List _list) {
        this.fragment = _fragment;
        this.type = _type;
        this.page = _page;
        this.list = _list;
    }

    @Override
    public void run() {
        // The page number is currentRankPage, read when this thread runs, and the page field is
        // passed fourth. The final argument is 1, where IntegralPageLoadThread passes 0.
        String result = fragment.dataSource.loadIntegralPage(fragment.currentRankPage, fragment.pageSize, type, page.intValue(), 1);
        fragment.handler.post(new RankPageParseRunnable(this, result));
    }
}
