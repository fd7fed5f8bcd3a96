package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.BaseSmsChecker;

/**
 * Started after an add-on pack (加油包) was ordered: the same refresh of what is left of the
 * package as FlowTopUpThread.
 */
class TopUpPackageThread extends FlowTopUpThread {

	TopUpPackageThread(BaseSmsChecker checker) {
		super(checker);
	}
}
