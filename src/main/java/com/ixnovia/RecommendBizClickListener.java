/*
 * Opens a recommended item's detail by switching to a linked fragment. The item's id goes in as
 * its position, along with the current startIndex.
 */
package com.ixnovia;

import android.view.View;

import java.util.Map;

class RecommendBizClickListener implements View.OnClickListener {

    final RecommendBizRenderRunnable renderRunnable;
    final Map bizMap;

    RecommendBizClickListener(RecommendBizRenderRunnable renderRunnable, Map bizMap) {
        this.renderRunnable = renderRunnable;
        this.bizMap = bizMap;
    }

    @Override
    public void onClick(View view) {
        // A map without bizId gives 0. A BizDetailLoadThread on that fragment makes no by-id query
        // for a position of 0 or less.
        Integer bizId = bizMap.get("bizId") == null ? 0 : (Integer)bizMap.get("bizId");
        // One linked fragment is created lazily and reused for later clicks. Its position (the id),
        // skipAutoLoad and startIndex are overwritten each time.
        if (renderRunnable.loadThread.fragment.linkedFragment == null) {
            renderRunnable.loadThread.fragment.linkedFragment = new BizViewFragment();
        }
        renderRunnable.loadThread.fragment.linkedFragment.setPosition(bizId);
        renderRunnable.loadThread.fragment.linkedFragment.setSkipAutoLoad(true);
        renderRunnable.loadThread.fragment.linkedFragment.setStartIndex(renderRunnable.loadThread.fragment.startIndex);
        renderRunnable.loadThread.fragment.switchFragment(renderRunnable.loadThread.fragment.linkedFragment, false);
    }
}
