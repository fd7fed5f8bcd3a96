package com.ixnovia;

import android.view.View;

class HelpResetClickListener implements View.OnClickListener {

    final HelpFragment fragment;

    HelpResetClickListener(HelpFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * helpTitle and helpContainer are cleared so the refetched help list is built again.
     */
    @Override
    public void onClick(View v) {
        // 重置数据
        fragment.helpTitle = null;
        fragment.helpContainer = null;

        // 重新取帮助数据
        fragment.loadHelpList();
    }

}
