package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

class ShowRecommendedBizTask implements Runnable {
	final BizListLoadTask loader;
	final JSONArray bizs;
	ShowRecommendedBizTask(BizListLoadTask loader,
						   JSONArray bizs) {
		this.loader = loader;
		this.bizs = bizs;
	}
	
	@Override
	public void run() {
		int bizCount = 0;
		boolean hasNetBi=false;
		boolean hasCallBi=false;
		boolean hasSmsBi=false;
		boolean hasOtherBi=false;
		LinearLayout bi1 = ((LinearLayout) loader.fragment.rootView.findViewById(R.id.linearLayout_net_tip_pack));
		bi1.removeAllViews();
		LinearLayout bi2 = ((LinearLayout) loader.fragment.rootView.findViewById(R.id.linearLayout_call_tip_pack));
		bi2.removeAllViews();
		LinearLayout bi3 = (LinearLayout) loader.fragment.rootView.findViewById(R.id.linearLayout_sms_tip_pack);
		bi3.removeAllViews();
		LinearLayout bi4 = ((LinearLayout) loader.fragment.rootView.findViewById(R.id.linearLayout_other_tip_pack));
		bi4.removeAllViews();
		if (bizs != null  &&  bizs.length() > 0) {
			for (bizCount = 0; bizCount < bizs.length(); ++bizCount) {
				JSONObject biz=bizs.optJSONObject(bizCount);
				View bizView = loader.fragment.buildPackView(biz);
				String packageType=biz.optString("packageType");
				if("wlan".equals(packageType)||"net".equals(packageType)){
					bi1.addView(bizView);
					hasNetBi=true;
				}else if("call".equals(packageType)){
					bi2.addView(bizView);
					hasCallBi=true;
				}else if("sms".equals(packageType)){
					bi3.addView(bizView);
					hasSmsBi=true;
				}else{
					bi4.addView(bizView);
					hasOtherBi=true;
				}
			}
		}
		if(!hasNetBi){
			bi1.addView(loader.fragment.buildTariffView("暂无推荐流量业务"));
		}
		if(!hasCallBi){
			bi2.addView(loader.fragment.buildTariffView("暂无推荐语音业务"));
		}
		if(!hasSmsBi){
			bi3.addView(loader.fragment.buildTariffView("暂无短信流量业务"));
		}
		if(!hasOtherBi){
			bi4.addView(loader.fragment.buildTariffView("暂无推荐其他业务"));
		}
	}
}
