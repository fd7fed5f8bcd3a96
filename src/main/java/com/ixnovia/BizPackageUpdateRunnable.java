/*
 * Fills the business summary screen on the UI thread. Three header text views each get a title
 * span built from a resource string and a count, and the package container is rebuilt from
 * scratch. Packages are sorted in place with AmountComparator. Each package is then inflated into
 * a row with a newness badge, its name, a monthly price and a detail button wired to
 * BizViewOpenClickListener. When there are no packages, a single formatted message row is shown
 * instead.
 */
package com.ixnovia;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.ixnovia.model.ResultHolder;
import com.ixrara.ixnovia.widget.AmountComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class BizPackageUpdateRunnable implements Runnable {
	
	final BizFragment fragment;
	final List<ResultHolder> addList;
	final List<ResultHolder> exitList;
	/**
	 * A plain count, unlike the added and exited lists, whose sizes are what the headers show.
	 */
	final int useCount;
	final List<ResultHolder> packages;
	
	BizPackageUpdateRunnable(BizFragment fragment, List<ResultHolder> addList, List<ResultHolder> exitList, int useCount, List<ResultHolder> packages) {
		this.fragment = fragment;
		this.addList = addList;
		this.exitList = exitList;
		this.useCount = useCount;
		this.packages = packages;
	}

	@Override
	public void run() { 
		int titleColor = fragment.resources.getColor(R.color.rgb_333);
		TextView addNoText = (TextView)fragment.rootView.findViewById(R.id.textView_biz_month_add);
		String addTitle = fragment.resources.getString(R.string.biz_month_add);
		// Only the list size is read, so an empty list shows a count of 0.
		String addText = addList.size() + "项";
		addNoText.setText(fragment.buildTitleSpan(addTitle, addText, titleColor));
		TextView exitNoText = (TextView)fragment.rootView.findViewById(R.id.textView_biz_month_exit);
		String exitTitle = fragment.resources.getString(R.string.biz_month_exit);
		String exitText = exitList.size() + "项";
		exitNoText.setText(fragment.buildTitleSpan(exitTitle, exitText, titleColor));
		TextView useNoText = (TextView)fragment.rootView.findViewById(R.id.textView_biz_use);
		String useTitle = fragment.resources.getString(R.string.biz_month_use);
		String useText = useCount + "项";
		useNoText.setText(fragment.buildTitleSpan(useTitle, useText, titleColor));	
		LinearLayout layout = (LinearLayout)fragment.rootView.findViewById(R.id.linearLayout_biz_pack);
		// Clearing first lets run be called again without keeping rows from an earlier pass.
		layout.removeAllViews();
		List<ResultHolder> sorted = new ArrayList<ResultHolder>();
		if(this.packages!=null && this.packages.size()>0) {
			// The caller's own list is sorted before it is copied, so its order changes too.
			Collections.sort(this.packages, new AmountComparator());
			sorted.addAll(this.packages);
		}
		if(sorted!=null && sorted.size()>0) {
			for (ResultHolder node : sorted) {
				View itemView = View.inflate(fragment.rootView.getContext(), R.layout.biz_item, null);	
				ImageView imageView = (ImageView)itemView.findViewById(R.id.imageView_bin_item_newly);
				// getFlag returns a boxed Boolean, so a null flag is treated like false and hides
				// the badge.
				if(node.getFlag()!=null && node.getFlag()) {
					imageView.setVisibility(View.VISIBLE);
				} else {
					imageView.setVisibility(View.GONE);
				}
				TextView titleTextView = (TextView)itemView.findViewById(R.id.textView_biz_item_title);
				titleTextView.setText(node.getName());
				TextView priceTextView = (TextView)itemView.findViewById(R.id.textView_biz_item_price);
				// The value may be a Double, an Integer or a String. Any other type, including
				// null, leaves the price at 0.0. For example, the string "12元" becomes 12.0 once
				// the suffix is stripped and is shown as "12.0元/月".
				double price = 0.0;
				if(node.getValue() instanceof Double) {
					price = ((Double)node.getValue()).doubleValue();
				} else if(node.getValue() instanceof Integer) {
					price = ((Integer)node.getValue()).intValue();
				} else if(node.getValue() instanceof String) {
					// A string that still does not parse after the suffix is removed shows 0.0.
					try {
						price = Double.parseDouble(((String)node.getValue()).replace("元", ""));
					} catch (NumberFormatException e) {
						price = 0.0;
					}
				}
				priceTextView.setText(price + "元/月");
				
				Button button = (Button)itemView.findViewById(R.id.button_biz_item_detail);
				String itemName = node.getName();
				// Each listener gets this runnable and the name from its own row, so the click
				// handler receives the package that was tapped.
				button.setOnClickListener(new BizViewOpenClickListener(this, itemName));
				layout.addView(itemView);
			}
		} else {
			String msg = fragment.dataService.formatQueryText(5, 2, "您未订购任何业务");
			View tv = fragment.buildItemView(msg);
			layout.addView(tv);
		}
	}
}
