/*
 * Fetches one page of the exchange list in the background. It then posts the raw response, null
 * included, to IntegralPageParseRunnable on the handler.
 */
package com.ixnovia;

import java.util.List;

class IntegralPageLoadThread extends Thread {
    final IntegralExchangeFragment fragment;
    final String type;
    final Integer page;
    final List list;

    IntegralPageLoadThread(IntegralExchangeFragment _fragment, String _type, Integer _page, List _list) {
        this.fragment = _fragment;
        this.type = _type;
        this.page = _page;
        this.list = _list;
    }

    @Override
    public void run() {
        // The page number is the fragment's currentPage, read when this thread runs; the page
        // field is passed as the fourth argument. The final 0 is where this differs from
        // RankPageLoadThread, which passes 1.
        String result = fragment.dataSource.loadIntegralPage(fragment.currentPage, fragment.pageSize, type, page.intValue(), 0);
        fragment.handler.post(new IntegralPageParseRunnable(this, result));
    }
}
