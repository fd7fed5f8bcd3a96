/*
 * Restarts the package-usage query and resets the call-pack display. The given layout is emptied
 * and shows a waiting item, and the remaining-amount view shows "--" as a placeholder.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class RefreshClickListener implements android.view.View.OnClickListener {
    final LinearLayout layout;
    final CallFragment fragment;

    RefreshClickListener(CallFragment caFragment,
            LinearLayout linearlayout) {
        fragment = caFragment;
        layout = linearlayout;
    }

    @Override
    public void onClick(View view) {
        fragment.dataManager.queryPackageUsage(0xea60L, 0x493e0L);
        layout.removeAllViews();
        View view1 = View.inflate(fragment.rootView
                .getContext(), R.layout.watting_item, null);
        layout.addView(view1);
        TextView textview = (TextView) fragment.rootView.findViewById(R.id.textView_call_lave);
        textview.setText("--");
    }
    }
