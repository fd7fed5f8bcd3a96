/*
 * Runs on the fragment's handler after TariffLoadThread and turns tariffsJson into the four tab
 * lists. It first removes the loading footers and shows all four lists. If the text is null or not
 * wrapped in braces, it hides every list and shows each no-result text instead. Otherwise it reads
 * the "traiffs" object and copies each object from its qqt, szx, dgdd and four arrays, key by key,
 * into a map in the matching fragment list. Then, for each tab, it either refreshes the adapter
 * and hides the no-result text, or hides the list and shows that text when the list is empty.
 */
package com.ixnovia;

import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TariffParseResultRunnable implements Runnable {
	final TariffLoadThread loadTask;

	TariffParseResultRunnable(TariffLoadThread loadTask) {
		this.loadTask = loadTask;
	}

	@Override
	public void run() {
		LinearLayout tariffQqtWaitting = (LinearLayout) this.loadTask.fragment.rootView.findViewById(R.id.linearLayout_tariff_qqt_waitting);
		LinearLayout tariffSzxWaitting = (LinearLayout) this.loadTask.fragment.rootView.findViewById(R.id.linearLayout_tariff_szx_waitting);
		LinearLayout tariffDgddWaitting = (LinearLayout) this.loadTask.fragment.rootView.findViewById(R.id.linearLayout_tariff_dgdd_waitting);
		LinearLayout tariffFourWaitting = (LinearLayout) this.loadTask.fragment.rootView.findViewById(R.id.linearLayout_tariff_four_waitting);
		// These removals clear the footers that TariffShowLoadingRunnable added, and they run on
		// every path, including after a network error.
		tariffQqtWaitting.removeAllViews();
		tariffSzxWaitting.removeAllViews();
		tariffDgddWaitting.removeAllViews();
		tariffFourWaitting.removeAllViews();
		((ListView) this.loadTask.fragment.rootView.findViewById(R.id.listView_tariff_qqt)).setVisibility(0);
		((ListView) this.loadTask.fragment.rootView.findViewById(R.id.listView_tariff_szx)).setVisibility(0);
		((ListView) this.loadTask.fragment.rootView.findViewById(R.id.listView_tariff_dgdd)).setVisibility(0);
		((ListView) this.loadTask.fragment.rootView.findViewById(R.id.listView_tariff_four)).setVisibility(0);
		// This is only a shape check: for example "<html>" or an empty string fails it, while
		// "{...}" goes on to the parser, which may still throw.
		if (this.loadTask.fragment.tariffsJson == null || !this.loadTask.fragment.tariffsJson.startsWith("{") || !this.loadTask.fragment.tariffsJson.endsWith("}")) {
			((ListView) this.loadTask.fragment.rootView.findViewById(R.id.listView_tariff_qqt)).setVisibility(8);
			((TextView) this.loadTask.fragment.rootView.findViewById(R.id.textView_tariff_qqt_noresult)).setVisibility(0);
			((ListView) this.loadTask.fragment.rootView.findViewById(R.id.listView_tariff_szx)).setVisibility(8);
			((TextView) this.loadTask.fragment.rootView.findViewById(R.id.textView_tariff_szx_noresult)).setVisibility(0);
			((ListView) this.loadTask.fragment.rootView.findViewById(R.id.listView_tariff_dgdd)).setVisibility(8);
			((TextView) this.loadTask.fragment.rootView.findViewById(R.id.textView_tariff_dgdd_noresult)).setVisibility(0);
			((ListView) this.loadTask.fragment.rootView.findViewById(R.id.listView_tariff_four)).setVisibility(8);
			((TextView) this.loadTask.fragment.rootView.findViewById(R.id.textView_tariff_four_noresult)).setVisibility(0);
		} else {
			try {
				// The key is looked up exactly as spelled. If it is absent or not an object,
				// nothing below runs, and the four lists stay visible with their previous rows.
				JSONObject optJSONObject = new JSONObject(this.loadTask.fragment.tariffsJson).optJSONObject("traiffs");
				if (optJSONObject != null) {
					JSONArray optJSONArray = optJSONObject.optJSONArray("qqt");
					// Each list is cleared before it is refilled, even when its array is missing,
					// so a tab without an array ends empty and shows its no-result text.
					this.loadTask.fragment.qqtList.clear();
					// An empty array is handled the same way as a missing one.
					if (optJSONArray != null && optJSONArray.length() > 0) {
						for (int i = 0; i < optJSONArray.length(); i++) {
							// Each array element is expected to be a JSON object. Its keys are
							// copied one to one, so a row keeps field names such as info, name and
							// id, which the item click listeners read.
							JSONObject optJSONObject2 = optJSONArray.optJSONObject(i);
							Map<String, Object> qqtMap = new HashMap();

							for(Iterator it = optJSONObject2.keys();it.hasNext();){
								String key = (String)it.next();
								// get returns the raw value, so nested objects stay JSONObject and
								// JSON null stays JSONObject.NULL rather than Java null.
								qqtMap.put(key, optJSONObject2.get(key));
							}

							this.loadTask.fragment.qqtList.add(qqtMap);
						}
					}
					optJSONArray = optJSONObject.optJSONArray("szx");
					this.loadTask.fragment.szxList.clear();
					if (optJSONArray != null && optJSONArray.length() > 0) {
						for (int j = 0; j < optJSONArray.length(); j++) {
							JSONObject json = optJSONArray.optJSONObject(j);
							Map<String, Object> szxMap = new HashMap();

							for(Iterator it = json.keys();it.hasNext();){
								String key = (String)it.next();
								szxMap.put(key, json.get(key));
							}

							this.loadTask.fragment.szxList.add(szxMap);
						}
					}
					optJSONArray = optJSONObject.optJSONArray("dgdd");
					this.loadTask.fragment.dgddList.clear();
					if (optJSONArray != null && optJSONArray.length() > 0) {
						for (int k = 0; k < optJSONArray.length(); k++) {
							JSONObject optJSONObject3 = optJSONArray.optJSONObject(k);
							Map<String, Object> dgddMap = new HashMap();

							for(Iterator it = optJSONObject3.keys();it.hasNext();){
								String key = (String)it.next();
								dgddMap.put(key, optJSONObject3.get(key));
							}

							this.loadTask.fragment.dgddList.add(dgddMap);
						}
					}
					optJSONArray = optJSONObject.optJSONArray("four");
					this.loadTask.fragment.fourList.clear();
					if (optJSONArray != null && optJSONArray.length() > 0) {
						for (int l = 0; l < optJSONArray.length(); l++) {
							JSONObject optJSONObject4 = optJSONArray.optJSONObject(l);
							Map<String, Object> fourMap = new HashMap();

							for(Iterator it = optJSONObject4.keys();it.hasNext();){
								String key = (String)it.next();
								fourMap.put(key, optJSONObject4.get(key));
							}

							this.loadTask.fragment.fourList.add(fourMap);
						}
					}
					// tariffQqtView is reused below for the szx, dgdd and four lists in turn.
					ListView tariffQqtView = (ListView) this.loadTask.fragment.rootView.findViewById(R.id.listView_tariff_qqt);
					// A non-empty list was made visible above; it needs an adapter refresh and its
					// no-result text hidden.
					if (this.loadTask.fragment.qqtList.size() > 0) {
						// notifyDataSetChanged makes the adapter pick up the rows just added to
						// its list.
						this.loadTask.fragment.qqtAdapter.notifyDataSetChanged();
						((TextView) this.loadTask.fragment.rootView.findViewById(R.id.textView_tariff_qqt_noresult)).setVisibility(8);
					} else {
						// Hiding the list here undoes, for an empty tab, the visibility set at the
						// top.
						tariffQqtView.setVisibility(8);
						((TextView) this.loadTask.fragment.rootView.findViewById(R.id.textView_tariff_qqt_noresult)).setVisibility(0);
					}
					tariffQqtView = (ListView) this.loadTask.fragment.rootView.findViewById(R.id.listView_tariff_szx);
					if (this.loadTask.fragment.szxList.size() > 0) {
						this.loadTask.fragment.szxAdapter.notifyDataSetChanged();
						((TextView) this.loadTask.fragment.rootView.findViewById(R.id.textView_tariff_szx_noresult)).setVisibility(8);
					} else {
						tariffQqtView.setVisibility(8);
						((TextView) this.loadTask.fragment.rootView.findViewById(R.id.textView_tariff_szx_noresult)).setVisibility(0);
					}
					tariffQqtView = (ListView) this.loadTask.fragment.rootView.findViewById(R.id.listView_tariff_dgdd);
					if (this.loadTask.fragment.dgddList.size() > 0) {
						this.loadTask.fragment.dgddAdapter.notifyDataSetChanged();
						((TextView) this.loadTask.fragment.rootView.findViewById(R.id.textView_tariff_dgdd_noresult)).setVisibility(8);
					} else {
						tariffQqtView.setVisibility(8);
						((TextView) this.loadTask.fragment.rootView.findViewById(R.id.textView_tariff_dgdd_noresult)).setVisibility(0);
					}
					tariffQqtView = (ListView) this.loadTask.fragment.rootView.findViewById(R.id.listView_tariff_four);
					if (this.loadTask.fragment.fourList.size() > 0) {
						this.loadTask.fragment.fourAdapter.notifyDataSetChanged();
						((TextView) this.loadTask.fragment.rootView.findViewById(R.id.textView_tariff_four_noresult)).setVisibility(8);
					} else {
						tariffQqtView.setVisibility(8);
						((TextView) this.loadTask.fragment.rootView.findViewById(R.id.textView_tariff_four_noresult)).setVisibility(0);
					}
				}
			} catch (JSONException e) {
				// A parse failure is only logged. The lists were already shown and the footers
				// removed; if the constructor threw, no list had been cleared yet, so the tabs
				// keep the rows they held before.
				Log.d(this.loadTask.fragment.className, "解析json数据出错", e);
			}
		}
	}
}
