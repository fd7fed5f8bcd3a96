/*
 * Posted by OrderPopupListener to preselect the plan_phone option in the dialog: it paints that
 * view red with white text and stores 合约机 as phoneType in params, which makes the order checks
 * then ask for a plan.
 */
package com.ixnovia;

import android.widget.TextView;

class PlanPhoneSelectTask implements Runnable {

    PlanPhoneSelectTask(final OrderPopupListener parent) {
        this.parent = parent;
    }

    public void run() {
        TextView planPhone = (TextView) this.parent.fragment.dialogView
                .findViewById(R.id.plan_phone);
        planPhone.setBackgroundColor(this.parent.fragment.resources
                .getColor(R.color.choose_red));
        planPhone.setTextColor(this.parent.fragment.resources
                .getColor(R.color.white));
        this.parent.fragment.params.put("phoneType", "合约机");
    }

    final OrderPopupListener parent;
}
