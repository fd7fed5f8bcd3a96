package com.ixnovia;

import android.widget.TextView;

/**
 * Shows fixed empty-state texts when no optimization JSON came back, then starts the biz count.
 */
class EmptyOptimizeViewUpdater implements Runnable {
    final OptimizeLoader loader;
    final TextView numTipView;
    final TextView numView;
    final TextView subtitleView;
    final TextView tvOptInfo;
    final TextView tvOptTitle;

    EmptyOptimizeViewUpdater(OptimizeLoader optimizeLoader, TextView textView, TextView textView2, TextView textView3, TextView textView4, TextView textView5) {
        this.loader = optimizeLoader;
        this.tvOptTitle = textView;
        this.tvOptInfo = textView2;
        this.numView = textView3;
        this.subtitleView = textView4;
        this.numTipView = textView5;
    }

    @Override
    public void run() {
        this.tvOptTitle.setText("暂无可优化推荐选项");
        this.tvOptInfo.setText("持续使用话费优化大师可帮您智能管理话费消费！");
        // With OptimizeLoader's argument order, numView is optimize_subtitle and subtitleView is
        // optimize_num_tip here.
        this.numView.setText("暂无可优化推荐选项");
        this.subtitleView.setText("项业务推荐");
        new EmptyBizCountLoader(this).start();
    }
}
