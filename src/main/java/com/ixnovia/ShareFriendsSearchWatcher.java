/*
 * Text watcher for the friend search box that acts only when the box is emptied. It then drops the
 * search results, puts the full zjAdapter list back on the ListView and refreshes the selection
 * label. Non-empty text and the other two callbacks do nothing.
 */
package com.ixnovia;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;

class ShareFriendsSearchWatcher implements TextWatcher {
    final ShareFriends2Fragment fragment;
    final ListView listView;

    ShareFriendsSearchWatcher(ShareFriends2Fragment fragment, ListView listView) {
        this.fragment = fragment;
        this.listView = listView;
    }

    public void afterTextChanged(Editable editable) {
        if (editable.length() == 0) {
            this.fragment.searchZjFriends.clear();
            this.listView.setAdapter(this.fragment.zjAdapter);
            ShareFriends2Fragment target = this.fragment;
            // Clearing drops the bit worth 2 on every clear, so 3 becomes 1. Only bit 0 goes to the
            // label.
            target.selectStat &= ~2;
            this.fragment.updateSelectLabel(this.fragment.selectStat & 1);
        }

    }

    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }
}
