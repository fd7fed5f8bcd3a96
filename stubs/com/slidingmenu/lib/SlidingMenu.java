/*
 * Stand-in for the SlidingMenu library (com.slidingmenu.lib.SlidingMenu), which no package
 * registry serves. It keeps only what MainActivity and its listeners call: a view that holds a
 * menu and the content, and shows one or the other. The menu lies behind the content on the
 * right; showing it slides the content to the left so that a strip of behindOffset pixels of
 * the content stays in sight, and a tap on that strip shows the content again.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	private View menu;
	private View content;
	private int behindOffset;
	private boolean menuShowing;

	public SlidingMenu(Context context) {
		super(context);
	}

	/** The view shown behind the content when the menu opens. */
	public void setMenu(View view) {
		if (menu != null) {
			removeView(menu);
		}
		menu = view;
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.leftMargin = behindOffset;
		menu.setVisibility(menuShowing ? View.VISIBLE : View.GONE);
		addView(menu, 0, lp);
	}

	/** The view shown while the menu is closed. */
	public void setContent(View view) {
		if (content != null) {
			removeView(content);
		}
		content = view;
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** How many pixels of the content stay in sight while the menu is open. */
	public void setBehindOffset(int offset) {
		behindOffset = offset;
		if (menu != null) {
			((LayoutParams) menu.getLayoutParams()).leftMargin = offset;
			menu.requestLayout();
		}
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu() {
		menuShowing = true;
		if (menu != null) {
			menu.setVisibility(View.VISIBLE);
		}
		placeContent();
	}

	public void showContent() {
		menuShowing = false;
		if (menu != null) {
			menu.setVisibility(View.GONE);
		}
		placeContent();
	}

	public void toggle() {
		if (menuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	private void placeContent() {
		if (content != null) {
			// Before the first layout the width is 0; onLayout places the content again then.
			content.setTranslationX(menuShowing ? -Math.max(0, getWidth() - behindOffset) : 0);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		placeContent();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While the menu is open, a touch on the strip of content left in sight closes it.
		if (menuShowing && event.getX() < behindOffset) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				showContent();
			}
			return true;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (menuShowing && event.getX() < behindOffset) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				showContent();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
