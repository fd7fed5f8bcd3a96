/*
 * Shows two tag names and their images for the current area, and restarts a background load of the
 * area's item list. The first time the activity is created, the API client and the item list are
 * created once; the `initialized` flag keeps them for later calls. Any data handed in through
 * `setData` is shown before the load begins. Tag names go to the UI through `handler`, and images
 * are fetched on a separate thread that is given a `BitmapCache`.
 */
package com.ixnovia;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixrara.ixnovia.widget.ApiClient;
import com.ixrara.util.BitmapCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AreaTrafficFragment extends OpenBizBaseFragment {

	private List items;
	static final String TAG = AreaTrafficFragment.class.getSimpleName();
	ApiClient config;
	String subscriberId;
	String pendingTag;
	
	/**
	 * Clears `pendingTag` and the list before the new loader runs, so nothing from an earlier load
	 * is mixed in. It needs `items` to exist, which `onActivityCreated` guarantees.
	 */
	protected void reload() {
		pendingTag = null;
		items.clear();
		AreaTrafficLoader loader = new AreaTrafficLoader(this);
		loader.start();
	}
	
	public void showTagInfo(Map fields) {
		String tTagName =  "";
		if(fields.get("tTagName") != null)
			tTagName = (String)fields.get("tTagName");
		String tTagImg = (String)fields.get("tTagImg");
		if(tTagImg == null)
			tTagImg = "";
		tTagImg = config.getBaseUrl() + tTagImg;
		String iTagName = "";
		if(fields.get("iTagName") != null)
			iTagName = (String)fields.get("iTagName");
		String iTagImg = (String)fields.get("iTagImg");
		if(iTagImg == null)
			iTagImg = "";
		iTagImg = config.getBaseUrl() + iTagImg;
		
		AreaTagUpdater tu = new AreaTagUpdater(this, iTagName, tTagName);
		handler.post(tu);
		
    	// The cache takes its context from the inflated view, so `onCreateView` must have run
    	// first.
    	BitmapCache cache = new BitmapCache(this.rootView.getContext());					
		Thread t = new AreaTrafficImageThread(this, iTagImg, cache, tTagImg);
		t.start();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(!initialized){
			initialized = true;
			
			this.config = this.getConfig();
			items = new ArrayList();
		}
		
		Object data = this.getData();
		
		if(data != null) {
			showTagInfo((Map)data);
		}
		
		// The subscriber id is read before `reload()`, so the loader started there can use it.
		TelephonyManager tmgr = (TelephonyManager) rootView.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		subscriberId = tmgr.getSubscriberId();	
        
        ImageView view = (ImageView)rootView.findViewById(R.id.imageView_top_refresh);
        view.setOnClickListener(new AreaTrafficClickListener(this));
        view = (ImageView)rootView.findViewById(R.id.imageView_top_share);
        view.setOnClickListener(new AreaTrafficLoadClickListener(this));
        
        reload();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater arg0, ViewGroup arg1, Bundle arg2) {
		this.rootView = arg0.inflate(R.layout.area_traffic, arg1, false);
        
		 return this.rootView;
	}
		
}
