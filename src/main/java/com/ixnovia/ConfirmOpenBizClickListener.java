package com.ixnovia;

import android.app.AlertDialog;
import android.view.View;

import com.ixrara.ixnovia.model.ContactInfo;

//业务弹出框，确认开通
class ConfirmOpenBizClickListener implements View.OnClickListener {
	final BizListFragment fragment;
	final String mobile;
	final String verifyCode;
	final String productId;
	final ContactInfo biz;
	ConfirmOpenBizClickListener(BizListFragment fragment, String mobile, String verifyCode, String productId, ContactInfo biz) {
		this.fragment = fragment;
		this.mobile = mobile;
		this.verifyCode = verifyCode;
		this.productId = productId;
		this.biz = biz;
	}
	
	@Override
	public void onClick(View v) {
		if (mobile == null  ||  "".equals(mobile)  ||  verifyCode == null  ||  "".equals(verifyCode) || fragment.dataService.isOrderPending(productId, mobile, verifyCode)) {
			return;
		}
		if(biz.getStatus()== 0){
			fragment.showSubscribeDialog("确认开通", true, biz);
		}else{ 
			if(fragment.isNetworkAvailable()){
				fragment.showSubscribeDialog("确认开通", true, biz);
			}else{
				new AlertDialog.Builder(fragment.rootView.getContext()).setTitle("错误!").setMessage("检测不到您的可用网络，无法办理业务!").setPositiveButton("确定", null).show();
			}
		}		
	}
	
}
