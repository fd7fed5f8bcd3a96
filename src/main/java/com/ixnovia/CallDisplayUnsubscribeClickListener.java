/*
 * Cancel handler that BizDetailSubscribeRunnable installs in the offline case. Unless a cancel for
 * fragment.data is pending, it shows the cancel dialog with request code -21.
 */
package com.ixnovia;

import android.view.View;

class CallDisplayUnsubscribeClickListener implements View.OnClickListener {

    final BizDetailSubscribeRunnable detailRunnable;

    CallDisplayUnsubscribeClickListener(BizDetailSubscribeRunnable detailRunnable) {
        this.detailRunnable = detailRunnable;
    }

    @Override
    public void onClick(View view) {
        if (!detailRunnable.loadThread.fragment.bizManager.isCancelPending((String)detailRunnable.loadThread.fragment.data)) {
            String message = "是否退订业务：" + (String)detailRunnable.loadThread.fragment.data;
            String name = (String)detailRunnable.loadThread.fragment.data;
            // A name containing 来电显示 swaps the default prompt for a fixed warning. A null name
            // keeps the default prompt.
            if (name != null && name.indexOf("来电显示") != -1) {
                // 来电显示业务使用专门的退订提示
                message = "您退订来电显示业务后，将无法看到来电号码和发来短信的用户号码，您是否确定要继续退订？";
            }
            detailRunnable.loadThread.fragment.showCancelDialog("确认退订", message, true, (String)detailRunnable.loadThread.fragment.data, -21);
        }
    }
}
