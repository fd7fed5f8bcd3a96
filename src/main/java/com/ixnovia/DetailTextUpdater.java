/*
 * Sets a text view's text, then passes the same view, number, ratio and text to the fragment's
 * bindPackageClick, all as one step that can be posted to the fragment's thread.
 */
package com.ixnovia;

import android.widget.TextView;

class DetailTextUpdater implements Runnable
{
	final MobileDetailFragment fragment;
	final TextView view;
	
	final String text;
	final Integer number;
	final Double ratio;
	
	DetailTextUpdater(MobileDetailFragment fragment,TextView view,String text,Integer number,Double ratio)
	{
		this.fragment=fragment;
		this.view=view;
		this.text=text;
		this.number=number;
		this.ratio=ratio;
	}
	
	@Override
	public void run()
	{
		view.setText(text);
		fragment.bindPackageClick(view,number,ratio,text);
	}
}
