package com.ixrara.ixnovia.data;

import android.util.SparseArray;

import com.ixrara.ixnovia.model.ContactInfo;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * ResultListener whose callbacks do nothing; subclasses override the results they want.
 */
public class NoOpResultListener implements ResultListener {

	@Override
	public void onAccountUpdated(double total, List items, Date syncTime) {}
	@Override
	public void onTariffUpdated(int year, int month, int count, List totals, SparseArray details, Date syncTime) {}
	@Override
	public void onCallDetailsUpdated(int year, int month, List items, Date syncTime) {}
	@Override
	public void onSmsRecordsLoaded(String address, String body, List items) {}
	@Override
	public void onOrderResult(ContactInfo business, String title, String message, boolean success) {}
	@Override
	public void onSmsSent(String title, String message, boolean success) {}
	@Override
	public void onCancelResult(ContactInfo business, String title, String message, boolean success) {}
	@Override
	public void onSmsConfirmed(String title, String message, boolean success) {}
	@Override
	public void onBalanceUpdated(int status, String info) {}
	@Override
	public void onBizUpdated(String carrier, String baseName, String tariffName, String tariffInfo, Date syncTime) {}
	@Override
	public void onCallUsageUpdated(int total, int free, List items, Date syncTime, List serviceDiff, List subscribeDiff) {}
	@Override
	public void onIntegralUpdated(Map values, Date syncTime) {}
	@Override
	public void onMessageCountUpdated(int score) {}
	@Override
	public void onNetUsageUpdated(double used, double remain, List items, Date syncTime) {}
}
