/*
 * Reacts to a sort radio button being checked in the shop list fragment. When the chosen sort type
 * differs from the current one, it clears the loaded items, records the new type and reloads page
 * 1 with the fragment's page size. Two of the three buttons map to type 3.
 */
package com.ixnovia;

import android.widget.RadioButton;
import android.widget.RadioGroup;

class FilterCheckedListener implements RadioGroup.OnCheckedChangeListener {
    final MobileShopListFragment fragment;
    final RadioButton typeThreeButton;
    final RadioButton typeOneButton;
    final RadioButton altTypeThreeButton;

    FilterCheckedListener(MobileShopListFragment fragment, RadioButton typeThreeButton, RadioButton typeOneButton, RadioButton altTypeThreeButton) {
        this.fragment = fragment;
        this.typeThreeButton = typeThreeButton;
        this.typeOneButton = typeOneButton;
        this.altTypeThreeButton = altTypeThreeButton;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // The group passes the id of the checked button. An id that matches none of the three
        // buttons does nothing.
        if (i == typeThreeButton.getId()) {
            // Checking the type already in use skips the reload, so the list is neither cleared
            // nor fetched again.
            if (fragment.sortType != 3) {
                fragment.items.clear();
                fragment.sortType = 3;
                fragment.loadItems(fragment.items, 1, fragment.pageSize, fragment.sortType);
            }
        } else if (i == typeOneButton.getId()) {
            if (fragment.sortType != 1) {
                fragment.items.clear();
                fragment.sortType = 1;
                fragment.loadItems(fragment.items, 1, fragment.pageSize, fragment.sortType);
            }
        } else if (i == altTypeThreeButton.getId()) {
            // This button maps to the same type 3 as the first one, so switching between these two
            // never triggers a reload.
            if (fragment.sortType != 3) {
                fragment.items.clear();
                fragment.sortType = 3;
                fragment.loadItems(fragment.items, 1, fragment.pageSize, fragment.sortType);
            }
        }
    }
}
