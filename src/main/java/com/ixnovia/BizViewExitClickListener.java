/*
 * Exit button handler. It starts MainActivity and then finishes this activity, so it is removed
 * from the back stack.
 */
package com.ixnovia;

import android.content.Intent;
import android.view.View;

class BizViewExitClickListener implements View.OnClickListener {

    final BizViewActivity activity;

    BizViewExitClickListener(BizViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startActivity(new Intent(activity, MainActivity.class));// 启动另一个activity
        activity.finish();
    }
}
