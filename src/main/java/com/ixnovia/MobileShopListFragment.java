/*
 * Shows a paged, sortable list of phones. On first creation it builds an ImageListAdapter that
 * binds the map keys image, name, title, price and sold to the matching row views, with a default
 * drawable. It then loads page 1 with sort value 3. Later view builds reuse the list and adapter.
 * Sorting, item clicks, scrolling, the tag button and reload are handled by listener objects that
 * receive this fragment.
 */
package com.ixnovia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixrara.ixnovia.widget.ApiClient;
import com.ixrara.util.ImageListAdapter;

import java.util.ArrayList;
import java.util.List;

// 移动商城的列表页
public class MobileShopListFragment extends BaseFragment {
	static final String TAG = MobileShopListFragment.class.getSimpleName();
	ApiClient handler9;
	List items;
	ImageListAdapter adapter;
	/**
	 * Passed as the rows argument of the first load.
	 */
	int pageSize = 10;
	int currentPage;
	boolean hasMore;
	int loadingPage;
	Integer pageCount;
	int sortType;
	int sortOrder;

	/**
	 * Starts ShopListPageLoader with the page, the order, the value read from getData and the
	 * target list; nothing starts without a config client.
	 */
	public void loadItems(List list, Integer page, Integer rows, int order) {
		if (handler9 != null) {
			new ShopListPageLoader(this, page, order, pageCount, list).start();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The brand id BrandClickListener set as data; read on every view build, unlike the state
		// set up below.
		pageCount = (Integer) getData();

		if (!initialized) {
			initialized = true;
			handler9 = getConfig();

			// 初始化列表
			items = new ArrayList();
			adapter = new ImageListAdapter(rootView.getContext(), 
					items, R.layout.mobile_item,
					new String[] { "image", "name", "title", "price", 
							"sold" },
					new int[] { R.id.mobile_image, R.id.mobile_name, 
							R.id.mobile_title, R.id.preferential_price,
							R.id.mobile_sold },
					R.drawable.shop_12);

			// The initial sort value, sent only with this first load.
			sortType = 3;
			loadItems(items, 1, pageSize, sortType);
		}

		// 推荐, 价格, 销量排序
		RadioGroup group = (RadioGroup) rootView.findViewById(R.id.sort_group);
		RadioButton rb = (RadioButton) rootView
				.findViewById(R.id.shop_sort_recommend);
		RadioButton bb = (RadioButton) rootView
				.findViewById(R.id.shop_sort_price);
		RadioButton zb = (RadioButton) rootView
				.findViewById(R.id.shop_sort_sold);
		group.setOnCheckedChangeListener(new FilterCheckedListener(this, rb, 
				bb, zb));

		// 列表
		ListView listView = (ListView) rootView.findViewById(R.id.mobile_list);
		// The same adapter is set on each rebuilt ListView, so items loaded earlier show at once.
		listView.setAdapter(adapter);
		// 打开详情
		listView.setOnItemClickListener(new ShopListItemClickListener(this));

		listView.setOnScrollListener(new ShopListScrollListener(this));
		ImageView more = (ImageView) rootView
				.findViewById(R.id.imageView_top_share);
		more.setOnClickListener(new ShopListTagClickListener(this));
		// 刷新
		ImageView reload = (ImageView) rootView
				.findViewById(R.id.imageView_top_refresh);
		reload.setOnClickListener(new ShopListReloadClickListener(this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.mobile_shop_list, container,
				false);
		return rootView;
	}

}
