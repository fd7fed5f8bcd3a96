/*
 * Handles a click that confirms ordering a recommended package by opening showSubscribeDialog with
 * the 确认开通 title. The click is ignored when the phone number or service code is null or empty. It
 * is also ignored when isOrderPending reports an order for the same package id, number and code.
 */
package com.ixnovia;

import android.app.AlertDialog;
import android.view.View;

import com.ixrara.ixnovia.model.ContactInfo;

/**
 * 推荐套餐的订购
 * @ClassName: TipPackOrderConfirmClickListener 
 * @Description: 推荐套餐的订购
 *
 */
class TipPackOrderConfirmClickListener implements View.OnClickListener
{
	final SmsTipPackFragment tipPackFragment;
	final String phoneNumber;
	final String serviceCode;
	final String packId;
	final ContactInfo pack;
	TipPackOrderConfirmClickListener(SmsTipPackFragment arg0, String s1, String s2, String s3, ContactInfo pi)
	{
		tipPackFragment = arg0;
		phoneNumber = s1;
		serviceCode = s2;
		packId = s3;
		pack = pi;
	}
	@Override
	public void onClick(View v)
	{
		if (phoneNumber != null &&
			!"".equals(phoneNumber) &&
			serviceCode != null &&
			!"".equals(serviceCode))
		{
			if (!tipPackFragment.smsStats.isOrderPending(packId, phoneNumber, serviceCode))
			{
				// Status 0 opens the dialog even without a network. Other statuses call
				// isNetworkAvailable and show an error alert when there is no network.
				if (pack.getStatus() == 0)
				{
					tipPackFragment.showSubscribeDialog("确认开通", true, pack);
				}
				else
				{
					if (tipPackFragment.isNetworkAvailable())
					{
						tipPackFragment.showSubscribeDialog("确认开通", true, pack);
					}
					else
					{
						// The alert uses the context of the fragment's root view and has a single
						// button with no action attached.
						AlertDialog.Builder builder = new AlertDialog.Builder(tipPackFragment.rootView.getContext());
						builder.setTitle("错误!").setMessage("检测不到您的可用网络，无法办理业务!").setPositiveButton("确定", null).show();
					}
				}
			}
		}
	}	
}
