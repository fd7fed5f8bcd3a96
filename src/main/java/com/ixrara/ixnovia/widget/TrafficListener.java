/*
 * Callbacks TrafficMonitor.recordTraffic fires after each sample, in order: day total, day
 * threshold, month total, month threshold, then that sample's mobile and total deltas.
 */
package com.ixrara.ixnovia.widget;

//流量改变报警接口
public interface TrafficListener
{
    void onDayBytesUpdated(int year, int month, int day, long mDayBytes);

    void onDayThresholdReached(int year, int month, int day, long mDayBytes, long dayThreshold);
    
    void onMonthBytesUpdated(int year,int month,long mMonthBytes);

    void onMonthThresholdReached(int year, int month, long mMonthBytes, long monthThreshold);
    
    void onTrafficDetail(int year, int month, int day, long mobileRx, long mobileTx, long totalRx, long totalTx);
}
