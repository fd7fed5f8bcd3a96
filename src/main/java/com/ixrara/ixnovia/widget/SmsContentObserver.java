/*
 * Watches the SMS content provider and hands each newly seen inbox or sent message to a
 * CallStatListener. loadMaxSmsId has to run before any onChange: it stores the Context that
 * onChange queries through and records the highest existing _id, so messages already present are
 * not reported. Each onChange reads rows above that id, reports each _id not yet in seenIds, marks
 * a saved unread message as read, and raises the watermark.
 */
package com.ixrara.ixnovia.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;

//监听短信库的变化
public class SmsContentObserver extends ContentObserver {

	private Context context;
	private final String tag = getClass().getName();


	private int maxSmsId;

	private CallStatListener listener;
	
	private SparseIntArray seenIds;


	public SmsContentObserver( Handler handler) {
		super(handler);
		seenIds = new SparseIntArray();
	}

	public void loadMaxSmsId(Context context){
		this.context = context;
		// Sorted newest first, so the first row holds the largest _id; with no rows maxSmsId keeps
		// its value, 0 on a new observer.
		Cursor cursor = this.context.getContentResolver().query(Uri.parse("content://sms"), new String[] { "_id" },null, null, "_id desc");
		if (cursor.moveToFirst()) {
			maxSmsId = cursor.getInt( 0);
		}
		cursor.close();
	}
	
	public void setListener(CallStatListener listener){
		this.listener = listener;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

		Log.d(tag, "SmsContent.onChange(),smsMaxId="+maxSmsId);

		Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms"), new String[] {"_id", "address", "body", "type","read","date"},
				" (type=1 or type=2) and _id>"+maxSmsId,null,"_id desc");

		while (cursor.moveToNext()) {

			int _id = cursor.getInt(cursor.getColumnIndex("_id")); // 用于更新已读标识

			// seenIds lets each _id reach the listener at most once for this observer.
			int id = seenIds.get(_id,-1);	
			
			if(id==-1){
				
				seenIds.put(_id, _id);
				int type = cursor.getInt(cursor.getColumnIndex("type"));
				
				int read = cursor.getInt(cursor.getColumnIndex("read"));
				long date = cursor.getLong(cursor.getColumnIndex("date"));
				String phone = cursor.getString(cursor.getColumnIndex("address")); // 电话号码
				String body = cursor.getString(cursor.getColumnIndex("body")); // 短信内容
				int count = 1;
				// Sent messages over 70 characters count one part per 67 characters, rounded up:
				// 71 characters give (71+66)/67 = 2 and 140 give 3; received ones count 1.
				if (type == 2){
					int len = body.length();
					if(len>70){
						count= (len + 66) / 67;
					}
				}
				
				boolean saved =false;
				if (listener != null){
				    saved =listener.onRecord(phone, body, count,type, date);
				    if(saved&&read ==0){//监听器处理成功且未读时标记为已读
				    	ContentValues sms = new ContentValues();
						sms.put("read", "1");
						context.getContentResolver().update(Uri.parse("content://sms"), sms, " _id=?", new String[] { "" + _id });
				    }
				}

				
				
				// Rows arrive newest first, so the first row sets the watermark and later, smaller
				// ids leave it unchanged.
				if (_id > maxSmsId)
					maxSmsId = _id;
				
			}
		}
		cursor.close();

	}
}
