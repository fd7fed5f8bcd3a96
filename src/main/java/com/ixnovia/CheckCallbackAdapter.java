/*
 * Turns SyncListener callbacks into UI updates by posting small runnables to the fragment's
 * handler. onStart triggers a reload of cloud and optimize data, failures and step messages
 * rewrite the optimize title, and onComplete does nothing.
 */
package com.ixnovia;

import com.ixrara.ixnovia.data.SyncListener;

class CheckCallbackAdapter implements SyncListener {
    final TariffCloudFragment fragment;

    CheckCallbackAdapter(TariffCloudFragment tariffCloudFragment) {
        this.fragment = tariffCloudFragment;
    }

    @Override
    public void onStart() {
        this.fragment.handler.post(new CheckSuccessRunner(this));
    }

    @Override
    public void onFailure(int i, String str) {
        this.fragment.handler.post(new CheckErrorShower(this));
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onMessage(String str) {
        this.fragment.handler.post(new CheckStepShower(this, str));
    }
}
