/*
 * On click, submits the order and switches to the shop fragment. This happens only when the
 * receiver's name, phone number and address are all non-empty.
 */
package com.ixnovia;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.ixrara.util.DownloadUtils;

class OrderNextClickListener implements OnClickListener
{

	final MobileOrderFragment fragment;
	final Button button;
	
	OrderNextClickListener(MobileOrderFragment fragment,Button button)
	{
		this.fragment=fragment;
		this.button=button;
	}
	
	@Override
	public void onClick(View v)
	{
		if(!DownloadUtils.isEmpty(fragment.name) && !DownloadUtils.isEmpty(fragment.phoneNum) && !DownloadUtils.isEmpty(fragment.address))
		{
			// The button is made unclickable before submitOrder, so repeated taps cannot trigger a
			// second submission.
			button.setClickable(false);
			
			fragment.submitOrder();
			
			// The shop fragment is created on first need and kept on the order fragment for reuse.
			if(fragment.shopFragment==null)
			{
				fragment.shopFragment=new MobileShopFragment();
			}
			
			fragment.switchFragment(fragment.shopFragment, true);
			
		}else
		{
			// If any receiver field is empty, a short toast asks for the receiver details and
			// nothing is submitted.
			Toast.makeText(fragment.rootView.getContext(), "请填写收货人信息", Toast.LENGTH_SHORT).show();
		}
	}
	
}
