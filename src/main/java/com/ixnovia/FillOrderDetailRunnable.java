/*
 * Copies one order's fields from a JSONObject into the detail views of the fragment reached
 * through an OrderDetailLoadThread. It then starts an OrderImageLoadThread for the order's
 * picture. Missing string keys show as empty text and a missing quantity shows as 0, because the
 * opt getters fall back to those values. A missing price or pay reaches priceFormat as NaN, which
 * optDouble returns for absent keys.
 */
package com.ixnovia;

import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

class FillOrderDetailRunnable implements Runnable
{
	final OrderDetailLoadThread thread;
	final JSONObject order;
	
	FillOrderDetailRunnable(OrderDetailLoadThread thread,JSONObject order)
	{
		this.thread=thread;
		this.order=order;
	}
	
	@Override
	public void run()
	{
		((TextView)thread.fragment.rootView.findViewById(R.id.mobile_record_name)).setText(order.optString("mobileName"));
		((TextView)thread.fragment.rootView.findViewById(R.id.mobile_record_info)).setText(order.optString("info"));
		((TextView)thread.fragment.rootView.findViewById(R.id.mobile_record_price)).setText("单价: "+thread.fragment.priceFormat.format(order.optDouble("price"))+"元");
		
		((TextView)thread.fragment.rootView.findViewById(R.id.mobile_order_time)).setText("下单时间: "+order.optString("orderDate"));
		((TextView)thread.fragment.rootView.findViewById(R.id.mobile_record_num)).setText("数量: "+order.optInt("quantity"));
		((TextView)thread.fragment.rootView.findViewById(R.id.mobile_record_color)).setText("颜色: "+order.optString("color"));
		((TextView)thread.fragment.rootView.findViewById(R.id.mobile_record_pay)).setText("总价: "+thread.fragment.priceFormat.format(order.optDouble("pay"))+"元");
		
		TextView statusView=(TextView)thread.fragment.rootView.findViewById(R.id.mobile_record_status);
		
		// -2 is the fallback when status is absent or not an int. That value, and any other
		// outside -1 to 3, matches no branch, so the status view keeps its previous text.
		int status=order.optInt("status",-2);
		
		if(status==-1)
		{
			statusView.setText("订单状态: 已撤销");
		}else if(status==0)
		{
			statusView.setText("订单状态: 未确认");
		}else if(status==1)
		{
			statusView.setText("订单状态: 订单确认");
		}else if(status==2)
		{
			statusView.setText("订单状态: 订单发货");
		}else if(status==3)
		{
			statusView.setText("订单状态: 订单完成");
		}
		
		((TextView)thread.fragment.rootView.findViewById(R.id.mobile_record_rName)).setText("收件人姓名: "+order.optString("name"));
		((TextView)thread.fragment.rootView.findViewById(R.id.mobile_record_address)).setText("收件人地址: "+order.optString("address"));
		((TextView)thread.fragment.rootView.findViewById(R.id.mobile_record_rMobile)).setText("收件人手机号码: "+order.optString("mobileNo"));
		
		ImageView imageView=(ImageView)thread.fragment.rootView.findViewById(R.id.mobile_record_image);
		
		// The picture loads on its own thread, which reads the order's path through this runnable
		// and posts the bitmap back for display.
		new OrderImageLoadThread(this,imageView).start();
		
	}
}
