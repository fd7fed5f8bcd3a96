/*
 * Exchange button on the detail page. It checks the points this listener was built with against
 * the price held in the fragment's cache and validates the cached send fields. It opens the
 * confirm dialog only when the data manager reports no pending exchange for the product name.
 */
package com.ixnovia;

import android.view.View;
import android.widget.Toast;

import com.ixrara.util.DownloadUtils;

class ExchangeClickListener implements View.OnClickListener {
    final IntegralDetailFragment fragment;
    final int integral;

    ExchangeClickListener(IntegralDetailFragment _fragment, int _integral) {
        fragment = _fragment;
        integral = _integral;
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored until DetailLoadThread has cached an id, which means until the details
        // have loaded.
        if (fragment.cache == null || fragment.cache.get("id") == null) {
            return;
        }
        final String name = (String) fragment.cache.get("name");
        final String sender = (String) fragment.cache.get("sender");
        final String instruction = (String) fragment.cache.get("instruction");
        final Integer dueIntegral = (Integer) fragment.cache.get("integral");
        final Integer id = (Integer) fragment.cache.get("id");
        // A balance below the price shows a dialog with no confirm data. For example, 80 points
        // against a price of 100 stops here.
        if (integral < dueIntegral) {
            fragment.showSmsSubmitDialog("温馨提示", "您的积分为" + integral + "分，不能" + name + "，继续加油吧！", false, null, null, null, null);
            return;
        }
        // If name, sender or instruction is empty, the tap ends with a long toast and no dialog is
        // built.
        if (DownloadUtils.isEmpty(name) || DownloadUtils.isEmpty(sender) || DownloadUtils.isEmpty(instruction)) {
            Toast.makeText(fragment.rootView.getContext(), "发送参数错误，您可以在线反馈给我们，谢谢！", Toast.LENGTH_LONG).show();
            return;
        }
        if (!fragment.dataManager.isExchangePending(name)) {
            // When isExchangePending is true for this name, the tap does nothing. Otherwise the
            // dialog receives the confirm flag plus the cached name, id, sender and instruction.
            fragment.showSmsSubmitDialog("温馨提示", "兑换积分礼品,将会产生0.2元的短信通信费,请确认兑换。", true, name, id, sender, instruction);
        }
    }
}
