/*
 * Click listener that creates the ShareFriends2Fragment on first use, stores it on the
 * ShareFragment and switches to it. Later clicks reuse the stored instance.
 */
package com.ixnovia;

import android.view.View;

class OpenShareFriendsClickListener implements View.OnClickListener {
    final ShareFragment fragment;

    OpenShareFriendsClickListener(ShareFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        if (this.fragment.friendsFragment == null) {
            this.fragment.friendsFragment = new ShareFriends2Fragment();
        }

        this.fragment.switchFragment(this.fragment.friendsFragment, false);
    }
}
