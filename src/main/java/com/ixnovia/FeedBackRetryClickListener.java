/*
 * Retries by reopening the feedback page under FeedBackFragment.TAG through the fragment's
 * openPage method.
 */
package com.ixnovia;

import android.view.View;

class FeedBackRetryClickListener implements View.OnClickListener {
    final FeedBackFragment fragment;

    FeedBackRetryClickListener(FeedBackFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        //重试
        fragment.openPage(FeedBackFragment.TAG);
    }
}
