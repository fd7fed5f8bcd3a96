/*
 * Handles the refresh button on the growth-zone net-error view. Inside fragment.helpView it hides
 * the setting tip and shows the progress bar, then asks the fragment to load the help list again.
 * GrowthZoneShowNetErrorRunnable puts the tip and bar back on the next error.
 */
package com.ixnovia;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

class GrowthZoneNetErrorRetryClickListener implements View.OnClickListener {

    final GrowthZoneShowNetErrorRunnable showNetError;

    GrowthZoneNetErrorRetryClickListener(GrowthZoneShowNetErrorRunnable showNetError) {
        this.showNetError = showNetError;
    }

    @Override
    public void onClick(View v) {
        TextView textViewNetErrorSettingTip = (TextView) showNetError.loadThread.fragment.helpView.findViewById(R.id.textView_net_error_setting_tip);
        textViewNetErrorSettingTip.setVisibility(View.INVISIBLE);
        ProgressBar progressBarWattingNetError = (ProgressBar) showNetError.loadThread.fragment.helpView.findViewById(R.id.progressBar_watting_net_error);
        progressBarWattingNetError.setVisibility(View.VISIBLE);

        showNetError.loadThread.fragment.loadHelpList();
    }
}
