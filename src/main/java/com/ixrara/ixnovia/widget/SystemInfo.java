/*
 * Static helpers that read device and app facts, each with a default when the read fails: total
 * memory from /proc/meminfo, the app's versionName, the number of entries under
 * /sys/devices/system/cpu accepted by CpuFileFilter, and cpu0's maximum frequency through a cat
 * process. The methods share no state.
 */
package com.ixrara.ixnovia.widget;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemInfo {
	

    public static long getTotalMemory() {
	long initial_memory = 0;
	File file = new File("/proc/meminfo");
	if (file.exists()) {
	    try {
		BufferedReader fr = new BufferedReader(new InputStreamReader(
			new FileInputStream(file)));
		String info = "";
		while ((info = fr.readLine()) != null) {
		    int index = info.indexOf("MemTotal:");
		    if (index == -1)
			continue;

		    // Takes the first digit run on the MemTotal line, e.g. "MemTotal: 2048000 kB" gives
		    // 2048000 in the file's kB; the loop stops after this line either way.
		    Pattern p = Pattern.compile("\\d+");
		    Matcher m = p.matcher(info);

		    if (!m.find())
			break;

		    String readValue = m.group();
		    try {
			if (readValue != null)
			    initial_memory = Long.parseLong(readValue);
		    } catch (Exception e) {
		    }
		    break;
		}
		fr.close();
	    } catch (FileNotFoundException e) {
		Log.d(SystemInfo.class.getSimpleName(), null, e);
	    } catch (IOException e) {
		Log.d(SystemInfo.class.getSimpleName(), null, e);
	    }
	}
	// Stays 0 when the file is missing, has no MemTotal line or its number does not parse.
	return initial_memory;
    }

    public static String getAppVersion(Context context) {
	String version = "unknow";
	try {
	    PackageInfo info = context.getPackageManager().getPackageInfo(
		    context.getPackageName(), 0);
	    if (info != null)
		version = info.versionName;
	} catch (PackageManager.NameNotFoundException e) {
	    e.printStackTrace();
	}
	return version;
    }

    public static int getCpuCount() {
	int cpuCount = 1;
	try {
	    File dir = new File("/sys/devices/system/cpu/");
	    File[] files = dir.listFiles(new CpuFileFilter());
	    // listFiles returns null when the directory cannot be read; the resulting
	    // NullPointerException is caught and the count stays 1.
	    cpuCount = files.length;
	} catch (Exception e) {
	    Log.d(SystemInfo.class.getSimpleName(), null, e);
	}
	return cpuCount;
    }

    public static String getCpuMaxFreq() {
	String CPU_MAX_FREQ = "";
	Process exeFiles = null;
	try {
	    exeFiles = new ProcessBuilder(
		    "/system/bin/cat",
		    "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq")
		    .start();
	    InputStream istream = exeFiles.getInputStream();
	    byte[] buffer = new byte[24];
	    // Each chunk is built from the whole 24-byte buffer; the final trim strips the trailing
	    // newline and, after a short first read, the zero bytes past it.
	    while (istream.read(buffer) != -1) {
		CPU_MAX_FREQ += new String(buffer);

	    }
	    istream.close();
	} catch (IOException e) {
	    Log.d(SystemInfo.class.getSimpleName(), null, e);
	    CPU_MAX_FREQ = "N/A";
	} finally {
	    if (exeFiles != null) {
		try {
		    exeFiles.getInputStream().close();
		} catch (IOException e) {
		}
		// The stream is closed again and the process destroyed whether or not reading succeeded.
		exeFiles.destroy();
	    }
	}
	return CPU_MAX_FREQ.trim();
    }
}
