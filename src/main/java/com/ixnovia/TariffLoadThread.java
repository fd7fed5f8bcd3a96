package com.ixnovia;

/**
 * Runs off the handler's thread and posts every view change to the handler.
 */
class TariffLoadThread extends Thread {
	final TariffFragment fragment;

	TariffLoadThread(TariffFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		// A response that is already held is reparsed, not fetched again.
		if (this.fragment.tariffsJson == null) {
			if (this.fragment.isNetworkAvailable()) {
				this.fragment.handler.post(new TariffShowLoadingRunnable(this));
				this.fragment.tariffsJson = this.fragment.uiHandler.fetchTariffs(this.fragment.smsStats.getPhoneNumber(), this.fragment.smsStats.getCityCode());
			} else {
				this.fragment.handler.post(new TariffNetErrorRunnable(this));
			}
		}
		// Also posted after a network error. tariffsJson is still null then, so every tab ends on
		// its no-result text.
		this.fragment.handler.post(new TariffParseResultRunnable(this));
	}
}
