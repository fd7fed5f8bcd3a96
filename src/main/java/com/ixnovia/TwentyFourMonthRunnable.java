/*
 * Sets the look of the three term views and stores 24 as params "phoneTime".
 */
package com.ixnovia;

class TwentyFourMonthRunnable implements Runnable {
	
	final TwentyFourMonthClickListener listener;
	
	TwentyFourMonthRunnable(TwentyFourMonthClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.sixMonthView.setBackgroundResource(R.drawable.solid_all_shop_pic_bg);
		// The view held as twelveMonthView gets the red background and white text; the other two
		// get grey text and the default drawable.
		listener.twelveMonthView.setBackgroundColor(listener.fragment.resources.getColor(R.color.choose_red));
		listener.twelveMonthView.setTextColor(listener.fragment.resources.getColor(R.color.white));
		listener.sixMonthView.setTextColor(listener.fragment.resources.getColor(R.color.rgb_666));
		listener.twentyFourMonthView.setTextColor(listener.fragment.resources.getColor(R.color.rgb_666));
		
		listener.twentyFourMonthView.setBackgroundResource(R.drawable.solid_all_shop_pic_bg);
		// Stored as a boxed Integer, like the other term runnables.
		listener.fragment.params.put("phoneTime", 24);
	}
}
