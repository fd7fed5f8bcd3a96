/*
 * Click handler for one package option; it makes the clicked view the only highlighted one and
 * stores its id, price and name in fragment.params.
 */
package com.ixnovia;

import android.view.View;
import android.widget.TextView;

class PlanSelectListener implements View.OnClickListener {
	
	final MobileDetailFragment fragment;
	
	final Integer priceId;
	final Double price;
	final String priceName;
	
	PlanSelectListener(MobileDetailFragment fragment, Integer priceId, Double price, String priceName) {
		this.fragment = fragment;
		this.priceId = priceId;
		this.price = price;
		this.priceName = priceName;
	}

	@Override
	public void onClick(View v) {
		final TextView planView = (TextView) v;
		// params "planView" holds the view chosen before; it is null until the first choice.
		final TextView planViewSelected = (TextView) fragment.params.get("planView");

		// Clicking the view that is already chosen changes nothing.
		if (planView != planViewSelected) {
			if (planViewSelected != null) {
				planViewSelected.setBackgroundResource(R.drawable.solid_all_shop_pic_bg);
				planViewSelected.setTextColor(fragment.resources.getColor(R.color.rgb_666));
			}
			planView.setBackgroundColor(fragment.resources.getColor(R.color.choose_red));
			planView.setTextColor(fragment.resources.getColor(R.color.white));

			// Stored so the next click on another option can reset this view to the default look.
			fragment.params.put("planView", planView);
			fragment.params.put("priceId", priceId);
			fragment.params.put("price", price);
			fragment.params.put("priceName", priceName);
		}
	}
}
