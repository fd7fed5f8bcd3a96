/*
 * Runs the count step posted by CallPackLoadThread and updates the call tip-pack label with the
 * loader's label and the number of parsed packages.
 */
package com.ixnovia;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

class CallPackCountUpdater implements Runnable {
    final CallPackLoadThread loader;
    final List packs;

    CallPackCountUpdater(CallPackLoadThread thread, List list) {
        loader = thread;
        packs = list;
    }

    @Override
    public void run() {
        LinearLayout linearlayout = new LinearLayout(loader.fragment.rootView.getContext());
        linearlayout.setOrientation(LinearLayout.VERTICAL);
        // With no packages the label keeps its existing text. For a label L and 3 packages it
        // becomes L, then an opening parenthesis, 3 and a fixed suffix.
        if (packs.size() > 0) {
            TextView textview = (TextView) loader.fragment.rootView
                    .findViewById(R.id.textView_call_tippack);
            StringBuilder stringbuilder = new StringBuilder(loader.label);
            stringbuilder.append("(").append(packs.size()).append("\u4E2A)");
            textview.setText(stringbuilder.toString());
        }
    }
}
