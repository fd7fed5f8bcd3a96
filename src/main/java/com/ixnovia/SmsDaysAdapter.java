/*
 * Adds one mark to the base adapter's rows: a day's date text is underlined when unusedCounts
 * holds an item for that day. Position 0 maps to day 1, matching the keys LoadSmsDaysThread uses.
 */
package com.ixnovia;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrara.ixnovia.model.RankedItem;
import com.ixrara.util.ImageListAdapter;

import java.util.List;
import java.util.Map;

class SmsDaysAdapter extends ImageListAdapter {
	
	final SmsDaysFragment fragment;
	
	SmsDaysAdapter(SmsDaysFragment fragment, Context context, List<Map<String, String>> data, int resource, String[] from, int[] to, int defaultImageId) {
		super(context, data, resource, from, to, defaultImageId);
		this.fragment = fragment;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// No per-day data was loaded for this month
		if(fragment.unusedCounts == null) {
			return view;
		}
		RankedItem item = (RankedItem) fragment.unusedCounts.get(position + 1);
		if(item!=null) {
			TextView textView = (TextView)view.findViewById(R.id.textView_net_days_item_date);
			// Html.fromHtml turns the u tags around the bound text into an underline span.
			textView.setText(Html.fromHtml("<u>" + textView.getText().toString() + "</u>"));
		}
		return view;
	}
}
