package com.ixnovia;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;

/**
 * Search field of the all-contacts tab: clearing it restores the full list. As with the all-list
 * search button, the select label is left alone.
 */
class ShareAllFriendsSearchWatcher implements TextWatcher {
    final ShareFriends2Fragment fragment;
    final ListView listView;

    ShareAllFriendsSearchWatcher(ShareFriends2Fragment fragment, ListView listView) {
        this.fragment = fragment;
        this.listView = listView;
    }

    public void afterTextChanged(Editable editable) {
        if (editable.length() == 0) {
            this.fragment.searchAllFriends.clear();
            this.listView.setAdapter(this.fragment.allAdapter);
        }
    }

    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }
}
