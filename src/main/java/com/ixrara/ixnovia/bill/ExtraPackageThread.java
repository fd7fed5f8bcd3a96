package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.BaseSmsChecker;

/**
 * Started when the carrier confirms an extra data pack (叠加包, 加油包): the same refresh of the
 * free usage as TopUpThread.
 */
class ExtraPackageThread extends TopUpThread {

	ExtraPackageThread(BaseSmsChecker checker) {
		super(checker);
	}
}
