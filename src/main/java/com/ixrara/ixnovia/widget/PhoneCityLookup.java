/*
 * Maps a mobile number to a city id using binary tables bundled in the app's assets. It returns 0
 * when the number fails the pattern, the table cannot be read, or the key is not found.
 */
package com.ixrara.ixnovia.widget;

import android.content.Context;

import com.ixrara.util.DownloadUtils;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PhoneCityLookup {
	
	public static int getCityId(String mobile, Context context) {
		if (mobile == null) {
			return 0;
		}
		// Longer input keeps only its last 11 digits, dropping a leading prefix such as a country
		// code.
		if (mobile.length() > 11) {
			mobile = mobile.substring(mobile.length()-11);
			System.out.println("sub.mobile="+mobile);
		}
		if (mobile.length() != 11 || !DownloadUtils.containsMatch(mobile, "1[3,4,5,8][0-9]{9}")) {
			return 0;
		}

		// For example, 13812345678 opens data/138.data, picks section 1 and looks up key 234.
		String smnum = mobile.substring(0,3);
		int num = DownloadUtils.toInt(mobile.substring(3,4));
		int n = DownloadUtils.toInt(mobile.substring(4,7));
		short cityId = 0;
		DataInputStream is = null;
		try {
			is = new DataInputStream(context.getAssets().open("data/"+smnum+".data"));
			int x;
			short y;
			// The file is read as ten sections, one for each possible fourth digit. Each section
			// starts with a short entry count followed by that many pairs of shorts, a key and a
			// city id, so other sections are skipped by the count times 4 bytes.
			for (int i = 0, l = 10; i < l; i++) {
				x = is.readShort();
				if (num == i) {
					for (int j = 0; j < x; j++) {
						y = is.readShort();
						short c = is.readShort();
						if (y == n) {
							cityId = c;
							System.out.println("snum="+smnum+num+y+","+"cityId="+cityId);
							break;
						}
					} 
				}
				else {
					is.skip(x*4);
				}
			}
			is.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return cityId;
	}
	
}
