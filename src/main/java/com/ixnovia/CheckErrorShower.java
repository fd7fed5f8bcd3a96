/*
 * Posted on sync failure, it replaces the optimize title with a fixed failure message; later step
 * messages can overwrite it.
 */
package com.ixnovia;

import android.widget.TextView;

class CheckErrorShower implements Runnable {
    final CheckCallbackAdapter adapter;

    CheckErrorShower(CheckCallbackAdapter checkCallbackAdapter) {
        this.adapter = checkCallbackAdapter;
    }

    @Override
    public void run() {
        ((TextView) this.adapter.fragment.rootView.findViewById(R.id.optimize_title)).setText("体检失败,请稍候再试!");
    }
}
