package com.ixnovia;

import android.widget.LinearLayout;

class ShowLoadFailedTask implements Runnable {
	final BizListLoadTask loader;
	ShowLoadFailedTask(BizListLoadTask loader) {
		this.loader = loader;
	}
	
	@Override
	public void run() {
		LinearLayout bi1 = ((LinearLayout) loader.fragment.rootView.findViewById(R.id.linearLayout_net_tip_pack));
		bi1.removeAllViews();
		bi1.addView(loader.fragment.buildTariffView("无法获取推荐流量业务"));
		LinearLayout bi2 = ((LinearLayout) loader.fragment.rootView.findViewById(R.id.linearLayout_call_tip_pack));
		bi2.removeAllViews();
		bi2.addView(loader.fragment.buildTariffView("无法获取推荐语音业务"));
		LinearLayout bi3 = (LinearLayout) loader.fragment.rootView.findViewById(R.id.linearLayout_sms_tip_pack);
		bi3.removeAllViews();
		bi3.addView(loader.fragment.buildTariffView("无法获取推荐短信业务"));
		LinearLayout bi4 = ((LinearLayout) loader.fragment.rootView.findViewById(R.id.linearLayout_other_tip_pack));
		bi4.removeAllViews();
		bi4.addView(loader.fragment.buildTariffView("无法获取推荐其他业务"));
	}
}
