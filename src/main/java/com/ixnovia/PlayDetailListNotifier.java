package com.ixnovia;

// 更新数据
class PlayDetailListNotifier implements Runnable {
	final PlayDetailListLoader task;

	PlayDetailListNotifier(PlayDetailListLoader task) {
		this.task = task;
	}

	@Override
	public void run() {
		// The loaded rows replace the items on the UI thread, so repeated runs do not add to
		// them, and the list redraws.
		task.fragment.items.clear();
		task.fragment.items.addAll(task.rows);
		task.fragment.adapter.notifyDataSetChanged();
	}
}
