/*
 * Lists the entries of one category, named by the fragment's data object, in a ListView. It
 * follows the same pattern as the category grid: a list created once and shared with an
 * ImageListAdapter that maps "title" into each row. loadItems clears that list and starts a
 * PlayDetailListLoader when uiHandler is set. The presenter listener is added in onActivityCreated
 * and removed in onDetach.
 */
package com.ixnovia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.widget.ApiClient;
import com.ixrara.util.ImageListAdapter;

import java.util.ArrayList;
import java.util.List;

public class PlayDetailListFragment extends BaseFragment {

	static final String TAG = PlayDetailListFragment.class
			.getSimpleName();

	
	private CarrierService presenter;
	ApiClient uiHandler;
	
	ImageListAdapter adapter = null;
	List items = null;
	
	PlayDetailFragment detailFragment;
	
	
	public void loadItems() {
		// Clearing happens before the uiHandler check, so a null uiHandler leaves the list empty.
		this.items.clear();
		if(this.uiHandler!=null){
			new PlayDetailListLoader(this).start();
		}
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// List and adapter are built once; later passes only attach them to the newly inflated
		// ListView.
		if(!initialized){
			initialized = true;
			this.presenter = this.getDataService();
			this.uiHandler = this.getConfig();
			this.items = new ArrayList();
			this.adapter = new ImageListAdapter(this.getActivity(), this.items, R.layout.play_categorytitle_item
					, new String[]{"title"}
					, new int[]{R.id.play_category_lsit_item_title}, R.drawable.df0);
		}
		
		TextView statusTextView = (TextView) rootView.findViewById(R.id.play_status_category_name);
		// data must be set before this runs, because its toString is called directly.
		statusTextView.setText(PlayDetailListFragment.this.data.toString());
		
		
		ListView listView = (ListView) rootView.findViewById(R.id.play_category_lsit);
		listView.setAdapter(this.adapter);
		listView.setOnItemClickListener(new PlayDetailListItemClickListener(this));
		
		if(presenter!=null){
			presenter.addListener(this);
		}
		
		// Loading runs after the adapter is attached and the presenter listener is registered.
		this.loadItems();
		
		ImageView shareView = (ImageView) rootView.findViewById(R.id.imageView_top_share);
		shareView.setOnClickListener(new PlayDetailListClickListener(this));
		
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.play_categorytitle, container, false);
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
