/*
 * Static helpers for string checks, lenient number parsing, regex searches, human-readable byte
 * sizes and day differences between calendars.
 */
package com.ixrara.util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadUtils {

	/** 判断是否为空字符串 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Returns 0 for null, and for text that does not parse, after printing the stack trace; "12a"
	 * gives 0.
	 */
	public static double toDouble(String dou) {
		double result = 0;
		try {
			if (dou != null)
				result = Double.parseDouble(dou);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static int toInt(String dou) {
		int result = 0;
		try {
			if (dou != null)
				result = Integer.parseInt(dou);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/*** 查找所有匹配指定正则表达式的子字符串 */
	public static List findAllMatches(String src, String regex) {
		ArrayList list = new ArrayList();
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(src);
		while (m.find()) {
			list.add(m.group());
		}
		return list;
	}

	/** 查找第一个匹配指定正则表达式的子字符串 */
	public static String findFirstMatch(String src, String regex) {
		// Returns null when nothing matches.
		Matcher m = Pattern.compile(regex).matcher(src);
		if (m.find())
			return m.group();
		return null;
	}

	/** 判断是否存在匹配指定正则表达式的字符串 */
	public static boolean containsMatch(String src, String regex) {
		return Pattern.compile(regex).matcher(src).find();
	}

	/** 格式化文件大小 */
	public static String formatFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");// 格式化小数
		StringBuffer result = new StringBuffer();
		// G from 1,048,576,000 bytes, M from 102,400, otherwise K; 204,800 bytes gives "0.20 M",
		// and 50,000 gives "48.83 K".
		if (size >= (1024 * 1024 * 1000)) {
			result.append(df.format((float) size / (float) (1024 * 1024 * 1024)));
			result.append(" G");
		} else if (size >= (1024 * 100)) {
			result.append(df.format((float) size / (float) (1024 * 1024)));
			result.append(" M");
		} else {
			result.append(df.format((float) size / (float) 1024));
			result.append(" K");
		}
		return result.toString();
	}

	/** 格式化文件大小 */
	public static String formatFileSizeCompact(long size) {
		DecimalFormat df = new DecimalFormat("0.00");// 格式化小数
		StringBuffer result = new StringBuffer();
		// Lower thresholds than formatFileSize and no space before the unit: G from 629,145,600
		// bytes and M from 614,400, so 734,003,200 bytes gives "0.68G".
		if (size >= (1024 * 1024 * 600)) {
			result.append(df.format((float) size / (float) (1024 * 1024 * 1024)));
			result.append("G");
		} else if (size >= (1024 * 600)) {
			result.append(df.format((float) size / (float) (1024 * 1024)));
			result.append("M");
		} else {
			result.append(df.format((float) size / (float) 1024));
			result.append("K");
		}
		return result.toString();
	}

	/** 计算两个日期间的天数差 */
	public static int daysBetween(Calendar b, Calendar e) {
		int d = 0;
		if (b == null || e == null)
			return 0;
		int y1 = b.get(Calendar.YEAR);
		int y2 = e.get(Calendar.YEAR);
		if (y1 == y2) {
			// Within one year the result is the difference in day-of-year, and it is negative when
			// e is before b.
			d = e.get(Calendar.DAY_OF_YEAR) - b.get(Calendar.DAY_OF_YEAR);
		} else {
			Calendar tmp = Calendar.getInstance();
			// Adds the full length of each year from y1 up to y2, leap years included; the second
			// loop subtracts instead when e's year is earlier. From the last day of a 365-day year
			// (day 365) to day 1 of the next, the result is 365 + 1 - 365 = 1.
			for (int i = y1; i < y2; i++) {
				tmp.set(Calendar.YEAR, i);
				d += tmp.getActualMaximum(Calendar.DAY_OF_YEAR);
			}
			for (int i = y2; i < y1; i++) {
				tmp.set(Calendar.YEAR, i);
				d -= tmp.getActualMaximum(Calendar.DAY_OF_YEAR);
			}
			d += e.get(Calendar.DAY_OF_YEAR) - b.get(Calendar.DAY_OF_YEAR);
		}
		return d;
	}

	public static String formatMegabytes(long bytes) {
		DecimalFormat df = new DecimalFormat("0.00");// 格式化小数
		// 1,572,864 bytes gives "1.50".
		return df.format((float) bytes / (float) (1024 * 1024)); // M
	}
}
