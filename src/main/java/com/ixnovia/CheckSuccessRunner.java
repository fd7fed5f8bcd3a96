/*
 * Posted from the adapter's onStart, it reloads cloud data from the fragment's brand and traffic
 * caches and then the optimize data, both for the fragment's current subscriberId.
 */
package com.ixnovia;

class CheckSuccessRunner implements Runnable {
    final CheckCallbackAdapter adapter;

    CheckSuccessRunner(CheckCallbackAdapter checkCallbackAdapter) {
        this.adapter = checkCallbackAdapter;
    }

    @Override
    public void run() {
        this.adapter.fragment.loadCloudData(this.adapter.fragment.brandCache, this.adapter.fragment.trafficCache, this.adapter.fragment.subscriberId);
        this.adapter.fragment.loadOptimizeData(this.adapter.fragment.subscriberId);
    }
}
