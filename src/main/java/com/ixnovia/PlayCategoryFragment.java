/*
 * Shows a grid of play categories under the device model and OS release. The categories list is
 * created once and shared with an ImageListAdapter, which maps each item's "name" and "photoPath"
 * to its title and image. loadCategories empties that list and starts a PlayCategoryLoader on this
 * fragment. The fragment registers with the presenter in onActivityCreated and unregisters in
 * onDetach.
 */
package com.ixnovia;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.widget.ApiClient;
import com.ixrara.util.ImageListAdapter;

import java.util.ArrayList;
import java.util.List;

public class PlayCategoryFragment extends BaseFragment {

	static final String TAG = PlayCategoryFragment.class
			.getSimpleName();

	
	private CarrierService presenter;
	ApiClient uiHandler;
	
	ImageListAdapter adapter = null;
	List categories = null;
	PlayDetailListFragment detailListFragment = null;
	
	
	protected void loadCategories() {
		// The list is cleared even when uiHandler is null, which leaves the grid empty. When
		// uiHandler is set, clearing before the load keeps entries from being duplicated.
		this.categories.clear();
		if(this.uiHandler!=null){
			new PlayCategoryLoader(this).start();
		}
	}
	
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(!initialized){
			initialized = true;
			this.presenter = this.getDataService();
			this.uiHandler = this.getConfig();
			this.categories = new ArrayList();
			this.adapter = new ImageListAdapter(this.getActivity(), this.categories, R.layout.play_category_item
					, new String[]{"name", "photoPath"}
					, new int[]{R.id.play_category_item_title, R.id.play_category_item_image}, R.drawable.df0);
		}
		
		if(presenter!=null){
			// Registration runs on every onActivityCreated, while removal happens only in
			// onDetach.
			presenter.addListener(this);
		}
		
		
		String model = android.os.Build.MODEL; 
		String system = android.os.Build.VERSION.RELEASE;
		TextView modelTextView = (TextView) rootView.findViewById(R.id.play_status_model);
		TextView systemTextView = (TextView) rootView.findViewById(R.id.play_status_system);
		modelTextView.setText("您的手机型号为：" + model);
		systemTextView.setText("您系统版本号为：" + system);
		
		
		GridView gridView = (GridView) rootView.findViewById(R.id.play_content_category_grid);
		gridView.setAdapter(this.adapter);
		gridView.setOnItemClickListener(new PlayCategoryItemClickListener(this));
		
		// Loading starts after the adapter is attached, so any items the loader adds go into the
		// list the grid displays.
		this.loadCategories();
		
		ImageView shareView = (ImageView) rootView.findViewById(R.id.imageView_top_share);
		shareView.setOnClickListener(new PlayCategoryClickListener(this));
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.play_categorys, container, false);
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
