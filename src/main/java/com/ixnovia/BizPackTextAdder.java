/*
 * UI-thread task that replaces everything inside the business-pack layout with one new TextView
 * holding the given text.
 */
package com.ixnovia;

import android.widget.LinearLayout;
import android.widget.TextView;

class BizPackTextAdder implements Runnable {
    final BizFragment fragment;
    final String text;

    BizPackTextAdder(BizFragment bizFragment, String text) {
        this.fragment = bizFragment;
        this.text = text;
    }

    @Override
    public void run() {
        LinearLayout linearLayout = (LinearLayout) this.fragment.rootView.findViewById(R.id.linearLayout_biz_pack);
        // Clearing first means repeated posts never stack, and the layout ends with exactly one
        // child.
        linearLayout.removeAllViews();
        TextView textView = new TextView(this.fragment.rootView.getContext());
        textView.setText(this.text);
        linearLayout.addView(textView);
    }
}
