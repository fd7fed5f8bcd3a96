/*
 * Applies one balance-type result to InfoActivity's info view when run. Type 1 puts the value into
 * the balance text, and type 5 puts a fixed not-supported message into the business text.
 */
package com.ixnovia;

import android.widget.TextView;

class InfoTextUpdater implements Runnable {
	
	final InfoQueryCallback owner;
	final int type;
	final String value;
	
	InfoTextUpdater(InfoQueryCallback owner, int type, String value) {
		this.owner = owner;
		this.type = type;
		this.value = value;
	}

	@Override
	public void run() {
		TextView tv3;
		// Any other type matches no case and leaves both views unchanged.
		switch (this.type) {
		case 1:
			tv3 = (TextView) this.owner.activity.infoView
					.findViewById(R.id.textView_info_balance);
			String text = this.value;
			if (this.value.indexOf("即将开放") != -1) {
				text = this.value;
			}
			tv3.setText(text);
			break;
		case 5:
			tv3 = (TextView) this.owner.activity.infoView
					.findViewById(R.id.textView_info_biz);
			tv3.setText("暂不支持");
			break;
		}
	}

}
