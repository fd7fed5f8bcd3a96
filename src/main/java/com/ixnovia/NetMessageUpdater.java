/*
 * Replaces the package layout's contents with a single plain text view showing the message passed
 * to the constructor; no other view on the page is touched.
 */
package com.ixnovia;

import android.widget.LinearLayout;
import android.widget.TextView;

class NetMessageUpdater implements Runnable {
  final NetFragment netFragment;
  final String message;

  NetMessageUpdater(NetFragment netFragment, String message) {
    this.netFragment = netFragment;
    this.message = message;
  }

  @Override
  public void run() {
    LinearLayout packLayout = (LinearLayout) netFragment.rootView.findViewById(R.id.linearLayout_net_pack);
    packLayout.removeAllViews();
    TextView textView = new TextView(netFragment.rootView.getContext());
    textView.setText(message);
    packLayout.addView(textView);
  }
}
