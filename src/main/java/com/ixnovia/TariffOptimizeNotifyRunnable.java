package com.ixnovia;

class TariffOptimizeNotifyRunnable implements Runnable {
	final TariffOptimizeBuildThread buildTask;

	TariffOptimizeNotifyRunnable(TariffOptimizeBuildThread buildTask) {
		this.buildTask = buildTask;
	}

	@Override
	public void run() {
		// Posted so the built rows go into the list and the adapter refreshes on the handler's thread.
		this.buildTask.list.addAll(this.buildTask.rows);
		this.buildTask.fragment.optimizeAdapter.notifyDataSetChanged();
	}
}
