/*
 * CallPackCountUpdater2 is posted through the fragment's handler by CallPackLoadThread2 after it
 * parses the recommended package list. It writes the title and the package count into the SMS tip
 * label.
 */
package com.ixnovia;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 更新推荐短信套餐数量显示
 * @ClassName: CallPackCountUpdater2 
 * @Description: 更新推荐短信套餐数量显示
 */
class CallPackCountUpdater2 implements Runnable
{
	final CallPackLoadThread2 loadThread;
	final List<Map<String, Object>> packages;
	CallPackCountUpdater2(CallPackLoadThread2 arg0, List<Map<String, Object>> packList)
	{
		loadThread = arg0;
		packages = packList;
	}
	@Override
	public void run()
	{
		LinearLayout linear = new LinearLayout(loadThread.smsFragment.rootView.getContext());
		linear.setOrientation(LinearLayout.VERTICAL);
		// An empty list leaves the label untouched, so it keeps its earlier text.
		if (packages.size() > 0)
		{
			TextView tipView = (TextView) loadThread.smsFragment.rootView.findViewById(R.id.textView_sms_tippack);
			StringBuilder builder = new StringBuilder(loadThread.title);
			// For three packages the label reads the title followed by (3个).
			builder.append("(").append(packages.size()).append("个)");
			tipView.setText(builder.toString());
		}			
	}
	
}
