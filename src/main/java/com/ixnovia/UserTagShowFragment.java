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

import java.util.HashMap;
import java.util.Map;

public class UserTagShowFragment extends OpenBizBaseFragment {
	final static String TAG = UserTagShowFragment.class.getSimpleName();
	ApiClient settings;
	SelectUserTagFragment selectTagFragment;
	Map tagValues;
	String subscriberId;
	boolean hasPendingArgs; 
	
	String tagJson;
	protected void loadTags() {
		tagJson = null;
		new TagInfoLoader(this).start();
	}
	
	
	@SuppressWarnings("unchecked")
	public void showTags(Map result_data){
		String tTagNm=(String) (result_data.get("tTagName") != null ? result_data.get("tTagName") : "");
		String tTagInfo=(String) (result_data.get("tTagInfo") != null ? result_data.get("tTagInfo") : "");
		String tTagImg=settings.getBaseUrl()+(String) (result_data.get("tTagImg") != null ? result_data.get("tTagImg") : "");
		String iTagNm=(String) (result_data.get("iTagName") != null ? result_data.get("iTagName") : "");
		String iTagInfo=(String) (result_data.get("iTagInfo") != null ? result_data.get("iTagInfo") : "");
		String iTagImg=settings.getBaseUrl()+(String) (result_data.get("iTagImg") != null ? result_data.get("iTagImg") : "");
		Integer iId=(Integer) result_data.get("iid");
		Boolean iIsDefault=(Boolean) result_data.get("iisDefault");
		tagValues.put("id",iId);
		tagValues.put("name",iTagNm);
		tagValues.put("info",iTagInfo);
		tagValues.put("path",(String) (result_data.get("iTagImg") != null ? result_data.get("iTagImg") : ""));
		tagValues.put("isDefault",iIsDefault);
		if(!TextUtils.isEmpty(tTagNm) && !TextUtils.isEmpty(tTagInfo)){ 
			TextView txtTagName = (TextView) rootView.findViewById(R.id.tag_t_title);
			TextView txtTagInfo = (TextView) rootView.findViewById(R.id.tag_t_info);
			handler.post(new SetTwoTextsRunnable(this,txtTagName, tTagNm, txtTagInfo, tTagInfo));
			ImageView tagImage = (ImageView) rootView.findViewById(R.id.tag_t_image);
			BitmapCache cache = new BitmapCache(rootView.getContext());
			new ImageLoadTask(this, cache, tTagImg, tagImage).start();
		}
		if(!TextUtils.isEmpty(iTagNm) && !TextUtils.isEmpty(iTagInfo)){
			TextView txtTagName = (TextView) rootView.findViewById(R.id.tag_i_title);
			TextView txtTagInfo = (TextView) rootView.findViewById(R.id.tag_i_info);
			handler.post(new SetTwoTextsRunnable(this, txtTagName, iTagNm, txtTagInfo, iTagInfo));
			ImageView tagImage = (ImageView) rootView.findViewById(R.id.tag_i_image);
			BitmapCache cache = new BitmapCache(rootView.getContext());
			new ImageLoadTask(this, cache, iTagImg, tagImage).start();
			Button tSubmitBtn = (Button) rootView.findViewById(R.id.tag_select_submit);
			if(iIsDefault != null && iIsDefault){
				handler.post(new SetButtonGrayRunnable(this, tSubmitBtn));
			}
			tSubmitBtn.setOnClickListener(new TagButtonClickListener(this, iIsDefault));
		}
		
	}

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!initialized) {
			initialized = true;
			settings = getConfig();
			tagValues = new HashMap();
			hasPendingArgs = false;
		}
		if (!hasPendingArgs) {
			if (getData() != null) {
				showTags((Map) getData()) ;				
			} else {
				loadTags();
				
			}
		}  else {
			loadTags();
			
			hasPendingArgs = false;
		}
		TelephonyManager tm = (TelephonyManager) rootView.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		subscriberId = tm.getSubscriberId();
		
		// set menu button click event
		ImageView btnRefresh = (ImageView) rootView.findViewById(R.id.imageView_top_refresh);
		btnRefresh.setOnClickListener(new UserTagRefreshClickListener(this));
	
		ImageView btnRetry = (ImageView) rootView.findViewById(R.id.imageView_top_share);
		btnRetry.setOnClickListener(new UserTagRetryClickListener(this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.select_tag, container, false);
		return rootView;
	}

}
