/*
 * Posted for each sync progress message, it shows the step after a fixed prefix in the optimize
 * title, so each new message replaces the previous one.
 */
package com.ixnovia;

import android.widget.TextView;

class CheckStepShower implements Runnable {
    final CheckCallbackAdapter adapter;
    final String step;

    CheckStepShower(CheckCallbackAdapter checkCallbackAdapter, String step) {
        this.adapter = checkCallbackAdapter;
        this.step = step;
    }

    @Override
    public void run() {
        ((TextView) this.adapter.fragment.rootView.findViewById(R.id.optimize_title)).setText("当前步骤：" + this.step);
    }
}
