/*
 * Switches the purchase to a contract phone, undoing what BarePhoneRunnable does. It highlights
 * the plan option and stores "合约机" as params "phoneType". It shows cache "planprice" in both price
 * labels. It then re-enables the contract terms, the dialog level selectors and the level names of
 * each view in fragment.items. The earlier choice is recovered from text color alone, so it
 * depends on BarePhoneRunnable never changing text colors.
 */
package com.ixnovia;

import android.view.View;
import android.widget.TextView;

class ContractPhoneRunnable implements Runnable {
	
	final ContractPhoneClickListener listener;

	ContractPhoneRunnable(ContractPhoneClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		// The bare option goes back to the default drawable with grey text, while the plan option
		// gets the red background and white text.
		listener.bareView.setBackgroundResource(R.drawable.solid_all_shop_pic_bg);
		listener.planView.setBackgroundColor(listener.fragment.resources.getColor(R.color.choose_red));
		listener.planView.setTextColor(listener.fragment.resources.getColor(R.color.white));
		listener.bareView.setTextColor(listener.fragment.resources.getColor(R.color.rgb_666));
		// Both price labels read "planprice" through String.valueOf, so a missing entry shows as
		// "null元".
		listener.fragment.params.put("phoneType", "合约机");
		
		((TextView) listener.fragment.dialogView.findViewById(R.id.mobile_price)).setText(String.valueOf(listener.fragment.cache.get("planprice")) + "元");
		((TextView) listener.fragment.rootView.findViewById(R.id.mobile_price)).setText(String.valueOf(listener.fragment.cache.get("planprice")) + "元");
		final TextView six = (TextView) listener.fragment.dialogView.findViewById(R.id.six_month);
		final TextView twelve = (TextView) listener.fragment.dialogView.findViewById(R.id.twelve_month);
		final TextView twentyfour = (TextView) listener.fragment.dialogView.findViewById(R.id.twenty_four_month);
		// Made clickable again before their backgrounds are restored.
		six.setClickable(true);
		twelve.setClickable(true);
		twentyfour.setClickable(true);
		// A term with white text was the selected one and gets the red background back. For
		// example, if twelve had been chosen before switching to bare, twelve turns red again and
		// six and twentyfour get the default drawable.
		if(six.getCurrentTextColor() == listener.fragment.resources.getColor(R.color.white)){
			six.setBackgroundColor(listener.fragment.resources.getColor(R.color.choose_red));
		} else {
			six.setBackgroundResource(R.drawable.solid_all_shop_pic_bg);
		}
		if(twelve.getCurrentTextColor() == listener.fragment.resources.getColor(R.color.white)){
			twelve.setBackgroundColor(listener.fragment.resources.getColor(R.color.choose_red));
		} else {
			twelve.setBackgroundResource(R.drawable.solid_all_shop_pic_bg);
		}
		if(twentyfour.getCurrentTextColor() == listener.fragment.resources.getColor(R.color.white)){
			twentyfour.setBackgroundColor(listener.fragment.resources.getColor(R.color.choose_red));
		} else {
			twentyfour.setBackgroundResource(R.drawable.solid_all_shop_pic_bg);
		}
		
		// The dialog level selectors follow the same rule: white text means selected and turns
		// red, anything else gets the default drawable.
		final TextView item_one1 = (TextView) listener.fragment.dialogView.findViewById(R.id.choose_level1);
		final TextView item_one2 = (TextView) listener.fragment.dialogView.findViewById(R.id.choose_level2);
		final TextView item_one3 = (TextView) listener.fragment.dialogView.findViewById(R.id.choose_level3);
		item_one1.setClickable(true);
		item_one2.setClickable(true);
		item_one3.setClickable(true);
		if(item_one1.getCurrentTextColor() == listener.fragment.resources.getColor(R.color.white)){
			item_one1.setBackgroundColor(listener.fragment.resources.getColor(R.color.choose_red));
		} else {
			item_one1.setBackgroundResource(R.drawable.solid_all_shop_pic_bg);
		}
		if(item_one2.getCurrentTextColor() == listener.fragment.resources.getColor(R.color.white)){
			item_one2.setBackgroundColor(listener.fragment.resources.getColor(R.color.choose_red));
		} else {
			item_one2.setBackgroundResource(R.drawable.solid_all_shop_pic_bg);
		}
		if(item_one3.getCurrentTextColor() == listener.fragment.resources.getColor(R.color.white)){
			item_one3.setBackgroundColor(listener.fragment.resources.getColor(R.color.choose_red));
		} else {
			item_one3.setBackgroundResource(R.drawable.solid_all_shop_pic_bg);
		}
		
		// Each added level view is restored the same way, name by name, so at most the names that
		// had white text end up red.
		for(final Object obj : listener.fragment.items){
			final TextView item2level1 = (TextView) ((View)obj).findViewById(R.id.level_name1);
			final TextView item2level2 = (TextView) ((View)obj).findViewById(R.id.level_name2);
			final TextView item2level3 = (TextView) ((View)obj).findViewById(R.id.level_name3);
			item2level1.setClickable(true);
			item2level2.setClickable(true);
			item2level3.setClickable(true);
			if(item2level1.getCurrentTextColor() == listener.fragment.resources.getColor(R.color.white)){
				item2level1.setBackgroundColor(listener.fragment.resources.getColor(R.color.choose_red));
			} else {
				item2level1.setBackgroundResource(R.drawable.solid_all_shop_pic_bg);
			}
			if(item2level2.getCurrentTextColor() == listener.fragment.resources.getColor(R.color.white)){
				item2level2.setBackgroundColor(listener.fragment.resources.getColor(R.color.choose_red));
			} else {
				item2level2.setBackgroundResource(R.drawable.solid_all_shop_pic_bg);
			}
			if(item2level3.getCurrentTextColor() == listener.fragment.resources.getColor(R.color.white)){
				item2level3.setBackgroundColor(listener.fragment.resources.getColor(R.color.choose_red));
			} else {
				item2level3.setBackgroundResource(R.drawable.solid_all_shop_pic_bg);
			}
		}
	}
}
