package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

class ShowWaitingTipsTask implements Runnable{
	
	final BizListLoadTask loader;
	ShowWaitingTipsTask(BizListLoadTask loader) {
		this.loader = loader;
	}
	
	@Override
	public void run() {
		((LinearLayout) loader.fragment.rootView.findViewById(R.id.linearLayout_net_tip_pack)).removeAllViews();
		((LinearLayout) loader.fragment.rootView.findViewById(R.id.linearLayout_net_tip_pack)).addView(View.inflate(loader.fragment.rootView.getContext(), R.layout.watting_item, null));
		
		((LinearLayout) loader.fragment.rootView.findViewById(R.id.linearLayout_call_tip_pack)).removeAllViews();
		((LinearLayout) loader.fragment.rootView.findViewById(R.id.linearLayout_call_tip_pack)).addView(View.inflate(loader.fragment.rootView.getContext(), R.layout.watting_item, null));
		
		((LinearLayout) loader.fragment.rootView.findViewById(R.id.linearLayout_sms_tip_pack)).removeAllViews();
		((LinearLayout) loader.fragment.rootView.findViewById(R.id.linearLayout_sms_tip_pack)).addView(View.inflate(loader.fragment.rootView.getContext(), R.layout.watting_item, null));
		
		((LinearLayout) loader.fragment.rootView.findViewById(R.id.linearLayout_other_tip_pack)).removeAllViews();
		((LinearLayout) loader.fragment.rootView.findViewById(R.id.linearLayout_other_tip_pack)).addView(View.inflate(loader.fragment.rootView.getContext(), R.layout.watting_item, null));
	}
	
}
