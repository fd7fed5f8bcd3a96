package com.ixrara.ixnovia.widget;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts the per-core entries of /sys/devices/system/cpu: cpu0, cpu1, ... (not cpufreq or
 * cpuidle).
 */
class CpuFileFilter implements FileFilter {

	@Override
	public boolean accept(File pathname) {
		return Pattern.matches("cpu[0-9]+", pathname.getName());
	}
}
