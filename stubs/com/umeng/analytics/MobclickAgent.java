/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent), an outside analytics
 * service that cannot be had here. It sends nothing: it only keeps, in memory, the pages and
 * activities that the app reports as shown, so that the app's calls run.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {

	private static final List<String> openPages = new ArrayList<String>();
	private static Context resumed;

	public static synchronized void onPageStart(String page) {
		openPages.add(page);
	}

	public static synchronized void onPageEnd(String page) {
		openPages.remove(page);
	}

	public static synchronized void onResume(Context context) {
		resumed = context;
	}

	public static synchronized void onPause(Context context) {
		if (resumed == context) {
			resumed = null;
		}
	}
}
