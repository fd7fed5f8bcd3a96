/*
 * Toggles the fragment's bottom dialog. When opening, it places the dialog above the bottom menu
 * and sizes it to fill the space between the top and bottom views. On the first opening after
 * fragment.dirty is set, it also posts SelectContractPhoneRunnable to preselect the contract
 * phone.
 */
package com.ixnovia;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

class PopupToggleListener2 implements View.OnClickListener {
	
	final MobileDetailFragment fragment;
	
	final LinearLayout topView;
	final LinearLayout bottomView;
	
	/**
	 * Arguments come in bottom, top order.
	 */
	PopupToggleListener2(MobileDetailFragment fragment, LinearLayout bottomView, LinearLayout topView) {
		this.fragment = fragment;
		this.topView = topView;
		this.bottomView = bottomView;
	}

	@Override
	public void onClick(View v) {
		if(fragment.dialog.isShowing()){
			fragment.dialog.dismiss();
		}else {
			// The dialog is shown before its window attributes are read and changed.
			fragment.dialog.show();
			Window mWindow = fragment.dialog.getWindow();
			WindowManager.LayoutParams lp = mWindow.getAttributes();
	        // With bottom gravity, y raises the dialog by the bottom menu's height.
	        lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
	        lp.x = 0;
	        lp.y = bottomView.getHeight();
	        DisplayMetrics d = new DisplayMetrics();
			((WindowManager)fragment.rootView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(d);
			Rect rect = new Rect();
			View temp = fragment.getActivity().getWindow().getDecorView();
			temp.getWindowVisibleDisplayFrame(rect);
			// Height is the screen height minus both bars and the status area (rect.top). For
			// example, 1920 − 100 − 150 − 60 gives 1610 pixels.
			lp.height = d.heightPixels - topView.getHeight()
					- bottomView.getHeight() - rect.top;
	        mWindow.setAttributes(lp);
	        
			// Clearing the flag first means only one opening per dirty mark preselects the
			// contract phone.
			if(fragment.dirty){
				fragment.dirty = false;
				fragment.handler.post(new SelectContractPhoneRunnable(this));
			}
		}
	}
}
