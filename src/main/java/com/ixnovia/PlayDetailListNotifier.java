package com.ixnovia;

// 更新数据
class PlayDetailListNotifier implements Runnable {
	final PlayDetailListLoader task;

	PlayDetailListNotifier(PlayDetailListLoader task) {
		this.task = task;
	}

	@Override
	public void run() {
		// Redraws the list once the loader has appended its items.
		task.fragment.adapter.notifyDataSetChanged();
	}
}
