package com.ixnovia;

import android.view.View;

class HelpResetClickListener implements View.OnClickListener {

    final HelpFragment fragment;

    HelpResetClickListener(HelpFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Only helpTitle is cleared. A built helpContainer is kept and reattached after the refetch.
     */
    @Override
    public void onClick(View v) {
        // 重置数据
        fragment.helpTitle = null;

        // 重新取帮助数据
        fragment.loadHelpList();
    }

}
