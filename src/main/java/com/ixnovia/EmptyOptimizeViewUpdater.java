/*
 * UI-thread task for the case where no optimize result came back. It fills the title, info,
 * subtitle and count-label views with fixed placeholder texts, then starts EmptyBizCountLoader,
 * which later fills numView with the number of recommended businesses.
 */
package com.ixnovia;

import android.widget.TextView;

class EmptyOptimizeViewUpdater implements Runnable {
    final OptimizeLoader loader;
    final TextView numView;
    final TextView subtitleView;
    final TextView numTipView;
    final TextView tvOptInfo;
    final TextView tvOptTitle;

    EmptyOptimizeViewUpdater(OptimizeLoader optimizeLoader, TextView tvOptTitle, TextView tvOptInfo, TextView subtitleView, TextView numTipView, TextView numView) {
        this.loader = optimizeLoader;
        this.tvOptTitle = tvOptTitle;
        this.tvOptInfo = tvOptInfo;
        this.subtitleView = subtitleView;
        this.numTipView = numTipView;
        this.numView = numView;
    }

    @Override
    public void run() {
        this.tvOptTitle.setText("暂无可优化推荐选项");
        this.tvOptInfo.setText("持续使用话费优化大师可帮您智能管理话费消费！");
        this.subtitleView.setText("暂无可优化推荐选项");
        this.numTipView.setText("项业务推荐");
        // numView is not touched here and changes only if the business list yields entries.
        new EmptyBizCountLoader(this).start();
    }
}
