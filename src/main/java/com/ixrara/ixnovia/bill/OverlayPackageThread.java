package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.BaseSmsChecker;

/**
 * Started after an overlay package (叠加包, 加油包) was ordered: the same refresh of what is left
 * of the package as FlowTopUpThread.
 */
class OverlayPackageThread extends FlowTopUpThread {

	OverlayPackageThread(BaseSmsChecker checker) {
		super(checker);
	}
}
