package com.ixnovia;

// 更新数据
class PlayCategoryNotifier implements Runnable {
	final PlayCategoryLoader task;

	PlayCategoryNotifier(PlayCategoryLoader task) {
		this.task = task;
	}

	@Override
	public void run() {
		// Posted after loading: the loaded rows replace the categories on the UI thread, so a
		// second run does not add to them, and the adapter redraws.
		task.fragment.categories.clear();
		task.fragment.categories.addAll(task.rows);
		task.fragment.adapter.notifyDataSetChanged();
	}
}
