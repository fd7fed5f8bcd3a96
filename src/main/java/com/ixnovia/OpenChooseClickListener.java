/*
 * Click listener that creates the ChooseFragment on first use, keeps it on the SettingFragment and
 * switches to it. Later clicks reuse that same instance.
 */
package com.ixnovia;

import android.view.View;

class OpenChooseClickListener implements View.OnClickListener {
    final SettingFragment fragment;

    OpenChooseClickListener(SettingFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        if (this.fragment.chooseFragment == null) {
            this.fragment.chooseFragment = new ChooseFragment();
        }

        this.fragment.switchFragment(this.fragment.chooseFragment, false);
    }
}
