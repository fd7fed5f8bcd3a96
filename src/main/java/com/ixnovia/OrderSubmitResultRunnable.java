/*
 * Runs on the handler's thread after an order submission. It closes the progress dialog and sets
 * the result message, and on success asks the service to remove the order fragment.
 */
package com.ixnovia;

import android.widget.Toast;

class OrderSubmitResultRunnable implements Runnable
{
	final OrderSubmitThread thread;
	
	OrderSubmitResultRunnable(OrderSubmitThread thread)
	{
		this.thread=thread;
	}

	@Override
	public void run()
	{
		thread.progressDialog.cancel();
		
		// confirmed is a Boolean that stays null when the reply was not parsed, so null counts as
		// failure. Both branches overwrite channel, replacing any message taken from the server.
		if(thread.fragment.confirmed!=null && thread.fragment.confirmed)
		{
			thread.fragment.channel="提交成功!";
			
			if (thread.fragment.getIxnoViaService() != null)
			{
				thread.fragment.getIxnoViaService().removeFragment("MobileOrderFragment");
			}
			
		}else
		{
			thread.fragment.channel="提交失败!";
		}
		Toast.makeText(thread.fragment.rootView.getContext(), thread.fragment.channel, Toast.LENGTH_SHORT).show();
	}
}
