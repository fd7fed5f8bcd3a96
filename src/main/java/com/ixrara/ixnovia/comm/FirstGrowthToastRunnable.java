/*
 * Shows a short toast on the thread of service.handler after GrowthTaskThread saves an updated
 * growth log.
 */
package com.ixrara.ixnovia.comm;

import android.widget.Toast;

import com.ixnovia.R;
import com.ixrara.util.DownloadUtils;

import org.json.JSONObject;

class FirstGrowthToastRunnable implements Runnable {
	final GrowthTaskThread owner;
	final JSONObject msg;

	FirstGrowthToastRunnable(GrowthTaskThread owner, JSONObject msg) {
		this.owner = owner;
		this.msg = msg;
	}

	@Override
	public void run() {
		String defaultTip = owner.service.context.getResources().getString(R.string.growth_zone_msg_tip);
		String tip = defaultTip;
		// The server task's "msg" is shown unless it is empty or the literal text "null"; in that
		// case the growth_zone_msg_tip resource is shown.
		if (!DownloadUtils.isEmpty(msg.optString("msg")) && !"null".equals(msg.optString("msg"))) {
			tip = msg.optString("msg");
		}
		Toast.makeText(owner.service.context, tip, Toast.LENGTH_SHORT).show();
	}
}
