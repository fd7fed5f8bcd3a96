/*
 * Manages an overlay with network, call and SMS counters that is shown only while a home screen
 * app is in the foreground. createView inflates the layout, restores the saved vertical position,
 * attaches FloatDragListener and starts FlipThread. That thread polls isHomeOnTop each second and
 * posts StartFlipRunnable or StopFlipRunnable to the main-thread handler to add or remove the
 * view. visible records whether the caller wants the overlay shown, and added records whether it
 * is currently in the window manager; updateView and removeView keep added in step. isHomeOnTop
 * also tracks the foreground package and tells the listener when it changes.
 */
package com.ixrara.ixnovia.widget;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixnovia.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FloatingWindow {
	Context context;
	/**
	 * Bound to the main looper, so view changes posted from FlipThread or updateStats run on the
	 * UI thread.
	 */
	Handler handler;
	View floatView;
	boolean visible;
	boolean added;
	WindowManager.LayoutParams layoutParams;
	private WindowManager windowManager;
	
	DecimalFormat format = null;
	
	private ActivityManager activityManager;
	private List homePackages;
	private String topPackage;
	
	TextView netStatView;
	TextView callStatView;
	TextView smsStatView;
	int statusBarHeight;
	private final String prefsName = "com.ixrara.ixnovia.FLOAT_XY";
	SharedPreferences prefs;
	
	private FloatWindowListener listener;
	
	public FloatingWindow(Context context) {
		this.context = context;
		this.handler = new Handler(this.context.getMainLooper());
		this.format = new DecimalFormat("0.0");
		this.prefs = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE );
		
		this.loadHomePackages();
	}
	
	/**
	 * Adds the view the first time and only updates its layout after that. createView must already
	 * have set windowManager, floatView and layoutParams.
	 */
	final void updateView() {
		if (this.added) {
			windowManager.updateViewLayout(this.floatView, this.layoutParams);
		}
		else {
			windowManager.addView(this.floatView, this.layoutParams);
			this.added = true;
		}
	}
	
	/**
	 * A non-home package with none recorded is reported as entered. A different non-home package
	 * is reported as leaving the old one and then entering the new one. Home with a package
	 * recorded is reported as leaving, and the record is cleared. The same package again, or home
	 * with none recorded, changes nothing.
	 */
	private void notifyTopPackageChange(boolean isHome, String packageName) {
		if (this.topPackage == null && !isHome) {
			if (this.listener != null) {
				this.listener.onTopPackageEntered(null, packageName);
			}
			
			this.topPackage = packageName;
		}
		else if (this.topPackage != null && !this.topPackage.equals(packageName) &&
				!isHome) {
			if (this.listener != null) {
				this.listener.onTopPackageLeft(this.topPackage);
			}
			
			this.topPackage = packageName;
			
			if (this.listener != null) {
				this.listener.onTopPackageEntered(null, packageName);
			}
		}
		else if (this.topPackage != null && isHome) {
			if (this.listener != null) {
				this.listener.onTopPackageLeft(this.topPackage);
			}
			
			this.topPackage = null;
		}
	}
	
	final void removeView() {
		if (this.added) {
			windowManager.removeView(this.floatView);
			this.added = false;
		}
	}
	
	/**
	 * Collects the package of every activity that answers the HOME intent, so any installed
	 * launcher counts as a home screen.
	 */
	private List loadHomePackages() {
		homePackages = new ArrayList();
		
	    PackageManager packageManager = context.getPackageManager();
	    Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_HOME);
	    final List<ResolveInfo> apps = packageManager
	                  .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    for (ResolveInfo app : apps) {
	    	homePackages.add(app.activityInfo.packageName);
	    	
	    }
	        
	    return homePackages;
	}
	
	/**
	 * Synchronized because FlipThread and callers of setShown both reach it, and both update
	 * topPackage. getRunningTasks(1) gives the top task, and the code expects at least one entry.
	 */
	final synchronized boolean isHomeOnTop() {
		if (activityManager == null) {
			activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
		}
		
		List tasks = activityManager.getRunningTasks(1);
		ActivityManager.RunningTaskInfo task = (ActivityManager.RunningTaskInfo)tasks.get(0);
		boolean isHome = homePackages.contains(task.topActivity.getPackageName());
		
		
		notifyTopPackageChange(isHome, task.topActivity.getPackageName());
		
		return isHome;
	}
	
	/**
	 * May be called from any thread; the text is set later on the main thread.
	 */
	public void updateStats(final long netStat, final long callStat, final long smsStat) {
		this.handler.post(new StatsUpdater(this, netStat, callStat, smsStat));
	}
	
	public void setListener(FloatWindowListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Adds the view at once only when a home screen is on top. Otherwise FlipThread adds it once
	 * one is, because visible is now set.
	 */
	public void setShown(boolean yes) {
		if (yes) {
			if (this.isHomeOnTop()) {
				this.updateView();
			}
			
			this.visible = true;
		}
		else {
			this.removeView();
			this.visible = false;
		}
	}
	
	/**
	 * Created together with the window and started only once, since a Thread cannot be restarted.
	 */
	private Thread monitorThread = new FlipThread(this);
	
	private boolean started;
	
	public void createView(boolean shown) {
		started = true;
		
		floatView = LayoutInflater.from(context).inflate(R.layout.floating, null);

		this.netStatView = (TextView)floatView.findViewById(R.id.textView_net_stat);
		this.callStatView = (TextView)floatView.findViewById(R.id.textView_call_stat);
		this.smsStatView = (TextView)floatView.findViewById(R.id.textView_sms_stat);
		
		// Extra vertical padding is applied only below API level 11.
		if (Build.VERSION.SDK_INT<11) {
			int padding = context.getResources().getDimensionPixelOffset(R.dimen.px5);
			
			floatView.setPadding(0, padding , 0, padding);
		}
		
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		// TYPE_PHONE floats the view above other apps, and FLAG_NOT_FOCUSABLE leaves key input to
		// the app underneath.
		layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSPARENT);
		
		// -1 means no position was ever saved, so the view starts at the left edge, centred
		// vertically.
		int float_y = prefs.getInt("float_y", -1);
		if (float_y != -1) {
			layoutParams.gravity = Gravity.LEFT|Gravity.TOP;
			layoutParams.y = float_y;
		}
		else {
			layoutParams.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
		}
		
		floatView.setOnTouchListener(new FloatDragListener(this));
		
		if (shown) {
			this.updateView();
			this.visible = true;
		}
			
		// The isAlive check keeps a later createView call from starting the thread again. As a
		// daemon, the thread does not hold the VM open.
		if (!this.monitorThread.isAlive()) {
			this.monitorThread.setDaemon(true);
			this.monitorThread.start();
		}
	}
	

}
