/*
 * Reads names and phone numbers from the system call log and the contacts provider into the
 * caller's list. Each entry is a map with "name" and "mobiles" keys, and a new list is created
 * when null is passed.
 */
package com.ixrara.ixnovia.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneDataLoader {
	private Context context;
	
	public PhoneDataLoader(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns at most uniqueCount distinct 11-digit numbers from the call log, newest calls first.
	 */
	public List loadRecentCallNumbers(List contacts, int uniqueCount) {
		if (contacts == null) {
			contacts = new ArrayList();
		}
		
		Map contactMobileMap = new HashMap();
		ContentResolver resolver = context.getContentResolver();
		// The selection skips numbers beginning with 10086 and calls with no cached name.
		Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI,
				new String[] { CallLog.Calls.DURATION, CallLog.Calls.TYPE,
                CallLog.Calls.DATE, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME },
                " number not like '10086%' and name not null", null,
                CallLog.Calls.DATE + " DESC");
		
		while (cursor.moveToNext() && contactMobileMap.size() < uniqueCount) {
			Map curMap = new HashMap();
			
			String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
			// Shorter numbers are dropped and longer ones are cut to their last 11 digits, so a
			// number with a country code prefix and the same number without it count as one.
			if (number.length() < 11) {
				continue;
			}
			else if (number.length() > 11) {
				number = number.substring(number.length()-11, number.length());
			}
			// The map serves as a set of numbers already added, and its size also ends the loop at
			// uniqueCount.
			if (contactMobileMap.get(number) != null) {
				continue;
			}
			
			contactMobileMap.put(number, number);
			
			String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
			curMap.put("name", name);
			curMap.put("mobiles", number);
			contacts.add(curMap);
		}
		cursor.close();
		
		return contacts;
	}
	
	public List loadContacts(List contacts, int limit, int offset, String firstLetter) {
		if (contacts == null) {
			contacts = new ArrayList();
		}
		
        ContentResolver resolver = context.getContentResolver();
        
		// Returns every phone row sorted by the provider's sort_key, so a contact with two numbers
		// gives two entries.
		Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, "sort_key");
        
        String mobile, name;
        while (cursor.moveToNext()) { 
        	name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)); 
        	 
        	mobile = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));  
        	
        	// Rows with no name or a blank number are skipped, and the kept number has its spaces
        	// removed.
        	if (name != null && name.length() > 0 && 
        			mobile != null && !"".equals(mobile.trim())) {   
        		Map curMap = new HashMap();
        		curMap.put("mobiles", mobile.trim().replace(" ", ""));  
				curMap.put("name", name); 				
        		contacts.add(curMap);   		
        	}        	
        } 
        
        cursor.close();
        
        return contacts;
	}
	

}
