/*
 * Callbacks for foreground app changes that FloatingWindow reports while polling the top task.
 */
package com.ixrara.ixnovia.widget;

public interface FloatWindowListener {
	
	public abstract void onTopPackageLeft(String packageName);
	
	public abstract void onTopPackageEntered(String preTopPackageName, String curTopPackageName);
}
