/*
 * Click listener that asks the NetAddFragment to open the page named by that fragment class's
 * simple name.
 */
package com.ixnovia;

import android.view.View;

class NetAddDetailsListener implements View.OnClickListener {

    /**
     * 持有者
     */
    private final NetAddFragment fragment;

    /**
     * 监听对象
     *
     * @param duo
     */
    NetAddDetailsListener(NetAddFragment duo) {
        super();
        fragment = duo;
    }

    public void onClick(View v) {
        fragment.openPage(NetAddFragment.class.getSimpleName());
    }
}
