/*
 * Aborts an unfinished check run for its owner. If checks are still pending, it empties them,
 * clears the optimizing flag and reports failure code 3 with a timeout message to every sync
 * listener.
 */
package com.ixrara.ixnovia.bill;

import java.util.TimerTask;

import com.ixrara.ixnovia.data.SyncListener;

class CheckTimeoutTask8 extends TimerTask {
	
	final CheckSmsCqImpl owner;
	
	CheckTimeoutTask8(CheckSmsCqImpl checkSms) {
		this.owner = checkSms;
	}
	
	@Override
	public void run() {
		
		// Nothing pending means the run already finished, so a late timeout leaves the state and
		// the listeners untouched.
		if(owner.pendingChecks.size()>0){
			if(owner.pendingChecks!=null){
				owner.pendingChecks.clear();
			}
			
			owner.optimizing = false;
			
			if (null != owner.syncListeners && owner.syncListeners.size() > 0) {
				for(SyncListener listener : owner.syncListeners){
					listener.onFailure(
							3, 
							"额哦，系统无法在指定时间内完成体检，本次体检将提前结束!");
				}
			}
		}
	}
}
