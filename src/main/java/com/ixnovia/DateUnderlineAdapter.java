/*
 * List adapter for the days list that underlines the date text of each row whose day has an entry
 * in the fragment's dayMap. Other rows stay as the parent adapter drew them.
 */
package com.ixnovia;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrara.ixnovia.model.UsageStatistics;
import com.ixrara.util.ImageListAdapter;

import java.util.List;
import java.util.Map;

/**
 * 有流量数据的日期加下划线显示
 */
class DateUnderlineAdapter extends ImageListAdapter {

	DateUnderlineAdapter(NetDaysFragment fragment, Context c, List<? extends Map<String, ?>> d, int re,
			String[] fr, int[] to, int ei) {
		super(c, d, re, fr, to, ei);
		this.fragment = fragment;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = super.getView(position, convertView, parent);
		// Rows are zero-based and dayMap is keyed by day of month, so row 0 looks up day 1.
		// DaysLoader fills dayMap before DaysListUpdater attaches the adapter.
		UsageStatistics usageStatistics = (UsageStatistics) fragment.dayMap.get(position+1);
		if (null != usageStatistics) {
			TextView textView = (TextView) view
					.findViewById(R.id.textView_net_days_item_date);
			// The underline is added by wrapping the already bound text in u tags and parsing the
			// result as HTML.
			textView.setText(Html.fromHtml("<u>"
					+ textView.getText().toString() + "</u>"));
		}
		return view;
	}

	/**
	 * 持有者
	 */
	final NetDaysFragment fragment;
}
