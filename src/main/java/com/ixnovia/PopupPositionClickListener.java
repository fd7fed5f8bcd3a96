/*
 * On click, toggles the receiver-info dialog. It inflates a fresh form and binds it through the
 * fragment. It then either dismisses the open dialog or shows it, sized and placed relative to the
 * top and bottom views.
 */
package com.ixnovia;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;

import com.ixrara.util.DialogKeyDismissListener;

class PopupPositionClickListener implements OnClickListener
{
	final MobileOrderFragment fragment;
	final LinearLayout topView;
	final LinearLayout bottomView;
	
	
	PopupPositionClickListener(MobileOrderFragment fragment,LinearLayout topView,LinearLayout bottomView)
	{
		this.fragment=fragment;
		this.topView=topView;
		this.bottomView=bottomView;
	}

	@Override
	public void onClick(View view)
	{
		// A new form is inflated and set as content on every click, even when the click only
		// dismisses the dialog.
		View root=View.inflate(fragment.rootView.getContext(), R.layout.mobile_order_push, null);
		
		fragment.bindForm(root);
		
		
		fragment.dialog.setContentView(root);
		fragment.dialog.setCanceledOnTouchOutside(true);
	
		fragment.dialog.setOnKeyListener(new DialogKeyDismissListener());
		if(fragment.dialog.isShowing())
		{
			fragment.dialog.dismiss();
		}else
		{	
			fragment.dialog.show();
			// Size the dialog to fill the space between the top and bottom bars
			Window dialogWindow = fragment.dialog.getWindow();
			LayoutParams lp = dialogWindow.getAttributes();
			lp.gravity = Gravity.BOTTOM|Gravity.LEFT;
			lp.x = 0;
			// With BOTTOM gravity, y is measured up from the bottom edge, so the dialog sits
			// topView's height above that edge.
			lp.y = topView.getHeight();
			
			DisplayMetrics  dm = new DisplayMetrics();   
	        WindowManager  wm = (WindowManager) fragment.rootView.getContext().getSystemService(Context.WINDOW_SERVICE);   
	        wm.getDefaultDisplay().getMetrics(dm);
	        
	        Rect rectgle= new Rect();
	        Window window= fragment.getActivity().getWindow();
	        // The top of the visible display frame is where the app's content area begins below
	        // the status bar. Its value is subtracted from the height below.
	        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
	        
	        // Example: a 1920-pixel screen, a 100-pixel top view, a 150-pixel bottom view and a
	        // frame top of 60 give 1920-100-150-60 = 1610 pixels.
	        lp.height=dm.heightPixels-topView.getHeight()-bottomView.getHeight()-rectgle.top;
			
			dialogWindow.setAttributes(lp);
		}
	}
}
