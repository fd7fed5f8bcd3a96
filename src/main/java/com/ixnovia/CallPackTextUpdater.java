/*
 * Replaces the contents of the call fragment's call-pack layout with one plain TextView showing
 * the given text. Earlier children are removed first, so this text is the only one shown.
 */
package com.ixnovia;

import android.widget.LinearLayout;
import android.widget.TextView;

class CallPackTextUpdater implements Runnable {
    final String text;
    final CallFragment fragment;

    CallPackTextUpdater(CallFragment callFragment, String s) {
        fragment = callFragment;
        text = s;
    }

    @Override
    public void run() {
        LinearLayout linearlayout = (LinearLayout) fragment.rootView
                .findViewById(R.id.linearLayout_call_pack);
        linearlayout.removeAllViews();
        TextView textview = new TextView(fragment.rootView.getContext());
        textview.setText(text);
        linearlayout.addView(textview);
    }
}
