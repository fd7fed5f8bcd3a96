/*
 * Runnable that replaces the tariff tips container's contents with one recommend_biz_item. The
 * item's title is the checkTariff object's tariffName, and its body is a fixed prompt. Tapping the
 * item opens the tariff detail page through MyTariffRecommendClickListener.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

class MyTariffRecommendRunnable implements Runnable {

	final MyTariffLoaderThread parent;

	final JSONObject tariff;


	MyTariffRecommendRunnable(MyTariffLoaderThread parent, JSONObject tariff) {
		this.parent = parent;
		this.tariff = tariff;
	}


	@Override
	public void run() {
		LinearLayout linearLayout = (LinearLayout) parent.fragment.rootView
				.findViewById(R.id.linearLayout_mytariff_tips);
		linearLayout.removeAllViews();
		View view = View.inflate(parent.fragment.rootView.getContext(),
				R.layout.recommend_biz_item, null);
		TextView title = (TextView) view
				.findViewById(R.id.biz_view_item_title);
		TextView content = (TextView) view
				.findViewById(R.id.biz_view_item_info);
		// optString returns an empty string when tariffName is absent, so the title is then blank
		// rather than an error.
		title.setText(tariff.optString("tariffName"));
		content.setText("点击查看资费详情");

		// The listener keeps this runnable so that it reads the same tariff object when clicked.
		view.setOnClickListener(new MyTariffRecommendClickListener(this));

		linearLayout.addView(view);
	}
}
