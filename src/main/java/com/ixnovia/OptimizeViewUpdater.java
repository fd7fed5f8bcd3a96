/*
 * UI-thread task posted by OptimizeLoader that shows the cached optimize title and info. With a
 * positive cached item count, it shows the count and a recommendation subtitle. Otherwise it shows
 * an empty-state subtitle and starts BizCountLoader to put a business count into numView.
 */
package com.ixnovia;

import android.widget.TextView;

class OptimizeViewUpdater implements Runnable {
    final OptimizeLoader loader;
    final TextView numTipView;
    final TextView numView;
    final TextView subtitleView;
    final TextView tvOptInfo;
    final TextView tvOptTitle;

    OptimizeViewUpdater(OptimizeLoader optimizeLoader, TextView textView, TextView textView2, TextView textView3, TextView textView4, TextView textView5) {
        this.loader = optimizeLoader;
        this.tvOptTitle = textView;
        this.tvOptInfo = textView2;
        this.numView = textView3;
        this.subtitleView = textView4;
        this.numTipView = textView5;
    }

    @Override
    public void run() {
        Integer num = (Integer) this.loader.fragment.tagCache.get("size");
        String str = (String) this.loader.fragment.tagCache.get("info");
        String str2 = (String) this.loader.fragment.tagCache.get("title");
        this.tvOptTitle.setText(str2);
        this.tvOptInfo.setText(str);
        // A missing size, for example after a parse error on the first run, is treated like 0.
        if (num == null || num.intValue() <= 0) {
            this.subtitleView.setText("暂无可优化选项");
            this.numTipView.setText("项业务推荐");
            // The thread moves the network query off the UI thread and posts its count back
            // through the handler.
            new BizCountLoader(this).start();
            return;
        }
        // For example, a size of 3 shows "3" next to the optimization label.
        this.numView.setText(String.valueOf(num));
        this.subtitleView.setText("您目前的话费消费搭配存在优化空间建议立即优化!");
        this.numTipView.setText("项优化推荐");
    }
}
