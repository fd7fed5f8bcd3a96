/*
 * Touch handler for the overlay: dragging moves it up and down only, lifting the finger saves its
 * y position, and a tap with almost no movement opens InfoActivity.
 */
package com.ixrara.ixnovia.widget;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.ixnovia.InfoActivity;

class FloatDragListener implements View.OnTouchListener {
	final FloatingWindow floatWindow;
	float[] downPosition;
	private final float[] downRawPosition = new float[]{0, 0};
	
	FloatDragListener(FloatingWindow floatWindow) {
		this.floatWindow = floatWindow;
		this.downPosition = new float[]{0, 0};
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Top gravity makes y an offset from the top of the screen, which matches the value saved
		// on release and restored by createView.
		this.floatWindow.layoutParams.gravity = Gravity.LEFT|Gravity.TOP;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				this.downPosition[0] = event.getX();
				this.downPosition[1] = event.getY();
				this.downRawPosition[0] = event.getRawX();
				this.downRawPosition[1] = event.getRawY();
				break;
				
			case MotionEvent.ACTION_UP:
				SharedPreferences.Editor ed = this.floatWindow.prefs.edit();
				ed.putInt("float_y", this.floatWindow.layoutParams.y);
				ed.commit();
				
				// The gesture counts as a tap only if the raw position moved less than 1.5 pixels
				// on both axes.
				if (Math.abs(this.downRawPosition[0]-event.getRawX()) < 1.5 && 
						Math.abs(this.downRawPosition[1]-event.getRawY()) < 1.5) {
					System.out.println("float view click");
					
					Intent intent = new Intent(this.floatWindow.context, InfoActivity.class);
					// NEW_TASK lets the activity start from a context that is not itself an
					// activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.floatWindow.context.startActivity(intent);
					
				}
				break;
				
			case MotionEvent.ACTION_MOVE:
				// The status bar height is read once, on the first move, from the top of the
				// visible display frame.
				if (this.floatWindow.statusBarHeight == 0) {
					View rootView = this.floatWindow.floatView.getRootView();      
					Rect r = new Rect();      
					rootView.getWindowVisibleDisplayFrame(r); 

					this.floatWindow.statusBarHeight = r.top;
				}
				// Subtracting the touch offset inside the view keeps the grabbed point under the
				// finger.
				this.floatWindow.layoutParams.y = (int)(event.getRawY()-this.downPosition[1])-
						this.floatWindow.statusBarHeight;
				this.floatWindow.updateView();
				break;
		}
		
		
		return true;
	}
	
}
