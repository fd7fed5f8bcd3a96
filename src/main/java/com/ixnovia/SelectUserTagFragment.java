/*
 * Shows one user tag from the fragment's data map (name, info, image path and id) and loads the
 * tag list with UserTagLoader. As a subclass of OpenBizBaseFragment, it also has the subscription
 * dialog and the presenter. Its own uiHandler supplies the base URL for the tag image. submitTag
 * starts a HelpFetchThread only after userId has been set. The subscriber ID is read again each
 * time the activity is created.
 */
package com.ixnovia;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrara.ixnovia.widget.ApiClient;
import com.ixrara.util.BitmapCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectUserTagFragment extends OpenBizBaseFragment {

	static final String TAG = SelectUserTagFragment.class
			.getSimpleName();

	ApiClient uiHandler;
	
	String subscriberId;
	private List items;
	String tagsJson;
	Integer userId;
	Integer tagId;
	
	protected void loadTags(){
		// Clears the cached tag reply so a reload does not reuse it.
		this.tagsJson = null;
		this.items.clear();
		new UserTagLoader(this).start();
	}
	
	public void submitTag() {
		
		// While userId is null, submitTag does nothing.
		if(userId!=null){
			new HelpFetchThread(this).start();
		}
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(!initialized){
			initialized = true;
			this.uiHandler = this.getConfig();
			this.items = new ArrayList();
		}
		
		if (this.getData()!=null) {
			Map<String, Object> item = (Map<String, Object>) this.getData();
			String title = (item.get("name")==null) ? "" : (String) item.get("name");
			String info = (item.get("info")==null) ? "" : (String) item.get("info");
			// uiHandler must be non-null here. A missing path gives just the base URL, e.g. base
			// plus "" equals base.
			String imagePath = uiHandler.getBaseUrl() + (item.get("path")==null ? "" : (String) item.get("path"));
			// The id is cast straight to Integer, so a value of another type throws
			// ClassCastException, and a missing id leaves tagId null.
			this.tagId = (Integer) item.get("id");
			
			if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(info)) {
				TextView titleTextView = (TextView) rootView.findViewById(R.id.tag_title);
				TextView infoTextView = (TextView) rootView.findViewById(R.id.tag_info);
				// The title and info are set through a Runnable posted to the handler, not
				// directly on the views.
				this.handler.post(new UserTagTextUpdater(this, titleTextView, title, infoTextView, info));
				
				ImageView imageView = (ImageView) rootView.findViewById(R.id.tag_image);
				BitmapCache cache = new BitmapCache(rootView.getContext());
				// A new BitmapCache is created on each pass, and a separate thread loads the image
				// into the ImageView.
				new TagImageLoader(this, cache, imagePath, imageView).start();
			}
		}
		
		TelephonyManager telephonyManager = (TelephonyManager)rootView.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		//获取手机唯一码IMSI
		this.subscriberId = telephonyManager.getSubscriberId();
		
		ImageView refreshView = (ImageView) rootView.findViewById(R.id.imageView_top_refresh);
		refreshView.setOnClickListener(new SelectUserTagClickListener(this));
		
		ImageView shareView = (ImageView) rootView.findViewById(R.id.imageView_top_share);
		shareView.setOnClickListener(new SelectUserTagSubmitListener(this));
		
		
		// Tags are loaded after subscriberId is assigned on this pass.
		loadTags();
		
		Button button = (Button) rootView.findViewById(R.id.tag_submit);
		button.setOnClickListener(new SelectUserTagSwitchListener(this));
		
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.select_user_tag, container, false);
		return rootView;
	}


}
