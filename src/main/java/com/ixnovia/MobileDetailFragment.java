/*
 * Shows a detail screen for a mobile package with a pop-up dialog. In the dialog the user picks a
 * contract term, a phone type, a package level and a quantity, and the choice is then passed on
 * for ordering. onActivityCreated clears the shared params and cache and inflates the dialog view.
 * It then starts a background load of package levels for the current position and wires listener
 * objects that each receive this fragment, so they can read and change its fields. renderLevels
 * lays out the loaded levels three per row and posts every view change to handler.
 */
package com.ixnovia;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.util.DialogKeyDismissListener;
import com.ixrara.ixnovia.widget.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 移动套餐详情界面
public class MobileDetailFragment extends BaseFragment {
	static final String TAG = MobileDetailFragment.class.getSimpleName();
	ApiClient handler4;
	/**
	 * Cleared together with params by resetCache each time the activity is created.
	 */
	Map cache;
	// 套餐选择对话框
	Dialog dialog = null;
	// 下单流程
	MobileOrderFragment orderFragment;
	// 参数
	Map params;
	/**
	 * The dialog's content view; bindTabListeners and the dialog control lookups in
	 * onActivityCreated search inside it, so it must be inflated before they run.
	 */
	View dialogView;
	List items;
	/**
	 * waitingViews and levelViews are both emptied at the start of every loadPackages call.
	 */
	List waitingViews;
	List levelViews;

	// 已选套餐份数
	int quantity = 1;
	/**
	 * Set true by resetCache.
	 */
	boolean dirty;

	/**
	 * Runs on each onActivityCreated before quantity is stored, so the quantity put into params
	 * afterwards survives the clear.
	 */
	private void resetCache() {
		params.clear();
		cache.clear();
		dirty = true;
	}

	/**
	 * Wires the three term tabs and the two phone-type tabs; each listener receives the fragment
	 * and all the tabs of its own group, in differing orders. dialogView must be set first.
	 */
	public void bindTabListeners() {
		TextView six = (TextView) dialogView.findViewById(R.id.six_month);
		TextView twelve = (TextView) dialogView.findViewById(R.id.twelve_month);
		TextView twenty_four = (TextView) dialogView
				.findViewById(R.id.twenty_four_month);
		six.setOnClickListener(new SixMonthClickListener(this, twelve,
				twenty_four, six));
		twelve.setOnClickListener(new TwelveMonthClickListener(this,
				twenty_four, six, twelve));
		twenty_four
				.setOnClickListener(new TwentyFourMonthClickListener(this,
						twelve, twenty_four, six));

		TextView plan = (TextView) dialogView.findViewById(R.id.plan_phone);
		TextView bare = (TextView) dialogView.findViewById(R.id.bare_phone);
		plan.setOnClickListener(new ContractPhoneClickListener(this, bare, plan));
		bare.setOnClickListener(new BarePhoneClickListener(this, plan, bare));
	}

	/**
	 * Clears the view lists and shows a waiting spinner in rootView's image strip. It starts
	 * MobileDetailLoadThread for the given months and view only when a config client exists; with
	 * none, the spinner stays and nothing loads.
	 */
	public void loadPackages(int months, View view) {
		waitingViews.clear();
		levelViews.clear();

		LinearLayout imageLayout = (LinearLayout) rootView
				.findViewById(R.id.linearLayout_mobile_img);
		LayoutInflater vi = LayoutInflater.from(rootView.getContext());
		// The spinner is added directly on the calling thread, not through handler.
		View waittingView = vi.inflate(R.layout.watting_item, null);
		imageLayout.addView(waittingView);
		if (handler4 != null) {
			new MobileDetailLoadThread(this, months, view).start();
		}
	}

	/**
	 * Attaches a PlanSelectListener carrying the level's id, price and label to the given view.
	 */
	public void bindPackageClick(TextView view, Integer id, Double price,
			String label) {
		view.setOnClickListener(new PlanSelectListener(this, id, price, label));
	}

	/**
	 * Each map must hold price as Double, name as String and id as Integer, or the casts fail.
	 * Entry i goes to cell i % 3 of row i / 3: five entries fill row 0 with indexes 0-2 and row 1
	 * with 3 and 4. Only inflation happens in the loop, and every text update and the final add
	 * are posted to handler in order.
	 */
	public void renderLevels(List dataList, LinearLayout parent) {
		LayoutInflater vi = LayoutInflater.from(rootView.getContext());
		List rows = new ArrayList();
		for (int i = 0; i < dataList.size(); i++) {
			Map data = (Map) dataList.get(i);
			Double price = (Double) data.get("price");
			String name = (String) data.get("name");
			Integer id = (Integer) data.get("id");
			// A new row starts at indexes 0, 3, 6 and so on.
			if (i % 3 == 0) {
				// 新行生成, 同时加载数据
				View rowView = vi.inflate(R.layout.mobile_level_item, null);
				rows.add(rowView);
				TextView name1 = (TextView) rowView
						.findViewById(R.id.level_name1);
				handler.post(new DetailTextUpdater(this, name1, name, id, price));

				// Last entry in the first cell: the row has one item, so its other cells are
				// hidden; four entries leave row 1 holding only index 3.
				if (dataList.size() == i + 1) {
					handler.post(new HideLevelViewsRunnable(this, rowView));
				}
			} else if (i % 3 == 1) {
				// 加载第2个数据
				View rowView = (View) rows.get(rows.size() - 1);
				TextView name2 = (TextView) rowView
						.findViewById(R.id.level_name2);
				handler.post(new SetPlanTextRunnable(this, name2, name, id, price));

				// Last entry in the second cell: only the third cell needs hiding, as with five
				// entries ending at index 4.
				if (dataList.size() == i + 1) {
					handler.post(new HideLevelName3Runnable(this, rowView));
				}
			} else if (i % 3 == 2) {
				// The third cell completes the row, so no hiding is needed.
				View rowView = (View) rows.get(rows.size() - 1);
				TextView name3 = (TextView) rowView
						.findViewById(R.id.level_name3);
				handler.post(new SetPlanTextSmallRunnable(this, name3, 
						name, id, price));
			}
		}

		// Posted after all the text updates above, so the rows are added once those have run; an
		// empty dataList posts an empty row list.
		handler.post(new AddLevelViewsRunnable(this, rows, parent));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// These objects are created once per fragment instance, while the view wiring below reruns
		// on each activity creation for the new views.
		if (!initialized) {
			initialized = true;
			handler4 = getConfig();
			cache = new HashMap();
			waitingViews = new ArrayList();
			levelViews = new ArrayList();
			params = new HashMap();
			items = new ArrayList();
		}

		// 重置缓存
		resetCache();

		// 套餐信息面板, 初始化事件处理
		LayoutInflater vi = LayoutInflater.from(rootView.getContext());
		// Inflated before loadPackages so the loader thread receives this same instance that the
		// dialog and bindTabListeners use.
		dialogView = vi.inflate(R.layout.mobile_push, null);
		// position, inherited from BaseFragment, is passed as the months value.
		loadPackages(position, dialogView);

		dialog = new Dialog(rootView.getContext(), R.style.dialog);
		dialog.setContentView(dialogView);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnKeyListener(new DialogKeyDismissListener());

		TextView plan = (TextView) rootView.findViewById(R.id.choose_mobile);
		LinearLayout top = (LinearLayout) mainActivity
				.findViewById(R.id.linearLayout_top_back);
		LinearLayout footer = (LinearLayout) mainActivity
				.findViewById(R.id.linearLayout_main_footer);
		plan.setOnClickListener(new PopupToggleListener2(this, footer, top));
		ImageView cancel = (ImageView) dialogView
				.findViewById(R.id.choose_close);
		cancel.setOnClickListener(new DismissPopupListener(this));

		ImageView sub = (ImageView) dialogView.findViewById(R.id.num_sub);
		ImageView add = (ImageView) dialogView.findViewById(R.id.num_add);
		TextView num = (TextView) dialogView.findViewById(R.id.mobile_num);
		// Reset to 1 on every view build and stored in params before the minus and plus listeners
		// are attached.
		quantity = 1;
		// 初始化份数为1
		params.put("quantity", quantity);

		sub.setOnClickListener(new DecreaseCountListener(this, num));
		add.setOnClickListener(new QuantityIncreaseListener(this, num));

		TextView submit = (TextView) dialogView
				.findViewById(R.id.bottom_submit);
		// 提交套餐到下单页面
		FragmentManager fm = getFragmentManager();
		// The fragment manager is captured here and handed to OrderSubmitListener.
		submit.setOnClickListener(new OrderSubmitListener(this, fm));

		// 选择套餐按钮
		TextView check = (TextView) rootView.findViewById(R.id.detail_bottom_submit);
		// 选择套餐, 显示套餐详情面板
		check.setOnClickListener(new OrderPopupListener(this, footer, top));

		bindTabListeners();
		
		ImageView refresh = (ImageView) rootView
				.findViewById(R.id.imageView_top_share);
		// The top share image acts as a retry button.
		refresh.setOnClickListener(new RetryLoadListener(this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater
				.inflate(R.layout.mobile_detail, container, false);
		return rootView;
	}
}
