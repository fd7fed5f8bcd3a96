/*
 * A click on a recommended package item opens the subscribe dialog after some checks. The click
 * needs a non-empty phone number and service code, and no order may be pending for this package
 * id, number and code.
 */
package com.ixnovia;

import android.app.AlertDialog;
import android.view.View;

import com.ixrara.ixnovia.model.ContactInfo;

/**
 *  推荐套餐项的单击
 * @ClassName: TipPackOrderClickListener 
 * @Description: 推荐套餐项的单击
 *
 */
class TipPackOrderClickListener implements View.OnClickListener
{
	final SmsTipPackFragment tipPackFragment;
	final String phoneNumber;
	final String serviceCode;
	final String packId;
	final ContactInfo pack;
	TipPackOrderClickListener(SmsTipPackFragment arg0, String s1, String s2, String s3, ContactInfo pi)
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
			// While isOrderPending reports true, the click does nothing.
			if (!tipPackFragment.smsStats.isOrderPending(packId, phoneNumber, serviceCode))
			{
				// Status 0 opens the dialog at once. Any other status needs a network first, and
				// without one an error alert is shown instead.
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
						AlertDialog.Builder builder = new AlertDialog.Builder(tipPackFragment.rootView.getContext());
						builder.setTitle("错误!").setMessage("检测不到您的可用网络，无法办理业务!").setPositiveButton("确定", null).show();
					}
				}
			}
		}		
	}	
}
