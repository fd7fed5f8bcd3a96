/*
 * Start button of the guide's last step. It launches MainActivity and finishes the guide activity,
 * so back does not return to it.
 */
package com.ixnovia;

import android.content.Intent;
import android.view.View;

class GuideStartClickListener implements View.OnClickListener {

    final GuidePageChangeListener pageListener;

    GuideStartClickListener(GuidePageChangeListener pageListener) {
        this.pageListener = pageListener;
    }

    @Override
    public void onClick(View v) {
        pageListener.activity.startActivity(new Intent(pageListener.activity, MainActivity.class));
        pageListener.activity.finish();
    }

}
