package com.ixnovia;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.comm.IxnoViaService;
import com.ixrara.ixnovia.widget.ApiClient;
import com.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Stack;

/**
 * The main screen, started by LoadingActivity. It holds the fragment container with the bottom
 * tabs (home, discover, push menu, shop, more), the sliding menu (settings, share, help,
 * feedback, play, sync), and the push menu dialog; it binds IxnoViaService, and keeps the back
 * stack the fragments share.
 */
public class MainActivity extends FragmentActivity {

	public static final String TAG = "IxnoVia";

	IxnoViaService service;
	boolean serviceBound;
	/** Set on the first connection, so the start-up reports go once per activity. */
	boolean connected;
	/** Set by the first back press on the root screen; ResetFlagTask clears it. */
	boolean backPressed;

	/**
	 * Screens kept for reuse: 0 home, 1 discover, 3 shop, 6 growth zone, 7 tariff cloud. Public for
	 * IxnoViaService, which drops kept screens.
	 */
	public final HashMap<Integer, Fragment> fragmentCache = new HashMap<Integer, Fragment>();
	/** Screens opened from the sliding menu, keyed by menu position (plus 100 for long clicks). */
	final HashMap<Integer, Fragment> pageFragments = new HashMap<Integer, Fragment>();

	final Handler mainHandler = new Handler();

	SlidingMenu slidingMenu;
	Dialog pushDialog;
	View pushMenuView;
	Dialog shareDialog;

	SharedPreferences settingsPrefs;
	String subscriberId;
	ApiClient userProfile;

	private final Stack backStack = new Stack();
	private View menuView;
	private LinearLayout footer;
	private CallServiceConnection serviceConnection;
	private MainCallbackAdapter syncListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		settingsPrefs = getSharedPreferences("com.ixrara.ixnovia.SETTING_PREFS_NAME", Context.MODE_PRIVATE);
		userProfile = ((IxnoViaApplication) getApplication()).getApiClient();
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		subscriberId = tm.getSubscriberId();

		// The sliding menu holds the menu behind the main layout and is the whole window.
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setContent(View.inflate(this, R.layout.main, null));
		menuView = View.inflate(this, R.layout.menu, null);
		slidingMenu.setMenu(menuView);
		slidingMenu.setBehindOffset(getResources().getDimensionPixelSize(R.dimen.sliding_menu_offset));
		setContentView(slidingMenu);

		FragmentManager fragmentManager = getSupportFragmentManager();

		// Sliding menu: positions 0 settings, 1 share, 2 help, 3 feedback, 4 play, 5 sync.
		ListView menuList = (ListView) menuView.findViewById(R.id.listView_menu);
		menuList.setAdapter(new ArrayAdapter<String>(this, R.layout.menu_item, R.id.textView_menu_item,
				new String[] { "设置", "分享", "帮助", "意见反馈", "玩转话费", "同步" }));
		menuList.setOnItemClickListener(new MenuItemClickListener(this));
		menuList.setOnItemLongClickListener(new MenuItemLongClickListener(this));
		menuView.findViewById(R.id.linearLayout_menu_growth_zone).setOnClickListener(new GrowthZoneClickListener(this));
		menuView.findViewById(R.id.linearLayout_menu_tariff_cloud).setOnClickListener(new TariffCloudClickListener(this));
		menuView.findViewById(R.id.button_menu_optimize).setOnClickListener(new TariffCloudButtonListener(this));
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			mainHandler.post(new VersionTextUpdater(this, menuView, packageInfo));
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "MainActivity,no package info", e);
		}

		// Push menu: a dialog over the footer with the growth zone and tariff cloud.
		pushMenuView = View.inflate(this, R.layout.push_menu, null);
		pushDialog = new Dialog(this, R.style.tip_dialog);
		pushDialog.setContentView(pushMenuView);
		pushDialog.setCanceledOnTouchOutside(true);
		pushMenuView.findViewById(R.id.linearLayout_push_growth_zone)
				.setOnClickListener(new GrowthZoneMenuClickListener(this, fragmentManager));
		pushMenuView.findViewById(R.id.linearLayout_push_tariff_cloud)
				.setOnClickListener(new TariffCloudMenuClickListener(this, fragmentManager));

		// Bottom tabs. The push tab opens the push menu instead of a screen.
		footer = (LinearLayout) findViewById(R.id.linearLayout_main_footer);
		RadioGroup tabs = (RadioGroup) findViewById(R.id.radioGroup_main_tabs);
		RadioButton homeButton = (RadioButton) findViewById(R.id.radioButton_main_home);
		RadioButton discoverButton = (RadioButton) findViewById(R.id.radioButton_main_discover);
		RadioButton pushButton = (RadioButton) findViewById(R.id.radioButton_main_push);
		RadioButton shopButton = (RadioButton) findViewById(R.id.radioButton_main_shop);
		RadioButton moreButton = (RadioButton) findViewById(R.id.radioButton_main_more);
		tabs.setOnCheckedChangeListener(new TabCheckListener(this, homeButton, discoverButton, pushButton,
				shopButton, moreButton, fragmentManager));
		pushButton.setOnClickListener(new PopupToggleListener(this, footer));

		// A restored activity gets its screens back from the fragment manager. Otherwise home
		// opens, and a "startIndex" extra (with "objId") names the screen home opens next.
		if (savedInstanceState == null) {
			int startIndex = getIntent().getIntExtra("startIndex", -1);
			int objId = getIntent().getIntExtra("objId", -1);
			mainHandler.post(new ShowHomeRunnable(this, startIndex, objId));
		}

		// The optimization count is checked now for the menu, and again as each sync starts.
		new OptimizeCheckThread(this, menuView).start();
		syncListener = new MainCallbackAdapter(this);
		((IxnoViaApplication) getApplication()).getCarrier().addListener(syncListener);

		// Started as well as bound, so the watching and the timed jobs outlive this activity.
		startService(new Intent(this, IxnoViaService.class));
		serviceConnection = new CallServiceConnection(this);
		bindService(new Intent(this, IxnoViaService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		((IxnoViaApplication) getApplication()).getCarrier().removeListener(syncListener);
		// Unbinding does not call onServiceDisconnected, so the service is told here that this
		// activity is gone.
		if (service != null) {
			service.setContext(null);
		}
		unbindService(serviceConnection);
		serviceBound = false;
		if (pushDialog.isShowing()) {
			pushDialog.dismiss();
		}
		if (shareDialog != null && shareDialog.isShowing()) {
			shareDialog.dismiss();
		}
		super.onDestroy();
	}

	/** The bound service, or null before it connects. */
	public IxnoViaService getService() {
		return service;
	}

	/** The stack of screens shown, shared by the fragments; its top is the screen in sight. */
	Stack getBackStack() {
		return backStack;
	}

	/**
	 * Back: closes the sliding menu or the push menu if open; else lets the screen go back inside
	 * itself (a web page's history); else returns to the previous screen. On the root screen the
	 * first press only warns, and a second press within two seconds leaves. The event may be
	 * null, as the screens' back buttons call this directly.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		if (slidingMenu.isMenuShowing()) {
			slidingMenu.showContent();
			return true;
		}
		if (pushDialog.isShowing()) {
			pushDialog.dismiss();
			return true;
		}
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (current instanceof BaseFragment && ((BaseFragment) current).isBackEnabled()) {
			return true;
		}
		if (goBack()) {
			return true;
		}
		if (backPressed) {
			finish();
		} else {
			backPressed = true;
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			mainHandler.postDelayed(new ResetFlagTask(this), 2000);
		}
		return true;
	}

	/**
	 * Shows the screen below the current one on the back stack. Returns false, doing nothing, when
	 * the current screen is the only one.
	 */
	boolean goBack() {
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (!(current instanceof BaseFragment) || backStack.size() < 2) {
			return false;
		}
		BaseFragment currentScreen = (BaseFragment) current;
		Fragment previous = currentScreen.popBackStack();
		if (previous == null) {
			return false;
		}
		currentScreen.switchFragment(previous, true);
		return true;
	}

	/**
	 * Opens the screen a push action names: index and objId as HomeFragment.showFragment takes
	 * them. May be called from any thread.
	 */
	public void postIndexAction(int startIndex, int objId) {
		mainHandler.post(new ShowHomeRunnable(this, startIndex, objId));
	}

	/** Writes the user's number and brand into the sliding menu, with the given visibility. */
	void setBrandsText(String brandsText, int visibility) {
		TextView brandsView = (TextView) menuView.findViewById(R.id.textView_menu_brands);
		brandsView.setText(brandsText);
		brandsView.setVisibility(visibility);
	}

	/** Hides the bottom tabs for screens that take the whole window, and shows them again. */
	void setFooterHidden(boolean hidden) {
		footer.setVisibility(hidden ? View.GONE : View.VISIBLE);
	}

	void toggleMenu() {
		slidingMenu.toggle();
	}

	/**
	 * Offers the share targets: WeChat friend, WeChat moments, Sina Weibo and SMS. Null title,
	 * url or content mean the app's own: its name, the server's address and the share text.
	 */
	public void showShareDialog(String title, String url, String content) {
		if (shareDialog != null && shareDialog.isShowing()) {
			shareDialog.dismiss();
		}
		if (title == null) {
			title = getString(R.string.app_name);
		}
		View view = View.inflate(this, R.layout.share_dialog, null);
		GridView targets = (GridView) view.findViewById(R.id.gridView_share_dialog);
		targets.setAdapter(new ArrayAdapter<String>(this, R.layout.share_dialog_item, R.id.textView_share_dialog_item,
				new String[] { "微信好友", "微信朋友圈", "新浪微博", "短信" }));
		targets.setOnItemClickListener(new ShareItemClickListener(this, title, content, url, null));
		shareDialog = new Dialog(this, R.style.tip_dialog);
		shareDialog.setContentView(view);
		shareDialog.setCanceledOnTouchOutside(true);
		shareDialog.show();
	}

	/**
	 * The text sent to one share target: the content and the link, which carries the target's
	 * channel tag as "from", so visits can be told apart by where they were shared.
	 */
	String getShareMessage(String channel, String content, String url, String imageUrl) {
		if (content == null) {
			content = getString(R.string.share_content);
		}
		if (url == null && userProfile != null) {
			url = userProfile.getBaseUrl();
		}
		StringBuilder message = new StringBuilder(content);
		if (url != null) {
			message.append(' ').append(url).append(url.indexOf('?') == -1 ? '?' : '&').append("from=").append(channel);
		}
		if (imageUrl != null) {
			message.append(' ').append(imageUrl);
		}
		return message.toString();
	}

	/**
	 * Sends the message to WeChat's own share screen: a friend, or the moments when timeline is
	 * set. An image file, when given, goes with it.
	 */
	void shareToWeixin(String title, String message, String imagePath, boolean timeline) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setComponent(new ComponentName("com.tencent.mm",
				timeline ? "com.tencent.mm.ui.tools.ShareToTimeLineUI" : "com.tencent.mm.ui.tools.ShareImgUI"));
		intent.putExtra(Intent.EXTRA_TITLE, title);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		intent.putExtra("Kdescription", message);
		if (imagePath != null) {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
		} else {
			intent.setType("text/plain");
		}
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "未安装微信", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends the message as text to the app of the given package, through a chooser with the
	 * given title; tells the user when that app (appName) is not installed.
	 */
	void shareByIntent(String packageName, String appName, String chooserTitle, String message) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.setPackage(packageName);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		if (intent.resolveActivity(getPackageManager()) == null) {
			Toast.makeText(this, "未安装" + appName, Toast.LENGTH_SHORT).show();
			return;
		}
		startActivity(Intent.createChooser(intent, chooserTitle));
	}
}
