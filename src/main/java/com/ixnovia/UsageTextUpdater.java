/*
 * Fills the home screen's net and call usage panels from a map keyed "net" and "call", each entry
 * holding used and remaining amounts. A present entry sets the remaining text and, where the
 * layout's first child is a CircleProgressView, its progress ring. A missing net entry shows a
 * no-package message. A missing call entry hands off to CallDurationFetcher, which queries on its
 * own thread and fills the call views later through the handler.
 */
package com.ixnovia;

import android.text.Spannable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.ixnovia.widget.CircleProgressView;

import java.util.Map;

class UsageTextUpdater implements Runnable {
	
	final HomeFragment fragment;
	final Map results;
	
	UsageTextUpdater(HomeFragment fragment, Map statisticsList) {
		this.fragment = fragment;
		this.results = statisticsList;
	}

	@Override
	public void run() {
		com.ixrara.ixnovia.model.StatisticsItem netUsage = (com.ixrara.ixnovia.model.StatisticsItem) this.results.get("net");
		TextView netText = (TextView) this.fragment.rootView.findViewById(R.id.textView_home_top_net_lave);
		if (netUsage != null) {
			// The share left is remaining over used plus remaining, truncated: used 300 and
			// remaining 700 give 70, shown as 70%.
			int netResult = (int) ((netUsage.getRemaining().doubleValue() / (netUsage.getUsed().doubleValue() + netUsage.getRemaining().doubleValue())) * 100);
			StringBuilder netText1 = new StringBuilder(this.fragment.resources.getString(R.string.home_top_net_lavetip));
			netText.setText(netText1.append(netResult).append("%").toString());
			// The ring shows the used share, 30 in that example; at 0 or below, the ring is not
			// touched.
			int prevProgress = 100 - netResult;
			if (prevProgress > 0) {
				LinearLayout rate = (LinearLayout) this.fragment.rootView.findViewById(R.id.linearLayout_home_net);
				View rateItem = rate.getChildAt(0);
				if (rateItem != null && rateItem instanceof CircleProgressView) {
					CircleProgressView netRatio = (CircleProgressView) rateItem;
					netRatio.setProgress(prevProgress);
					netRatio.invalidate();
				}
			}
		} else {
			netText.setText("您没有订购有流量套餐");
		}

		com.ixrara.ixnovia.model.StatisticsItem callUsage = (com.ixrara.ixnovia.model.StatisticsItem) this.results.get("call");
		TextView callText = (TextView) this.fragment.rootView.findViewById(R.id.textView_home_top_call_lave);
		TextView callText2 = (TextView) this.fragment.rootView.findViewById(R.id.textView_home_top_call_use);
		if (callUsage != null) {
			String callString = callUsage.getRemaining().toString();
			int maxsize = this.fragment.xLargeTextSize;
			// The remaining value is parsed from its text only to pick the font band: 2500 takes
			// sp68, 25000 sp58, 250000 sp48, and anything below 1000 keeps xLargeTextSize.
			double balance = Double.parseDouble(callString);
			if(balance >= 1000 && balance < 10000) {
				callText.setTextSize(this.fragment.dimenToDp(this.fragment.rootView.getContext(), R.dimen.sp68));
				maxsize = this.fragment.largeTextSize;
			} else if(balance >= 10000 && balance < 100000) {
				callText.setTextSize(this.fragment.dimenToDp(this.fragment.rootView.getContext(), R.dimen.sp58));
				maxsize = this.fragment.mediumTextSize;
			} else if(balance >= 100000) {
				callText.setTextSize(this.fragment.dimenToDp(this.fragment.rootView.getContext(), R.dimen.sp48));
				maxsize = this.fragment.smallTextSize;
			}
			// The smaller span covers only the two-character minutes suffix after the number.
			Spannable cSpannable = this.fragment.sizeRange(callString + "分钟", maxsize, callString.length(), callString.length() + 2);
			callText.setText(cSpannable);
			int rate2 = (int) ((callUsage.getRemaining().doubleValue() / (callUsage.getUsed().doubleValue() + callUsage.getRemaining().doubleValue())) * 100);
			int prevProgress = 100 - rate2;
			if (prevProgress > 0) {
				LinearLayout allMinuts = (LinearLayout) this.fragment.rootView.findViewById(R.id.linearLayout_home_call);
				View allmItem = allMinuts.getChildAt(0);
				if (allmItem != null && allmItem instanceof CircleProgressView) {
					CircleProgressView allmRatio = (CircleProgressView) allmItem;
					allmRatio.setProgress(prevProgress);
					allmRatio.invalidate();
				}
			}
			callText2.setText(new StringBuilder("本月语音通话总时长").append(callUsage.getUsed())
					.append("分钟").toString());
		} else {
			// Without a call entry, these two views are filled only once the fetch thread posts
			// its result.
			new CallDurationFetcher(this, callText, callText2).start();
		}
	}
}
