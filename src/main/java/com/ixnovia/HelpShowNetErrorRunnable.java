/*
 * Shows the net_error view in topLayout when HelpLoadThread finds no network. The view is inflated
 * once into fragment.helpView, with its refresh button wired to HelpNetErrorRetryClickListener.
 * Every run resets it to tip visible and progress bar hidden, because that listener flips both
 * before retrying.
 */
package com.ixnovia;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

class HelpShowNetErrorRunnable implements Runnable {

    final HelpLoadThread loadThread;

    HelpShowNetErrorRunnable(HelpLoadThread loadThread) {
        this.loadThread = loadThread;
    }

    @Override
    public void run() {
        if (loadThread.fragment.helpView == null) {
            loadThread.fragment.helpView = View.inflate(loadThread.fragment.rootView.getContext(), R.layout.net_error, null);
            Button buttonNetErrorRefresh = (Button) loadThread.fragment.helpView.findViewById(R.id.button_net_error_refresh);
            buttonNetErrorRefresh.setOnClickListener(new HelpNetErrorRetryClickListener(this));
        }

        TextView textViewNetErrorSettingTip = (TextView) loadThread.fragment.helpView.findViewById(R.id.textView_net_error_setting_tip);
        textViewNetErrorSettingTip.setVisibility(View.VISIBLE);
        ProgressBar progressBarWattingNetError = (ProgressBar) loadThread.fragment.helpView.findViewById(R.id.progressBar_watting_net_error);
        progressBarWattingNetError.setVisibility(View.INVISIBLE);

        // Removing the view first avoids adding a view whose parent is already topLayout, which
        // addView rejects on a repeat error.
        if (loadThread.fragment.helpView != null) {
            loadThread.topLayout.removeView(loadThread.fragment.helpView);
        }
        loadThread.topLayout.addView(loadThread.fragment.helpView);
    }
}
