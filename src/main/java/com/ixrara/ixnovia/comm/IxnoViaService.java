package com.ixrara.ixnovia.comm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ixnovia.BizViewActivity;
import com.ixnovia.BullActivity;
import com.ixnovia.ChargeActivity;
import com.ixnovia.MainActivity;
import com.ixnovia.R;
import com.ixrara.ixnovia.bill.CheckSmsAhImpl;
import com.ixrara.ixnovia.bill.CheckSmsCqImpl;
import com.ixrara.ixnovia.bill.CheckSmsGdImpl;
import com.ixrara.ixnovia.bill.CheckSmsGxImpl;
import com.ixrara.ixnovia.bill.CheckSmsHbImpl;
import com.ixrara.ixnovia.bill.CheckSmsHub;
import com.ixrara.ixnovia.bill.CheckSmsJxImpl;
import com.ixrara.ixnovia.bill.CheckSmsSdImpl;
import com.ixrara.ixnovia.bill.CheckSmsTjImpl;
import com.ixrara.ixnovia.bill.CheckSmsXjImpl;
import com.ixrara.ixnovia.bill.CheckSmsZjImpl;
import com.ixrara.ixnovia.bill.FujianSmsChecker;
import com.ixrara.ixnovia.bill.GsSmsChecker;
import com.ixrara.ixnovia.bill.GzTrafficSmsChecker;
import com.ixrara.ixnovia.bill.HanSmsChecker;
import com.ixrara.ixnovia.bill.HnSmsChecker;
import com.ixrara.ixnovia.bill.HunanBusinessChecker;
import com.ixrara.ixnovia.bill.JilinSmsChecker;
import com.ixrara.ixnovia.bill.JsSmsChecker;
import com.ixrara.ixnovia.bill.LnSmsChecker;
import com.ixrara.ixnovia.bill.MobileSmsChecker;
import com.ixrara.ixnovia.bill.NxSmsChecker;
import com.ixrara.ixnovia.bill.QhSmsChecker;
import com.ixrara.ixnovia.bill.ShanghaiSmsChecker;
import com.ixrara.ixnovia.bill.ShxSmsChecker;
import com.ixrara.ixnovia.bill.SmsCheckManager;
import com.ixrara.ixnovia.bill.SmsCheckProvider;
import com.ixrara.ixnovia.bill.YunnanBizChecker;
import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.model.ContactInfo;
import com.ixrara.ixnovia.push.PushNotifier;
import com.ixrara.ixnovia.service.DataStore;
import com.ixrara.ixnovia.widget.ApiClient;
import com.ixrara.ixnovia.widget.CallLogObserver;
import com.ixrara.ixnovia.widget.FloatingWindow;
import com.ixrara.ixnovia.widget.PhoneCityLookup;
import com.ixrara.ixnovia.widget.SmsContentObserver;
import com.ixrara.ixnovia.widget.SystemInfo;
import com.ixrara.ixnovia.widget.TrafficMonitor;
import com.ixrara.ixnovia.widget.UpdateManager;
import com.ixrara.util.DownloadUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The background service of the app. It reads the SIM, keeps the checker of the user's province in
 * checkSms (one without a province while none is known), hands every incoming SMS to it, watches
 * calls, messages and data traffic, shows the warnings and the status notification, and runs the
 * timed jobs (TimerExecutor, every 20 minutes). Screens reach it through IxnoViaBinder.
 */
public class IxnoViaService extends Service {

	static final String PREFS_NAME = "com.ixrara.ixnovia.SETTING_PREFS_NAME";
	/** Id of the status notification of the foreground service. */
	static final int STATUS_NOTIFICATION_ID = 10000;
	static final String CHANNEL_ID = "ixnovia";
	/** One tick of the timed jobs. */
	private static final long TICK_MILLIS = 1200000L;

	final String tag = "IxnoViaService";
	Context context;
	SharedPreferences prefs;
	Handler handler;
	NotificationManager notificationManager;
	ConnectivityManager connectivityManager;

	String imsi;
	String iccid;
	String deviceId;
	/** The channel the app was published on, from the manifest (UMENG_CHANNEL). */
	String channelId;

	/** The checker of the SIM's province; never null once the service is created. */
	public volatile BaseSmsChecker checkSms;
	/** The province code checkSms was picked for. */
	private String checkerCode;

	DataStore dataStore;
	ApiClient apiClient;
	/** The uploads to the server and the server's timer settings and tips. */
	SyncManager bizSync;
	/** Bulletins and push messages; made by the first tick of workerThread. */
	PushNotifier bizTask;
	UpdateManager updateManager;
	TrafficMonitor trafficMonitor;
	UsageReminder netListener;
	/** The floating status window. */
	FloatingWindow floatWindow;
	private boolean floatCreated;
	TimerExecutor workerThread;
	ServiceCallback callback;

	/** Mobile bytes, outgoing call seconds and sent messages of this month. */
	long netUsage;
	long callDuration;
	int smsCount;
	/** Month (zero-based) whose figures are counted. */
	int currentMonth = -1;
	/** Month and bytes the carrier reported as used before the app counted. */
	int lastMonth = -1;
	long lastCallBonus;
	/** netUsage when the add-on pack suggestion was last checked. */
	long lastCheckTime;

	/** The bound activity, where dialogs are shown; null when none is bound. */
	Context bindContext;

	private SmsReceiver smsReceiver;
	private IxnoViaReceiver receiver;
	private CallLogObserver callObserver;
	private SmsContentObserver smsObserver;
	private final StringBuffer debugLog = new StringBuffer();

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		handler = new Handler();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		IxnoViaApplication app = (IxnoViaApplication) getApplication();
		dataStore = app.getRecordStore();
		apiClient = app.getApiClient();
		bizSync = app.getSyncManager();
		updateManager = new UpdateManager(apiClient, this, 10400);
		channelId = readChannel();

		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		readSim(manager);
		// once per version installed (UpdateReportThread keeps which was reported)
		updateManager.reportInstall(deviceId, imsi, channelId, iccid);
		callback = new ServiceCallback(this);
		reloadCheckSms(false);

		smsReceiver = new SmsReceiver(this);
		IntentFilter smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		smsFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
		register(smsReceiver, smsFilter);
		receiver = new IxnoViaReceiver(this);
		IntentFilter filter = new IntentFilter("com.ixrara.ixnovia.SERVICE_ACTION");
		filter.addAction("com.ixrara.ixnovia.SHARE_SMS_STATUS_ACTION");
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		filter.addAction("com.ixrara.ixnovia.PUSH_ACTION");
		register(receiver, filter);

		CallSmsListener listener = new CallSmsListener(this);
		try {
			callObserver = new CallLogObserver(handler);
			callObserver.loadMaxCallId(this);
			callObserver.setListener(listener);
			getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callObserver);
			smsObserver = new SmsContentObserver(handler);
			smsObserver.loadMaxSmsId(this);
			smsObserver.setListener(listener);
			getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, smsObserver);
		} catch (RuntimeException e) {
			// no access to the call log or the message store: calls and messages are not counted
			appendLog("observers not registered: " + e);
		}

		netListener = new UsageReminder(this);
		floatWindow = new FloatingWindow(this);
		if (prefs.getBoolean("setting_net_float", false)) {
			setNetFloatEnabled(true);
		}
		refreshStats();

		workerThread = new TimerExecutor(this);
		scheduleTimer();
		new SimLoaderThread(this, manager).start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new IxnoViaBinder(this);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(smsReceiver);
		unregisterReceiver(receiver);
		if (callObserver != null) {
			getContentResolver().unregisterContentObserver(callObserver);
		}
		if (smsObserver != null) {
			getContentResolver().unregisterContentObserver(smsObserver);
		}
		if (trafficMonitor != null) {
			trafficMonitor.stopMonitoring();
		}
		floatWindow.setShown(false);
		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(timerIntent());
		checkSms.timer.cancel();
		stopForeground(true);
		super.onDestroy();
	}

	private void register(BroadcastReceiver r, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(r, filter, r == receiver ? Context.RECEIVER_NOT_EXPORTED : Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(r, filter);
		}
	}

	private void readSim(TelephonyManager manager) {
		try {
			imsi = manager.getSubscriberId();
			iccid = manager.getSimSerialNumber();
			deviceId = manager.getDeviceId();
		} catch (SecurityException e) {
			appendLog("no access to the SIM: " + e);
		}
	}

	private String readChannel() {
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				return info.metaData.getString("UMENG_CHANNEL");
			}
		} catch (PackageManager.NameNotFoundException e) {
			appendLog("no channel: " + e);
		}
		return null;
	}

	private PendingIntent timerIntent() {
		Intent intent = new Intent("com.ixrara.ixnovia.SERVICE_ACTION");
		intent.setPackage(getPackageName());
		intent.putExtra("type", 100);
		return PendingIntent.getBroadcast(this, 100, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Every tick (20 minutes) the receiver runs workerThread; the first tick comes after a minute.
	 */
	private void scheduleTimer() {
		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarm.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 60000L, TICK_MILLIS,
				timerIntent());
	}

	// ---- the checker ----

	/**
	 * Picks the checker of the SIM's province as the user chose it (setting_province_code_ + imsi);
	 * while none is known, or none is written for it, the checker has no province. The listeners
	 * move on to a new checker. startCheck: the new checker of a province runs its queries at once.
	 */
	public synchronized void reloadCheckSms(boolean startCheck) {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		readSim(manager);
		String code = prefs.getString("setting_province_code_" + imsi, null);
		BaseSmsChecker old = checkSms;
		if (old != null && same(code, checkerCode) && same(imsi, old.imsi)) {
			// same province: only the city may have changed
			old.cityId = Integer.valueOf(prefs.getInt("setting_city_id_" + imsi, 0));
			return;
		}
		BaseSmsChecker checker = createChecker(code);
		checkerCode = code;
		if (old != null) {
			checker.resultListeners.addAll(old.resultListeners);
			checker.syncListeners.addAll(old.syncListeners);
			old.timer.cancel();
		}
		if (!checker.resultListeners.contains(callback)) {
			checker.resultListeners.add(callback);
		}
		checkSms = checker;
		appendLog("checker of " + code + ": " + checker);
		if (startCheck && checker.getProvinceCode() != null) {
			checker.queryBaseInfo(86400000L, 600000L);
			checker.queryBalance(3600000L, 600000L);
			checker.queryFreeUsage(3600000L, 600000L);
		}
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * The checker of a province code, as the province checker's getProvinceCode names it; for an
	 * unknown code, and while none is chosen, the checker has no province.
	 */
	BaseSmsChecker createChecker(String code) {
		if ("ah".equals(code)) return new CheckSmsAhImpl(this);
		if ("sd".equals(code)) return new CheckSmsSdImpl(this);
		if ("cq".equals(code)) return new CheckSmsCqImpl(this);
		if ("hb".equals(code)) return new CheckSmsHbImpl(this);
		if ("jx".equals(code)) return new CheckSmsJxImpl(this);
		if ("gx".equals(code)) return new CheckSmsGxImpl(this);
		if ("gd".equals(code)) return new CheckSmsGdImpl(this);
		if ("hub".equals(code)) return new CheckSmsHub(this);
		if ("gz".equals(code)) return new GzTrafficSmsChecker(this);
		if ("fj".equals(code)) return new FujianSmsChecker(this);
		if ("gs".equals(code)) return new GsSmsChecker(this);
		if ("xj".equals(code)) return new CheckSmsXjImpl(this);
		if ("tj".equals(code)) return new CheckSmsTjImpl(this);
		if ("zj".equals(code)) return new CheckSmsZjImpl(this);
		if ("hun".equals(code)) return new HunanBusinessChecker(this);
		if ("ln".equals(code)) return new LnSmsChecker(this);
		if ("js".equals(code)) return new JsSmsChecker(this);
		if ("jl".equals(code)) return new JilinSmsChecker(this);
		if ("sx".equals(code)) return new MobileSmsChecker(this);
		if ("han".equals(code)) return new HanSmsChecker(this);
		if ("hn".equals(code)) return new HnSmsChecker(this);
		if ("nx".equals(code)) return new NxSmsChecker(this);
		if ("qh".equals(code)) return new QhSmsChecker(this);
		if ("sh".equals(code)) return new ShanghaiSmsChecker(this);
		if ("sc".equals(code)) return new SmsCheckManager(this);
		if ("hlj".equals(code)) return new SmsCheckProvider(this);
		if ("shx".equals(code)) return new ShxSmsChecker(this);
		if ("yn".equals(code)) return new YunnanBizChecker(this);
		return new BaseSmsChecker(this);
	}

	// ---- counts, notifications and the floating window ----

	/**
	 * Recounts this month's calls and messages and shows them.
	 */
	void refreshStats() {
		Calendar cal = Calendar.getInstance();
		currentMonth = cal.get(Calendar.MONTH);
		callDuration = checkSms.sumUsage(CallLog.Calls.OUTGOING_TYPE, -1, 0, true);
		smsCount = checkSms.countUsage(4, cal.get(Calendar.YEAR), currentMonth, 0, true);
		if (prefs.getBoolean("setting_notification", true)) {
			updateForegroundNotification(true);
		}
		floatWindow.updateStats(netUsage, callDuration, smsCount);
	}

	private Notification.Builder builder() {
		if (Build.VERSION.SDK_INT >= 26) {
			return new Notification.Builder(this, CHANNEL_ID);
		}
		return new Notification.Builder(this);
	}

	private PendingIntent activityIntent(Intent intent) {
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Shows this month's figures in the notification of the foreground service, or takes it away.
	 * A tap shows the summary of the figures that ServiceCallback keeps (ChargeActivity).
	 */
	public void updateForegroundNotification(boolean show) {
		if (!show) {
			stopForeground(true);
			return;
		}
		StringBuilder text = new StringBuilder();
		text.append("流量").append(DownloadUtils.formatFileSize(netUsage));
		text.append(",通话").append((callDuration + 59) / 60).append("分钟");
		text.append(",短信").append(smsCount).append("条");
		Notification notification = builder().setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name)).setContentText(text.toString())
				.setContentIntent(activityIntent(new Intent(this, ChargeActivity.class))).setOngoing(true).build();
		startForeground(STATUS_NOTIFICATION_ID, notification);
	}

	/**
	 * A warning that opens BullActivity with the tip; the time it was shown is kept under timeKey.
	 */
	public void showNotification(int tipType, String title, String content, int notifyId,
			String timeKey, long time) {
		showNotification(-1, tipType, title, content, notifyId, timeKey, time);
	}

	/**
	 * As above, about the business (or other item) objId.
	 */
	public void showNotification(int objId, int tipType, String title, String content, int notifyId,
			String timeKey, long time) {
		Intent intent = new Intent(this, BullActivity.class);
		intent.putExtra("tipType", tipType);
		intent.putExtra("title", title);
		intent.putExtra("content", content);
		intent.putExtra("objId", objId);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pending = PendingIntent.getActivity(this, notifyId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = builder().setSmallIcon(R.drawable.ic_launcher)
				.setTicker(title).setContentTitle(title).setContentText(content)
				.setContentIntent(pending).setAutoCancel(true).build();
		notificationManager.notify(notifyId, notification);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(timeKey, time);
		editor.commit();
	}

	/**
	 * The notification that suggests the data add-on packs (ContactInfo) when the package runs low;
	 * a tap offers them to open (BizViewActivity).
	 */
	Notification getAttentionNotification(int notifyId, List tips) {
		Object first = tips.get(0);
		String tip = first instanceof ContactInfo ? ((ContactInfo) first).getImagePath() : String.valueOf(first);
		Notification notification = builder().setSmallIcon(R.drawable.ic_launcher)
				.setTicker("流量不足提醒").setContentTitle("流量不足提醒").setContentText(tip)
				.setContentIntent(activityIntent(new Intent(this, BizViewActivity.class).putExtra("bizInfos", new ArrayList(tips))))
				.setAutoCancel(true).build();
		return notification;
	}

	/** Shows or hides the floating status window. */
	public void setNetFloatEnabled(boolean show) {
		if (show) {
			if (floatCreated) {
				floatWindow.setShown(true);
			} else {
				floatWindow.createView(true);
				floatCreated = true;
			}
			floatWindow.updateStats(netUsage, callDuration, smsCount);
		} else {
			floatWindow.setShown(false);
		}
	}

	/** The day's data warning threshold in bytes. */
	public void setNetDayWarning(long bytes) {
		if (trafficMonitor != null) {
			trafficMonitor.setDayThreshold(bytes);
		}
	}

	/** The month's data warning threshold in bytes. */
	public void setNetMonthWarning(long bytes) {
		if (trafficMonitor != null) {
			trafficMonitor.setMonthThreshold(bytes);
		}
	}

	/**
	 * Shows a result on the bound activity; a result to share (showButtons) gets the confirm and
	 * share buttons.
	 */
	void showTip(String title, String content, boolean showButtons, String shareTitle, String shareContent) {
		if (bindContext == null) {
			return;
		}
		handler.post(new SubmitDialogRunnable(this, title, content, showButtons, shareTitle, shareContent));
	}

	// ---- the bound activity ----

	/** The activity now bound, or null when it unbinds. */
	public void setContext(Context activity) {
		bindContext = activity;
		updateManager.setContext(activity);
	}

	/** Drops the kept screen of this name from the bound MainActivity, so it is made anew. */
	public void removeFragment(String name) {
		if (bindContext instanceof MainActivity) {
			((MainActivity) bindContext).fragmentCache.remove(name);
		}
	}

	public String getImsi() {
		return imsi;
	}

	/** The device id (IMEI) of the phone. */
	public String getImei() {
		return deviceId;
	}

	public String getVersionName() {
		return SystemInfo.getAppVersion(this);
	}

	// ---- reports to the server ----

	/** The uploads and the server's settings and tips, which the timed jobs run; the menu's sync. */
	public SyncManager getSyncManager() {
		return bizSync;
	}

	/**
	 * Sends the user and device profile; frequency tells why: 0 the app was opened, 1 the daily
	 * report of the timed jobs, others after a setting changed.
	 */
	public void reportUserInfo(int frequency) {
		new ReportThread(this, frequency).start();
	}

	/**
	 * A user action that may complete a growth task of that name (a screen opened, a share sent,
	 * ...).
	 */
	public void reportEvent(String className) {
		Date now = new Date();
		String date = new SimpleDateFormat("yyyyMMdd").format(now);
		String week = new SimpleDateFormat("yyyyww").format(now);
		new GrowthTaskThread(this, className, date, week).start();
	}

	/** Completes the growth task className for the SIM imsi at the server; true when done. */
	boolean doGrowthTask(String className, String imsi) {
		String result = apiClient.submitGrowthTask(imsi, className);
		return result != null && result.indexOf("success") != -1;
	}

	/**
	 * Finds the city of the user's number while none is chosen.
	 */
	void updateCityIds() {
		if (prefs.getInt("setting_city_id_" + imsi, 0) != 0) {
			return;
		}
		String mobile = prefs.getString("setting_user_mobile_" + imsi, null);
		int cityId = PhoneCityLookup.getCityId(mobile, this);
		if (cityId > 0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("setting_city_id_" + imsi, cityId);
			editor.commit();
		}
	}

	// ---- debug ----

	void appendLog(String line) {
		Log.d(tag, line);
		synchronized (debugLog) {
			debugLog.append(new SimpleDateFormat("HH:mm:ss").format(new Date())).append(' ')
					.append(line).append('\n');
			if (debugLog.length() > 20000) {
				debugLog.delete(0, debugLog.length() - 20000);
			}
		}
	}

	/**
	 * The state of the service for the debug screen: the SIM, the checker, the counts, the timed
	 * jobs and the log.
	 */
	public String getDebugInfo() {
		StringBuilder buf = new StringBuilder();
		buf.append("imsi=").append(imsi).append(",iccid=").append(iccid).append(",deviceId=")
				.append(deviceId).append('\n');
		buf.append("province=").append(checkSms.getProvinceCode()).append(",checkSms=")
				.append(checkSms).append('\n');
		buf.append("netUsage=").append(netUsage).append(",callDuration=").append(callDuration)
				.append(",smsCount=").append(smsCount).append("\n\n");
		if (workerThread != null) {
			buf.append(workerThread.toString()).append("\n\n");
		}
		synchronized (debugLog) {
			buf.append(debugLog);
		}
		return buf.toString();
	}
}
