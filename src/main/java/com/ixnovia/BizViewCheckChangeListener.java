/*
 * Makes the shared list of check boxes behave like a radio group that needs one choice. The
 * ContactInfo of the box this listener belongs to becomes the activity's selectedBiz when that box
 * is checked.
 */
package com.ixnovia;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ixrara.ixnovia.model.ContactInfo;

import java.util.Iterator;
import java.util.List;

class BizViewCheckChangeListener implements CompoundButton.OnCheckedChangeListener {

    final BizViewActivity activity;
    final List checkBoxes;
    final ContactInfo biz;

    BizViewCheckChangeListener(BizViewActivity activity, List list, ContactInfo biz) {
        this.activity = activity;
        this.checkBoxes = list;
        this.biz = biz;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Unchecking is undone unless some other box in the list is still checked, so the last
        // checked box cannot be cleared.
        if(!b) {
            boolean check = false;
            Iterator iterator = checkBoxes.iterator();
            do {
                if(iterator.hasNext()) {
                    CheckBox checkRadioButton = (CheckBox)iterator.next();
                    if (checkRadioButton == compoundButton || !checkRadioButton.isChecked()) {
                        continue;
                    }
                    check = true;
                    break;
                }
                break;
            } while (true);
            if (!check) {
                compoundButton.setChecked(true);
            }
        } else {
            // Checking selects this item and unchecks the other boxes. Each setChecked(false)
            // fires that box's listener, which finds this box checked and lets the change stand.
            if (b) {
                activity.selectedBiz = biz;
                for (Object aCheckBoxList : checkBoxes) {
                    CheckBox checkRadioButton = (CheckBox) aCheckBoxList;
                    if (checkRadioButton == compoundButton || !checkRadioButton.isChecked()) {
                        continue;
                    }
                    checkRadioButton.setChecked(false);
                }
            }
        }
    }
}
