/*
 * Click handler that opens the month-by-day call view, building the CallDaysFragment only on first
 * use and reusing that instance afterwards.
 */
package com.ixnovia;

import android.view.View;

// 时间维度点击事件
class CallDaysOpenListener implements View.OnClickListener {
    final CallAnalyseFragment fragment;

    CallDaysOpenListener(CallAnalyseFragment f) {
        fragment = f;
    }

    @Override
    public void onClick(View v) {
        if (fragment.callDaysFragment == null) {
            // Fragment初始化，不含参数
            fragment.callDaysFragment = new CallDaysFragment();
        }
        fragment.switchFragment(
                fragment.callDaysFragment, false);
    }
}
