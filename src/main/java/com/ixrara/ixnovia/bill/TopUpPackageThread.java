package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.BaseSmsChecker;

/**
 * Started after an add-on pack (加油包) was ordered: once the carrier has had time to add it,
 * asks again what is left of the package, so that the added resources show.
 */
class TopUpPackageThread extends FlowTopUpThread {

	TopUpPackageThread(BaseSmsChecker checker) {
		super(checker);
	}
}
