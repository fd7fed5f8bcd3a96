/*
 * Same steps as SixMonthRunnable: the view given as costView turns red with white text and the
 * other two get the default drawable and grey text.
 */
package com.ixnovia;

class TwelveMonthRunnable implements Runnable{
	
	final TwelveMonthClickListener listener;
	
	TwelveMonthRunnable(TwelveMonthClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.sixMonthView.setBackgroundResource(R.drawable.solid_all_shop_pic_bg);
		listener.twelveMonthView.setBackgroundResource(R.drawable.solid_all_shop_pic_bg);
		
		listener.costView.setBackgroundColor(listener.fragment.resources.getColor(R.color.choose_red));
		listener.costView.setTextColor(listener.fragment.resources.getColor(R.color.white));
		listener.sixMonthView.setTextColor(listener.fragment.resources.getColor(R.color.rgb_666));
		listener.twelveMonthView.setTextColor(listener.fragment.resources.getColor(R.color.rgb_666));
		// Stores 12, boxed to an Integer, as params "phoneTime".
		listener.fragment.params.put("phoneTime", 12);
	}
}
