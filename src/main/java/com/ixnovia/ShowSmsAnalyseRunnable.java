/*
 * Picks the analysis row that fits the used amount and shows its percent and two messages. Every
 * row with wtype 1 whose value is at most the used amount matches, and the loop keeps overwriting,
 * so the last such row in array order wins. In both messages the text "@value" is replaced by the
 * used amount and the text "null" is removed.
 */
package com.ixnovia;

import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

class ShowSmsAnalyseRunnable implements Runnable {
	
	final LoadSmsAnalyseThread loader;
	final JSONArray rows;
	
	ShowSmsAnalyseRunnable(LoadSmsAnalyseThread loader, JSONArray rows) {
		this.loader = loader;
		this.rows = rows;
	}

	@Override
	public void run() {
		// With no matching row the percent stays "0%" and both message views keep their old text.
		String per = "0%";
		String msg = null, msg2 = null;
		if(rows!=null && rows.length()>0) {
			for (int i = 0; i < rows.length(); i++) {
				JSONObject obj = rows.optJSONObject(i);
				int wtype = obj.optInt("wtype");
				int value = obj.optInt("value");
				if(wtype==1 && loader.usedAmount>=value) {
					per = obj.optString("percent");
					msg = obj.optString("msg");
					msg = msg.replace("null", "");
					// For example, with usedAmount 120 a message "used @value" becomes "used 120".
					msg = msg.replace("@value", Integer.toString(loader.usedAmount));
					msg2 = obj.optString("msg2");
					msg2 = msg2.replace("null", "");
					msg2 = msg2.replace("@value", Integer.toString(loader.usedAmount));
				}
			}
			TextView perView = (TextView)loader.fragment.rootView.findViewById(R.id.textView_sms_analyse_per);
			perView.setText(per);
			if(msg!=null) {
				TextView msgView = (TextView)loader.fragment.rootView.findViewById(R.id.textView_sms_analyse_msg);
				msgView.setText(msg);
			}
			if(msg2!=null) {
				TextView msg2View = (TextView)loader.fragment.rootView.findViewById(R.id.textView_sms_analyse_msg2);
				msg2View.setText(msg2);
			}
		}
	}
}
