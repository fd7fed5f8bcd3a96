/*
 * Switches the purchase to a bare phone. It highlights the bare option and stores "裸机" as params
 * "phoneType". It shows cache "phoneprice" in both price labels. It greys out and disables every
 * contract term and level selector in the dialog and in fragment.items.
 */
package com.ixnovia;

import android.view.View;
import android.widget.TextView;

class BarePhoneRunnable implements Runnable {

	final BarePhoneClickListener listener;
	
	BarePhoneRunnable(BarePhoneClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		// Text colors of the term and level views are never touched here, so a white text still
		// marks the earlier choice; ContractPhoneRunnable reads that to restore the red
		// background.
		listener.planView.setBackgroundResource(R.drawable.solid_all_shop_pic_bg);
		listener.bareView.setBackgroundColor(listener.fragment.resources.getColor(R.color.choose_red));
		listener.bareView.setTextColor(listener.fragment.resources.getColor(R.color.white));
		listener.planView.setTextColor(listener.fragment.resources.getColor(R.color.rgb_666));
		// Both price labels, in the dialog and the root view, use String.valueOf, so a missing
		// "phoneprice" shows as "null元".
		listener.fragment.params.put("phoneType", "裸机");
		
		((TextView) listener.fragment.dialogView.findViewById(R.id.mobile_price)).setText(String.valueOf(listener.fragment.cache.get("phoneprice")) + "元");
		((TextView) listener.fragment.rootView.findViewById(R.id.mobile_price)).setText(String.valueOf(listener.fragment.cache.get("phoneprice")) + "元");
		final TextView six1 = (TextView) listener.fragment.dialogView.findViewById(R.id.six_month);
		final TextView twelve1 = (TextView) listener.fragment.dialogView.findViewById(R.id.twelve_month);
		final TextView twentyfour1 = (TextView) listener.fragment.dialogView.findViewById(R.id.twenty_four_month);
		// Terms are only made unclickable and greyed; their stored params such as "phoneTime" are
		// left as they were.
		six1.setClickable(false);
		twelve1.setClickable(false);
		twentyfour1.setClickable(false);
		six1.setBackgroundColor(listener.fragment.resources.getColor(R.color.gray));
		twelve1.setBackgroundColor(listener.fragment.resources.getColor(R.color.gray));
		twentyfour1.setBackgroundColor(listener.fragment.resources.getColor(R.color.gray));
		
		// The three level selectors in the dialog get the same treatment as the terms.
		final TextView item_one1 = (TextView) listener.fragment.dialogView.findViewById(R.id.choose_level1);
		final TextView item_one2 = (TextView) listener.fragment.dialogView.findViewById(R.id.choose_level2);
		final TextView item_one3 = (TextView) listener.fragment.dialogView.findViewById(R.id.choose_level3);
		item_one1.setClickable(false);
		item_one2.setClickable(false);
		item_one3.setClickable(false);
		item_one1.setBackgroundColor(listener.fragment.resources.getColor(R.color.gray));
		item_one2.setBackgroundColor(listener.fragment.resources.getColor(R.color.gray));
		item_one3.setBackgroundColor(listener.fragment.resources.getColor(R.color.gray));
		
		// Every view in fragment.items must contain level_name1 to level_name3, or the TextView
		// casts and calls fail.
		for(final Object obj : listener.fragment.items){
			final TextView item2level1 = (TextView) ((View)obj).findViewById(R.id.level_name1);
			final TextView item2level2 = (TextView) ((View)obj).findViewById(R.id.level_name2);
			final TextView item2level3 = (TextView) ((View)obj).findViewById(R.id.level_name3);
			item2level1.setClickable(false);
			item2level2.setClickable(false);
			item2level3.setClickable(false);
			item2level1.setBackgroundColor(listener.fragment.resources.getColor(R.color.gray));
			item2level2.setBackgroundColor(listener.fragment.resources.getColor(R.color.gray));
			item2level3.setBackgroundColor(listener.fragment.resources.getColor(R.color.gray));
		}
	}
}
