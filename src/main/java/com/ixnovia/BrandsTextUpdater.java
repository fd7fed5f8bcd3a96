/*
 * Builds the user-brand line from the count and brand text, hands it to MainActivity, then adds a
 * greeting prefix for the home brands view.
 */
package com.ixnovia;

import android.widget.TextView;

class BrandsTextUpdater implements Runnable {
	
	final String brandString1;
	final String num;
	final HomeFragment fragment;

	BrandsTextUpdater(HomeFragment fragment, String num, String brandString) {
		this.fragment = fragment;
		this.num = num;
		this.brandString1 = brandString;
	}

	@Override
	public void run() {
		StringBuilder brandString = new StringBuilder();
		brandString.append(this.num).append(this.brandString1).append("用户");
		this.fragment.mainActivity.setBrandsText(brandString.toString(), 0);
		TextView brandsText = (TextView) this.fragment.rootView.findViewById(R.id.textView_home_brands);
		// The prefix goes in only after setBrandsText has received its string, so MainActivity
		// gets the line without the greeting.
		brandString.insert(0, "尊敬的");
		brandsText.setText(brandString.toString());
	}
}
