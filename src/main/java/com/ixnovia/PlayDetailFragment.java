/*
 * Shows one play item: the fragment's data object as text in a status view, and content loaded
 * into a WebView by PlayDetailLoader. The WebView is set up with JavaScript on, zoom off,
 * single-column layout and a PlayDetailWebViewClient before loadDetail starts the loader. The
 * fragment registers with the presenter when the activity is created and unregisters on detach.
 */
package com.ixnovia;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.widget.ApiClient;

public class PlayDetailFragment extends BaseFragment {

	static final String TAG = PlayDetailFragment.class
			.getSimpleName();

	
	private CarrierService presenter;
	ApiClient uiHandler;
	
	WebView webView = null;
	
	
	public void loadDetail() {
		// A new loader thread is started on every call, including every onActivityCreated.
		new PlayDetailLoader(this).start();
	}

	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(!initialized){
			initialized = true;
			this.presenter = this.getDataService();
			this.uiHandler = this.getConfig();
		}
		
		TextView statusView = (TextView) rootView.findViewById(R.id.play_detail_status);
		// data must be non-null before this callback, because toString is called on it directly.
		statusView.setText(PlayDetailFragment.this.data.toString());
		
		
		
		// The field is reassigned from the current root view each time, so the loader works on the
		// WebView that is on screen.
		this.webView = (WebView) rootView.findViewById(R.id.play_detail_webView);
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setSupportZoom(false); 
		this.webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		this.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		this.webView.setVerticalScrollBarEnabled(true);  
		// The client and settings are applied before loadDetail, so the first page loads with this
		// setup.
		this.webView.setWebViewClient(new PlayDetailWebViewClient(this));
		this.loadDetail();
		
		if(presenter!=null){
			presenter.addListener(this);
		}
		
		ImageView shareView = (ImageView) rootView.findViewById(R.id.imageView_top_share);
		shareView.setOnClickListener(new PlayDetailClickListener(this));
		
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.play_detail, container, false);
		return rootView;
	}


	@Override
	public void onDetach() {
		if(this.presenter!=null){
			this.presenter.removeListener(this);
		}
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
