/*
 * Measures mobile and total data usage by diffing the device-wide TrafficStats counters against
 * stored baselines, and saves each delta through the reporter. startMonitoring chooses the
 * baselines, loads today's and this month's totals, and starts a MonitorThread that calls
 * recordTraffic periodically; setSimState also calls it before switching state. recordTraffic
 * accumulates day and month mobile bytes and notifies the listener. It also splits out per-app
 * deltas for running processes that request INTERNET, using caches of app info, permissions and
 * last per-uid counters. recordTraffic and setSimState are synchronized, so samples from the
 * thread and from state changes do not interleave.
 */
package com.ixrara.ixnovia.widget;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.TrafficStats;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.ixrara.ixnovia.comm.CallLogDao;
import com.ixrara.ixnovia.model.UsageStatistics;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//流量监听管理类
public class TrafficMonitor
{
    
    /**
     * Baselines are the device counter readings at the last sample or at startMonitoring; each
     * delta is the current reading minus its baseline.
     */
    private long lastMobileRx;

    private long lastMobileTx;
    
    private long lastTotalRx;

    private long lastTotalTx;

    /**
     * Mobile bytes counted for the date in day and month; a sample on another day or month
     * restarts it.
     */
    private long dayBytes;

    /**
     * Day of month that dayBytes belongs to; package-visible because MonitorThread compares it
     * with the clock.
     */
    int day;

    /**
     * Mobile bytes for the month held in month, which uses Calendar.MONTH numbering, so January is
     * 0.
     */
    private long monthBytes;

    /**
     * Alert limits in bytes; 0 or less disables the check, because recordTraffic requires
     * threshold > 0.
     */
    private long dayThreshold;

    private long monthThreshold;

    private int month;

    private TrafficListener listener;

    private CallLogDao reporter;

    private final String logTag = this.getClass().getName();

    private Context context;

    private ActivityManager activityManager;

    private Thread monitorThread;

    /**
     * Loop condition of MonitorThread: startMonitoring sets it and stopMonitoring clears it;
     * setSimState samples only while it is true.
     */
    boolean running;

    private String imsi;

    /**
     * Maps a package name to whether it requests INTERNET; recordTraffic fills it lazily.
     */
    private Map permissionCache;

    /**
     * Maps a package name to a UsageStatistics holding that app's uid counters at the last sample,
     * which serve as the baseline for its next per-app delta.
     */
    private Map appStats;

    /**
     * Maps a uid to its ApplicationInfo, preloaded from installed packages and extended on misses;
     * with a shared uid, the package put last wins.
     */
    private SparseArray appInfoCache;
    
    // 为0时才计入移动流量
    private int simState = 1;
    
    /**
     * Sub-state saved with each sample; while simState stays the same, a sub-state change triggers
     * a sample only when simState is 0.
     */
    private int simSubState;
    
    /**
     * Hour of the last sample; MonitorThread takes a sample when the clock's hour differs.
     */
    int hour;

    public TrafficMonitor(Context ctx, CallLogDao reporter, String imsi)
    {
        super();
        // The thread is created unstarted so startMonitoring's isAlive check has a thread to test;
        // startMonitoring replaces it before starting.
        this.monitorThread = new MonitorThread(this);
        this.reporter = reporter;
        this.imsi = imsi;

        reporter.getTrafficStatsLast(imsi);
        this.context = ctx;
        this.activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        this.appStats = new HashMap();
        this.permissionCache = new HashMap();
        this.appInfoCache = new SparseArray();

        PackageManager pkmanager = context.getPackageManager();
        try
        {
            // Preloading the uid cache lets recordTraffic skip findAppInfo's full package scan for
            // known uids; an exception leaves the cache partly filled.
            List<PackageInfo> packages = pkmanager.getInstalledPackages(0);

            for (PackageInfo pkinfo : packages)
            {
                int uid = pkinfo.applicationInfo.uid;
                appInfoCache.put(uid, pkinfo.applicationInfo);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the stored day and month totals for today. When the reporter returns null, the byte
     * total keeps its old value and day or month is not updated, so the next recordTraffic
     * restarts that total unless the stored date field already matches.
     */
    private void reloadDayAndMonth()
    {

        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);
        // 计算当天流量
        UsageStatistics dayStat = reporter.getDailyTrafficSummary(imsi, year,
                month, day);
        if (dayStat != null)
        {
            this.dayBytes = dayStat.getReceivedBytes() + dayStat.getSentBytes();
            this.day = day;
        }
        // 计算当月流量
        UsageStatistics monthStat = reporter.getMonthlyTrafficSummary(imsi,
                year, month);
        if (monthStat != null)
        {
            this.monthBytes = monthStat.getReceivedBytes() + monthStat.getSentBytes();
            this.month = month;
        }
        Log.d(logTag, "reloadDayAndMonth" + ",mDayBytes=" + dayBytes + ",mMonthBytes=" + monthBytes);
    }

    /**
     * Scans every installed package and returns the ApplicationInfo of the last one with this uid,
     * or null when none matches or the query throws.
     */
    public ApplicationInfo findAppInfo(int uid)
    {
        ApplicationInfo appInfo = null;
        PackageManager pkMgr = context.getPackageManager();
        try
        {
            List<PackageInfo> packages = pkMgr.getInstalledPackages(0);
            for (PackageInfo pkinfo : packages)
            {

                if (pkinfo.applicationInfo.uid == uid)
                {

                    appInfo = pkinfo.applicationInfo;

                }
            }

        }
        catch (Exception ex)
        {

            ex.printStackTrace();

        }

        return appInfo;

    }

    public void startMonitoring()
    {
        long mrxBytes = TrafficStats.getMobileRxBytes();
        long mtxBytes = TrafficStats.getMobileTxBytes();
        long mtrxBytes = TrafficStats.getTotalRxBytes();
        long mttxBytes = TrafficStats.getTotalTxBytes();

        // 从数据库中读出上次的
        UsageStatistics us = this.reporter.getTrafficStatsLast(imsi);
        // 如果数据库为空，则使用底层接口读值
        if (us != null)
        {

            // Stored baselines are used only when at least one is nonzero and neither stored
            // mobile value exceeds the live counter; otherwise the live readings become the
            // baseline. Example: stored mobile rx 5000 and live 1200 give a baseline of 1200, so
            // bytes up to now are not counted.
            if ((us.getReceivedBytes() != 0 || us.getSentBytes() != 0
                    || us.getTotalReceivedBytes() != 0 || us.getTotalSentBytes() != 0)
                    && !(us.getReceivedBytes() > mrxBytes || us.getSentBytes() > mtxBytes))
            {
                // 数据库中读出的不为0，使用数据库中的
                lastMobileRx = us.getReceivedBytes();
                lastMobileTx = us.getSentBytes();
                lastTotalRx = us.getTotalReceivedBytes();
                lastTotalTx = us.getTotalSentBytes();
            }
            else
            {
                lastMobileRx = mrxBytes;
                lastMobileTx = mtxBytes;
                lastTotalRx = mtrxBytes;
                lastTotalTx = mttxBytes;
            }

        }
        else
        {
            lastMobileRx = mrxBytes;
            lastMobileTx = mtxBytes;
            lastTotalRx = mtrxBytes;
            lastTotalTx = mttxBytes;
        }
        Log.d(logTag, "read TrafficStats,imsi=" + imsi
                + ",mrxBytes=" + lastMobileRx + ",mtxBytes=" + lastMobileTx
                + ",mtrxBytes=" + lastTotalRx + ",mttxBytes=" + lastTotalTx);

        // Totals are loaded before the thread starts, so its first samples add to the stored day
        // and month figures.
        reloadDayAndMonth();

        // A finished Thread cannot be started again, so a new MonitorThread is created; running is
        // set first so the loop does not exit at once. While the old thread is alive, nothing new
        // is started.
        if (!this.monitorThread.isAlive())
        {
            this.running = true;
            this.monitorThread = new MonitorThread(this);
            this.monitorThread.start();
        }
    }
    
    // 状态变化前先按旧状态记录一次流量
    public synchronized void setSimState(int simState, int simSubState)
    {
        // Sampling under the old state first saves bytes used before the switch with the old
        // simState and simSubState, and counts or excludes them as mobile on that basis.
        if (this.simState != simState)
        {
            if (this.running)
            {
                Calendar now = Calendar.getInstance();
                int year = now.get(Calendar.YEAR);
                int month = now.get(Calendar.MONTH);
                int day = now.get(Calendar.DAY_OF_MONTH);
                int hour = now.get(Calendar.HOUR_OF_DAY);
                this.recordTraffic(year, month, day, hour);
            }
            this.simState = simState;
            this.simSubState = simSubState;
        }
        else if (this.simState == 0)
        {
            // With simState unchanged, only a sub-state change while simState is 0 takes a sample;
            // in other states the sub-state is not updated.
            if (this.simSubState != simSubState)
            {
                if (this.running)
                {
                    Calendar now = Calendar.getInstance();
                    int year = now.get(Calendar.YEAR);
                    int month = now.get(Calendar.MONTH);
                    int day = now.get(Calendar.DAY_OF_MONTH);
                    int hour = now.get(Calendar.HOUR_OF_DAY);
                    this.recordTraffic(year, month, day, hour);
                }
                this.simSubState = simSubState;
            }
        }
    }

    /**
     * Takes one sample: diffs the four counters against the baselines, saves the deltas, advances
     * the baselines and fires listener callbacks; when anything changed, it also records per-app
     * deltas. The caller's date and hour tag every saved record.
     */
    public synchronized void recordTraffic(int year, int month, int day, int hour)
    {
        long mrxBytes = TrafficStats.getMobileRxBytes();
        long mtxBytes = TrafficStats.getMobileTxBytes();
        long mtrxBytes = TrafficStats.getTotalRxBytes();
        long mttxBytes = TrafficStats.getTotalTxBytes();

        // No counter is above its baseline, so there is nothing new; returning early leaves the
        // baselines and hour untouched.
        if (mrxBytes <= this.lastMobileRx && mtxBytes <= this.lastMobileTx
                && mtrxBytes <= this.lastTotalRx && mttxBytes <= this.lastTotalTx)
        {
            return;
        }
        // 如果移动流量和总流量相等,则总流量基数取移动流量基数
        if (mrxBytes == mtrxBytes && mtxBytes == mttxBytes)
        {
            // When device totals equal the mobile counters, all traffic is mobile; aligning the
            // total baseline makes totalRx and totalTx equal the mobile deltas.
            this.lastTotalRx = this.lastMobileRx;
            this.lastTotalTx = this.lastMobileTx;
        }
        // 如果底层API返回值流量数计小于上次存储的计数,则重新赋值
        if (mtrxBytes < this.lastTotalRx || mttxBytes < this.lastTotalTx)
        {
            // Example: lastMobileRx 300, lastTotalRx 900 and live total rx 700 make the total
            // baseline 300, so totalRx becomes 400.
            this.lastTotalRx = this.lastMobileRx;
            this.lastTotalTx = this.lastMobileTx;
        }
        this.hour = hour;
        long mobileRx = mrxBytes - this.lastMobileRx;
        long mobileTx = mtxBytes - this.lastMobileTx;
        long totalRx = mtrxBytes - this.lastTotalRx;
        long totalTx = mttxBytes - this.lastTotalTx;
        // Deltas are clamped at zero, so a counter that went backwards never reduces any total.
        if (mobileRx < 0)
        {
            mobileRx = 0;
        }
        if (mobileTx < 0)
        {
            mobileTx = 0;
        }
        if (totalRx < 0)
        {
            totalRx = 0;
        }
        if (totalTx < 0)
        {
            totalTx = 0;
        }

        // Outside simState 0, traffic counts only as total; mobile deltas become zero, so day and
        // month totals and thresholds leave it out.
        if (simState != 0)
        {
            mobileRx = 0;
            mobileTx = 0;
        }
        // 流量跟踪当天流量
        if (this.day == day && this.month == month)
        {
            // Example: with day 5 stored and a sample on day 6, dayBytes restarts at this sample's
            // mobile bytes and day becomes 6.
            this.dayBytes = this.dayBytes + mobileRx + mobileTx;
        }
        else
        {
            // 每天清零并从零计
            this.dayBytes = mobileRx + mobileTx;
            this.day = day;
        }
        // 流量跟踪当月流量
        if (this.month == month)
        {
            this.monthBytes = this.monthBytes + mobileRx + mobileTx;
        }
        else
        {
            // 每月清零并从零计
            this.monthBytes = mobileRx + mobileTx;
            this.month = month;
        }
        // 保存本次流量增量
        this.reporter.saveTrafficStats(imsi, year, month, day, hour, simSubState,
                mobileRx, mobileTx, totalRx, totalTx);
        // 更新底层API读数
        this.lastMobileRx = mrxBytes;
        this.lastMobileTx = mtxBytes;
        this.lastTotalRx = mtrxBytes;
        this.lastTotalTx = mttxBytes;
        // Deltas are saved first, tagged with the caller's date and hour and the current
        // simSubState; the new baselines are then persisted so startMonitoring can resume from
        // them on its next call.
        this.reporter.updateTrafficStatsLast(imsi, lastMobileRx, lastMobileTx,
                lastTotalRx, lastTotalTx);
        // 激活事件
        if (this.listener != null)
        {
            this.listener.onDayBytesUpdated(year, month, day, this.dayBytes);
            // Threshold callbacks fire on every sample while the total is at or above the limit,
            // not only on the sample that crosses it.
            if (this.dayThreshold > 0 && this.dayBytes >= this.dayThreshold)
            {
                this.listener.onDayThresholdReached(year, month, day,
                        this.dayBytes, this.dayThreshold);
            }
            this.listener.onMonthBytesUpdated(year, month, this.monthBytes);
            if (this.monthThreshold > 0 && this.monthBytes >= this.monthThreshold)
            {
                this.listener.onMonthThresholdReached(year, month,
                        this.monthBytes, this.monthThreshold);
            }
            this.listener.onTrafficDetail(year, month, day, mobileRx, mobileTx, totalRx, totalTx);
        }
        // 如果任何一个的数据发生变更,则做应用跟踪
        if (mobileRx > 0 || mobileTx > 0 || totalRx > 0 || totalTx > 0)
        {
            // Per-app tracking runs only when some delta is positive, and it covers only processes
            // running at sample time.
            List<RunningAppProcessInfo> processes = activityManager
                    .getRunningAppProcesses();

            PackageManager pkMgr = this.context.getPackageManager();
            // Uids already handled in this pass; processes sharing a uid are handled once per
            // sample.
            SparseIntArray uids = new SparseIntArray();
            for (RunningAppProcessInfo process : processes)
            {
                int uid = uids.get(process.uid, -1);
                if (uid == -1)
                {
                    uids.put(process.uid, process.uid);
                    // 从缓存中查询
                    ApplicationInfo pkinfo = (ApplicationInfo) this.appInfoCache
                            .get(process.uid);
                    if (pkinfo == null)
                    {
                        // 如果无包信息则获取对应信息,并加入到缓存
                        pkinfo = this.findAppInfo(process.uid);
                        if (pkinfo != null)
                        {
                            this.appInfoCache.put(process.uid, pkinfo);
                        }
                    }

                    if (pkinfo != null)
                    {
                        // 再次从权限缓存中检查是否允许INTERNET
                        Boolean hasInternet = (Boolean) this.permissionCache
                                .get(pkinfo.packageName);
                        // On a package's first sighting its requested permissions are read; if
                        // INTERNET is listed, the uid's current counters become its baseline, so
                        // no app delta is saved for this sample.
                        if (hasInternet == null)
                        {
                            try
                            {
                                PackageInfo info = pkMgr.getPackageInfo(
                                        pkinfo.packageName,
                                        PackageManager.GET_PERMISSIONS);
                                String[] premiss = info.requestedPermissions;
                                if (premiss != null)
                                {
                                    // 查看是否允许联网
                                    for (String constInfo : premiss)
                                    {
                                        if (constInfo
                                                .equals(android.Manifest.permission.INTERNET))
                                        {
                                            // 添加信息到cache
                                            this.permissionCache.put(
                                                    pkinfo.packageName, true);
                                            // 允许联网
                                            if (((UsageStatistics) this.appStats
                                                    .get(pkinfo.packageName)) == null)
                                            {
                                                UsageStatistics usageStat = new UsageStatistics();
                                                usageStat
                                                        .setTotalSentBytes(TrafficStats
                                                                .getUidTxBytes(process.uid));
                                                usageStat
                                                        .setTotalReceivedBytes(TrafficStats
                                                                .getUidRxBytes(process.uid));

                                                this.appStats.put(
                                                        pkinfo.packageName,
                                                        usageStat);
                                            }
                                            break;
                                        }

                                    }
                                    // Without an INTERNET match, false is cached and the package
                                    // is skipped from then on; a package with no requested
                                    // permissions, or one that throws NameNotFoundException,
                                    // caches nothing and is checked again next sample.
                                    if (this.permissionCache
                                            .get(pkinfo.packageName) == null)
                                    {
                                        // 缓存集中没有该值说明不允许联网
                                        this.permissionCache.put(
                                                pkinfo.packageName, false);
                                    }
                                }
                            }
                            catch (NameNotFoundException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            if (hasInternet)
                            {
                                // 记录应用的数据
                                UsageStatistics usageStatistics = (UsageStatistics) this.appStats
                                        .get(pkinfo.packageName);
                                if (usageStatistics == null)
                                {
                                    usageStatistics = new UsageStatistics();
                                    usageStatistics.setTotalSentBytes(TrafficStats
                                            .getUidTxBytes(process.uid));
                                    usageStatistics.setTotalReceivedBytes(TrafficStats
                                            .getUidRxBytes(process.uid));
                                    this.appStats.put(pkinfo.packageName,
                                            usageStatistics);
                                }
                                else
                                {
                                    long uidTxBytes = TrafficStats.getUidTxBytes(process.uid);
                                    long uidRxBytes = TrafficStats.getUidRxBytes(process.uid);
                                    // The app delta is the uid's current counter minus the stored
                                    // one, clamped at zero; for example, stored tx 10000 and
                                    // current 12500 give txTraffic 2500.
                                    long txTraffic = uidTxBytes - usageStatistics.getTotalSentBytes();
                                    long rxTraffic = uidRxBytes - usageStatistics.getTotalReceivedBytes();
                                    // 负值取0
                                    if (txTraffic < 0)
                                    {
                                        txTraffic = 0;
                                    }
                                    if (rxTraffic < 0)
                                    {
                                        rxTraffic = 0;
                                    }

                                    long appMobileTx = 0;
                                    long appMobileRx = 0;
                                    // The whole app delta counts as mobile only in simState 0,
                                    // matching the device-level rule.
                                    if (simState == 0)
                                    {
                                        appMobileRx = rxTraffic;
                                        appMobileTx = txTraffic;
                                    }
                                    
                                    // 保存应用的流量增量
                                    if (txTraffic > 0 || rxTraffic > 0)
                                    {
                                        // A record is saved only when the app moved some bytes,
                                        // but the stored counters advance in every case.
                                        reporter.saveTrafficStatsApp(imsi,
                                                pkinfo.packageName, year,
                                                month, day, appMobileRx, appMobileTx, rxTraffic,
                                                txTraffic);
                                    }
                                    usageStatistics.setTotalSentBytes(uidTxBytes);
                                    usageStatistics.setTotalReceivedBytes(uidRxBytes);

                                }
                            }
                        }
                    }
                }
            }

        }

    }

    /**
     * Only clears the flag; the thread exits after its current sleep, and a later startMonitoring
     * can start a new one.
     */
    public void stopMonitoring()
    {
        this.running = false;
    }

    public void setDayThreshold(long dayThreshold)
    {
        this.dayThreshold = dayThreshold;
    }

    public void setMonthThreshold(long monthThreshold)
    {
        this.monthThreshold = monthThreshold;
    }

    public void setListener(TrafficListener listener)
    {
        this.listener = listener;
    }


}
