package com.ixnovia;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.util.DownloadUtils;

public class WebViewFragment extends BaseFragment {
	
	WebView webView;
	private String url;
	String title;
	private CarrierService userInfo;
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	@JavascriptInterface
	public int getCityId() {
		return userInfo != null? userInfo.getCityId() : -1;
	}
	
	@JavascriptInterface
	public String getImei() {
		return userInfo != null? userInfo.getImei() : null;
	}
	
	@JavascriptInterface
	public String getImsi() {
		return userInfo != null? userInfo.getImsi() : null;
	}
	
	@JavascriptInterface
	public String getMobile() {
		String phone = null;
		if (userInfo != null) {
			String subscriberId = userInfo.getImsi();
			if (subscriberId != null) {
				SharedPreferences prefs = rootView.getContext().getSharedPreferences("com.ixrara.ixnovia.SETTING_PREFS_NAME", Context.MODE_PRIVATE);
				phone = prefs.getString("setting_user_mobile_" + subscriberId, null);
			}
		}
		return phone;
	}
	
	@JavascriptInterface
	public int getOSVer() {
		return Build.VERSION.SDK_INT;
	}
	
	@JavascriptInterface
	public String getPcode() {
		return userInfo != null? userInfo.getProvinceCode() : null;
	}
	
	@JavascriptInterface
	public int getVerCode() {
		int verCode = 0;
		try {
			PackageInfo packInfo = rootView.getContext().getPackageManager()
					.getPackageInfo(rootView.getContext().getPackageName(), 0);
			verCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verCode;
	}

	@Override
	public boolean isBackEnabled() {
		if (webView != null
				&& webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return false;
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!initialized) {
			initialized = true;
		}
		userInfo = getDataService();
		ImageView btnRetry = (ImageView) rootView.findViewById(R.id.imageView_top_share);
		btnRetry.setOnClickListener(new WebViewBackListener(this));
		ImageView btnRefresh = (ImageView) rootView.findViewById(R.id.imageView_top_refresh);
		btnRefresh.setOnClickListener(new ReloadClickListener3(this));
		webView = (WebView) rootView.findViewById(R.id.webView_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(false);
		webView.setVerticalScrollBarEnabled(true);
		webView.addJavascriptInterface(this, "checkSms");
		
        Dialog dialog = new Dialog(rootView.getContext(), R.style.tip_dialog);
        dialog.setContentView(R.layout.watting_item);
		webView.setWebViewClient(new WebViewPageClient(this, dialog));
		webView.setWebChromeClient(new WebViewChromeClient(this));
		if (url != null) {
			webView.loadUrl(url);
		} else {
			webView.loadUrl("file:///android_asset/index.html");
			
		}
		if (!DownloadUtils.isEmpty(title)) {
			((TextView) rootView.findViewById(R.id.textView_top_title)).setText(title);
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.web_view, container, false);
		return rootView;
	}

}
