/*
 * Click listener that reloads the packages after first discarding the cached JSON.
 */
package com.ixnovia;

import android.view.View;

/**
 * 重新加载
 */
class NetAddRetryListener implements View.OnClickListener {

    /**
     * 持有者
     */
    private final NetAddFragment fragment;

    /**
     * 监听对象
     *
     * @param duo
     */
    NetAddRetryListener(NetAddFragment duo) {
        super();
        fragment = duo;
    }

    public void onClick(View v) {
        // NetAddLoader reuses packagesJson whenever it is not null, so it must be cleared before
        // loading to get a new query.
        fragment.packagesJson = null;// 重新加载
        fragment.loadPackages();
    }
}
