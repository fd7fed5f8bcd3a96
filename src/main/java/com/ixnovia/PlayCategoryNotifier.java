package com.ixnovia;

// 更新数据
class PlayCategoryNotifier implements Runnable {
	final PlayCategoryLoader task;

	PlayCategoryNotifier(PlayCategoryLoader task) {
		this.task = task;
	}

	@Override
	public void run() {
		// Posted after loading so the adapter redraws with the newly added categories.
		task.fragment.adapter.notifyDataSetChanged();
	}
}
