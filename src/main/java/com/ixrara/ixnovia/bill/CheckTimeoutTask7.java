package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncListener;

import java.util.TimerTask;

class CheckTimeoutTask7 extends TimerTask {

	final ShanghaiSmsChecker manager;

	CheckTimeoutTask7(ShanghaiSmsChecker manager) {
		super();
		this.manager = manager;
	}

	@Override
	public void run() {
		// A non-empty step list means the run is still going. It is stopped, and listeners get
		// failure code 3.
		if(manager.optimizeSteps.size()>0){
			if(manager.optimizeSteps!=null)
				manager.optimizeSteps.clear();
			manager.optimizing = false;
			if(manager.syncListeners!=null && manager.syncListeners.size()>0)
				for(SyncListener listener:manager.syncListeners)
					listener.onFailure(3, "额哦，系统无法在指定时间内完成体检，本次体检将提前结束!");
		}
	}

}
