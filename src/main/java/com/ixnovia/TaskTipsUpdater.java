/*
 * Runnable, built with the task array from MyTaskLoaderThread, that rebuilds the three task
 * sections on the handler's thread. Each task becomes an item view placed by its type, and any
 * section left empty gets a placeholder. When tasks were present it starts IconLoadThread to fetch
 * their icons. It clears the fragment's loading flag itself only when no icon URLs are pending.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 更新任务数据到界面
 */
class TaskTipsUpdater implements Runnable {

	/**
	 * 任务列表
	 */
	final JSONArray tasks;

	TaskTipsUpdater(MyTaskLoaderThread parent, JSONArray jsonArray) {
		owner = parent;
		tasks = jsonArray;
	}

	public void run() {
		// 获取布局对象
		LinearLayout day1LinearLayout = (LinearLayout) owner.fragment.rootView
				.findViewById(R.id.linearLayout_task1_tip_pack);
		// All three sections are emptied before any item is added, so a rerun does not stack new
		// items on old ones.
		day1LinearLayout.removeAllViews();
		LinearLayout day2LinearLayout = (LinearLayout) owner.fragment.rootView
				.findViewById(R.id.linearLayout_task2_tip_pack);
		day2LinearLayout.removeAllViews();
		LinearLayout day3LinearLayout = (LinearLayout) owner.fragment.rootView
				.findViewById(R.id.linearLayout_task3_tip_pack);
		day3LinearLayout.removeAllViews();

		boolean day1 = false;
		boolean day2 = false;
		boolean day3 = false;

		// 构造任务明细列表
		if (tasks != null && tasks.length() > 0) {
			for (int i = 0; i < tasks.length(); i++) {
				JSONObject obj = tasks.optJSONObject(i);
				View view = owner.fragment.createTaskItem(obj);
				// Type 0 goes to the first section, 1 to the second and 2 to the third. A missing
				// type reads as -1 and, like any other value, its created view is not added
				// anywhere.
				int type = obj.optInt("type", -1);
				if (type == 0) {
					// 每日优币任务
					day1LinearLayout.addView(view);
					day1 = true;
				} else if (type == 1) {
					// 精彩任务
					day2LinearLayout.addView(view);
					day2 = true;
				} else if (type == 2) {
					// 推广任务
					day3LinearLayout.addView(view);
					day3 = true;
				}
			}
			// 启动单独线程加载任务图标
			Thread iconThread = new IconLoadThread(this);
			iconThread.start();
		}

		// 若无数据，显示占位
		if (!day1) {
			day1LinearLayout.addView(owner.fragment
					.createTariffPlaceholder("暂无每日优币任务"));
		}

		if (!day2) {
			day2LinearLayout.addView(owner.fragment
					.createTariffPlaceholder("暂无精彩任务"));
		}

		if (!day3) {
			day3LinearLayout.addView(owner.fragment
					.createTariffPlaceholder("暂无推广任务"));
		}

		// This check runs after the items are built. When no icon URLs are pending there are no
		// icons to wait for, so loading is cleared here.
		if (owner.fragment.pendingImageUrls.size() <= 0) {
			owner.fragment.loading = false;
		}
	}

	/**
	 * 拥有者
	 */
	final MyTaskLoaderThread owner;
}
