/*
 * Shows a friend picker with two tabs. Each tab has a full list and a search-result list, and four
 * FriendListAdapters over those lists share one selection map. onActivityCreated clears any
 * earlier selection and builds the lists and adapters once. It then wires the search boxes, tab
 * switch, select-all label and confirm button, and starts loading friends on a background thread.
 * Searches run on separate threads that fill the matching search list, which searchFriends empties
 * first. selectStat keeps each tab's select-all state as a bit, read by updateSelectLabel.
 */
package com.ixnovia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.widget.PhoneDataLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareFriends2Fragment extends BaseFragment {
	private CarrierService dataManager = null;

	List allFriends = null;
	List zjFriends = null;
	List searchAllFriends = null;
	List searchZjFriends = null;
	FriendListAdapter allAdapter = null;
	FriendListAdapter zjAdapter = null;
	FriendListAdapter searchAllAdapter = null;
	FriendListAdapter searchZjAdapter = null;
	/**
	 * Selection shared by all four adapters; clearAll empties it.
	 */
	Map selectedMap = null;
	EditText zjSearchEdit = null;
	EditText allSearchEdit = null;
	int maxCount = 1000;
	PhoneDataLoader loadingView = null;
	int selectStat = 0;

	private void loadFriends() {
		// The waiting layout is shown and the list hidden before the load thread starts; the
		// thread receives both views.
		final LinearLayout watting = (LinearLayout) rootView.findViewById(R.id.linearLayout_share_friends_watting);
		final ListView listView = (ListView) rootView.findViewById(R.id.listView_share_friends_list);
		watting.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);

		// One loader is created and kept for later loads.
		if (loadingView == null) {
			loadingView = new PhoneDataLoader(rootView.getContext());
		}

		Thread thread = new LoadShareFriendsThread(this, watting, listView);
		thread.start();
	}

	boolean allLoaded;
	boolean zjLoaded;
	int retryCount;

	void searchFriends(String filter, boolean filterAll) {
		// A null or empty filter starts no search and leaves earlier results in place.
		if ((filter != null) && (filter.length() > 0)) {
			// The target result list is emptied before the thread starts, so results from an
			// earlier search do not mix in.
			if (filterAll) {
				searchAllFriends.clear();
			} else {
				searchZjFriends.clear();
			}

			Thread thread = new FilterShareFriendsThread(this, filterAll, filter);
			thread.start();
		}
	}

	/**
	 * Runs before the fields exist on the first pass, so every reference is checked for null.
	 */
	private void clearAll() {
		if (selectedMap != null) {
			selectedMap.clear();
		}

		if (allAdapter != null) {
			allAdapter.clearSelection();
		}

		if (zjAdapter != null) {
			zjAdapter.clearSelection();
		}

		if (searchAllAdapter != null) {
			searchAllAdapter.clearSelection();
		}

		if (searchZjAdapter != null) {
			searchZjAdapter.clearSelection();
		}
	}

	// 0: no list, 1: zj list, 2: all list; selectStat holds one bit per list
	final void updateSelectLabel(int listView) {
		// Case 0 always shows the select-all text; 1 tests bit value 1 and 2 tests bit value 2 of
		// selectStat. Example: selectStat 3 shows "反选" for both lists, while selectStat 2 shows it
		// only for list 2. Any other value leaves the label as it was.
		TextView selectButton = (TextView) rootView.findViewById(R.id.textView_share_friends_select_zj);

		System.out.println("displaySelectBtn,selectStat=" + selectStat);

		switch (listView) {
			case 0: {
				selectButton.setText("全选");
				break;
			}

			case 1: {
				if ((selectStat & 1) == 1) {
					selectButton.setText("反选");
				} else {
					selectButton.setText("全选");
				}
				break;
			}

			case 2: {
				if ((selectStat & 2) == 2) {
					selectButton.setText("反选");
				} else {
					selectButton.setText("全选");
				}
				break;
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs on every call, so coming back to this fragment starts with nothing selected.
		clearAll();
		if (!initialized) {
			initialized = true;

			// The data service is fetched once and kept. The listener is re-added on each call and
			// removed in onDetach.
			dataManager = this.getDataService();

			selectedMap = new HashMap();

			allFriends = new ArrayList();
			zjFriends = new ArrayList();
			searchAllFriends = new ArrayList();
			searchZjFriends = new ArrayList();

			// All four adapters use the same item layout. Each binds a row's "name" and "mobiles"
			// values to the two text views and passes df0 as the drawable.
			allAdapter = new FriendListAdapter(this, rootView.getContext(), allFriends, R.layout.share_friends_item, new String[] { "name", "mobiles" }, new int[] { R.id.textView_share_friends_itme_name, R.id.textView_share_friends_itme_mobiles }, R.drawable.df0);
			zjAdapter = new FriendListAdapter(this, rootView.getContext(), zjFriends, R.layout.share_friends_item, new String[] { "name", "mobiles" }, new int[] { R.id.textView_share_friends_itme_name, R.id.textView_share_friends_itme_mobiles }, R.drawable.df0);
			searchAllAdapter = new FriendListAdapter(this, rootView.getContext(), searchAllFriends, R.layout.share_friends_item, new String[] { "name", "mobiles" }, new int[] { R.id.textView_share_friends_itme_name, R.id.textView_share_friends_itme_mobiles }, R.drawable.df0);
			searchZjAdapter = new FriendListAdapter(this, rootView.getContext(), searchZjFriends, R.layout.share_friends_item, new String[] { "name", "mobiles" }, new int[] { R.id.textView_share_friends_itme_name, R.id.textView_share_friends_itme_mobiles }, R.drawable.df0);
		}

		if (dataManager != null) {
			dataManager.addListener(this);
		}

		final ListView listView = (ListView) rootView.findViewById(R.id.listView_share_friends_list);
		final LinearLayout searchZjLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_share_search_zj);
		final LinearLayout searchAllLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_share_search_all);

		zjSearchEdit = (EditText) rootView.findViewById(R.id.editText_share_friends_zj);
		zjSearchEdit.clearFocus();
		zjSearchEdit.addTextChangedListener(new ShareFriendsSearchWatcher(this, listView));

		allSearchEdit = (EditText) rootView.findViewById(R.id.editText_share_friends_all);
		allSearchEdit.clearFocus();
		allSearchEdit.addTextChangedListener(new ShareAllFriendsSearchWatcher(this, listView));

		// Loading restarts on every call, after the search watchers are attached.
		loadFriends();

		RadioGroup tabGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup_friend_tab);
		final RadioButton zj = (RadioButton) rootView.findViewById(R.id.radioButton_friend_zj);
		RadioButton all = (RadioButton) rootView.findViewById(R.id.radioButton_friend_all);
		final LinearLayout watting = (LinearLayout) rootView.findViewById(R.id.linearLayout_share_friends_watting);
		// The tab listener gets both tab buttons, both search bars, the waiting layout and the
		// list, so it can swap which list and search bar are shown.
		tabGroup.setOnCheckedChangeListener(new ShareTabCheckedListener(this, zj, searchZjLayout, searchAllLayout, watting, listView, all));

		TextView selectButton = (TextView) rootView.findViewById(R.id.textView_share_friends_select_zj);
		selectButton.setOnClickListener(new ShareSelectAllClickListener(this, selectButton));

		ImageView zjSearchButton = (ImageView) rootView.findViewById(R.id.imageView_share_friends_search_zj);
		zjSearchButton.setOnClickListener(new ShareNameSearchClickListener(this));
		ImageView allSearchButton = (ImageView) rootView.findViewById(R.id.imageView_share_friends_search_all);
		allSearchButton.setOnClickListener(new ShareAltSearchClickListener(this));
		Button okButton = (Button) rootView.findViewById(R.id.button_share_submit);
		okButton.setOnClickListener(new ShareConfirmClickListener(this));

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.share_friends_new, container, false);
		return rootView;
	}

	@Override
	public void onDetach() {
		if (dataManager != null) {
			dataManager.removeListener(this);
		}
		super.onDetach();
	}

}
