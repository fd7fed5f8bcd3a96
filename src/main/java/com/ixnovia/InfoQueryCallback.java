/*
 * Receives query results for InfoActivity by overriding three callbacks of NoOpResultListener.
 * Each callback posts a Runnable to the activity's handler, which writes the info view's balance
 * or business text. Balance results go through InfoTextUpdater; the other two build their text
 * inline.
 */
package com.ixnovia;

import android.widget.TextView;

import com.ixrara.ixnovia.data.NoOpResultListener;

import java.util.Date;
import java.util.List;

class InfoQueryCallback extends NoOpResultListener {
	
	final InfoActivity activity;
	
	InfoQueryCallback(InfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onNetUsageUpdated(final double currentFee, final double balance, List fees, Date updateTime) {
		// Checkers may call from their own thread, so like onBalanceUpdated these callbacks write
		// the views through the handler.
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				TextView tv2 = (TextView) activity.infoView.findViewById(R.id.textView_info_balance);
				// The doubles are appended as Java prints them, so 12.5 shows "12.5" and 3 shows
				// "3.0", with no fixed number of decimals.
				StringBuilder sb2 = new StringBuilder("当前已用").append(currentFee)
						.append("元,");
				sb2.append("话费余额").append(balance).append("元");
				tv2.setText(sb2.toString());
			}
		});
	}

	@Override
	public void onCallUsageUpdated(final int used, final int unused, List usedList,
			Date openTime, List unusedList, List all) {
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				TextView tv2 = (TextView) activity.infoView.findViewById(R.id.textView_info_biz);
				StringBuilder sb2 = new StringBuilder();
				// The charged count is used minus unused: used 7 and unused 2 give 5 charged items
				// and 2 free ones.
				sb2.append(used - unused).append("项收费业务\n")
						.append(unused).append("项免费业务");
				tv2.setText(sb2.toString());
			}
		});
	}

	@Override
	public void onBalanceUpdated(int type, String value) {
		activity.handler.post(new InfoTextUpdater(this, type, value));
	}
}
