/*
 * Click handler that asks the CallAnalyseFragment to open the page named by its className2 field.
 */
package com.ixnovia;

import android.view.View;

class CallAnalyseClickListener implements View.OnClickListener {
    final CallAnalyseFragment fragment;

    CallAnalyseClickListener(CallAnalyseFragment f) {
        fragment = f;
    }

    @Override
    public void onClick(View v) {
        fragment
                .openPage(fragment.className2);
    }
}
