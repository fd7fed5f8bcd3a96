package com.ixnovia;

class TariffOptimizeNotifyRunnable implements Runnable {
	final TariffOptimizeBuildThread buildTask;

	TariffOptimizeNotifyRunnable(TariffOptimizeBuildThread buildTask) {
		this.buildTask = buildTask;
	}

	@Override
	public void run() {
		// Posted so the adapter refresh runs on the handler's thread after the list is built.
		this.buildTask.fragment.optimizeAdapter.notifyDataSetChanged();
	}
}
