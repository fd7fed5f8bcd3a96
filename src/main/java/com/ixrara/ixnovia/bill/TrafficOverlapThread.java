package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.BaseSmsChecker;

/**
 * Started when the carrier confirms a data add-on pack (流量叠加包): the same refresh of the free
 * usage as TopUpThread.
 */
class TrafficOverlapThread extends TopUpThread {

	TrafficOverlapThread(BaseSmsChecker checker) {
		super(checker);
	}
}
