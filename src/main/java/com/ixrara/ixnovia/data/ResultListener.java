package com.ixrara.ixnovia.data;

import android.util.SparseArray;

import com.ixrara.ixnovia.model.ContactInfo;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Receives the results of the carrier queries and SMS requests that a checker runs. Checkers call
 * every registered listener from their own thread; screens post to their handler before they touch
 * views.
 */
public interface ResultListener {

	/** Total fee of the period with its fee items, as of syncTime. */
	void onAccountUpdated(double total, List items, Date syncTime);

	/** Bills of count months from (year, month): the total items and, by month index, each bill's items. */
	void onTariffUpdated(int year, int month, int count, List totals, SparseArray details, Date syncTime);

	/** Bill of one month (year, month) with its items. */
	void onCallDetailsUpdated(int year, int month, List items, Date syncTime);

	/** A carrier SMS that no rule consumed, with the items it may answer. */
	void onSmsRecordsLoaded(String address, String body, List items);

	/** Result or notice of opening (subscribing) a business. */
	void onOrderResult(ContactInfo business, String title, String message, boolean success);

	/** Result or notice of changing the tariff package. */
	void onSmsSent(String title, String message, boolean success);

	/** Result or notice of cancelling (unsubscribing) a business. */
	void onCancelResult(ContactInfo business, String title, String message, boolean success);

	/** Result or notice of exchanging points for a gift. */
	void onSmsConfirmed(String title, String message, boolean success);

	/** A query or request ended with the given status code and message (timeouts, errors). */
	void onBalanceUpdated(int status, String info);

	/** Base information: carrier, base (brand) name, tariff name and tariff text. */
	void onBizUpdated(String carrier, String baseName, String tariffName, String tariffInfo, Date syncTime);

	/** Business list: total and free counts, the items, and the two difference lists against the known list. */
	void onCallUsageUpdated(int total, int free, List items, Date syncTime, List serviceDiff, List subscribeDiff);

	/** Package usage: StatisticsItem values keyed by kind ("call", "sms", "net", ...). */
	void onIntegralUpdated(Map values, Date syncTime);

	/** Points (integral) score. */
	void onMessageCountUpdated(int score);

	/** Balance: used and remaining amount with their items. */
	void onNetUsageUpdated(double used, double remain, List items, Date syncTime);
}
