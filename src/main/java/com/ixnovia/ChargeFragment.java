/*
 * Shows the account charge screen, first with waiting rows and "--" placeholders and then with
 * values delivered through the data-service listener callbacks. Each callback wraps its data in a
 * small updater Runnable and posts it to handler, so the views change on the handler's thread
 * rather than inside the callback. onActivityCreated registers the listener, issues the balance,
 * accumulated-fee and base-info queries, shows the loading state and wires the click listeners;
 * onDetach unregisters. createChargeItem builds one name/value row for the charge lists.
 */
package com.ixnovia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.ixnovia.model.ResultHolder;
import com.ixrara.ixnovia.data.CarrierService;

import java.util.Date;
import java.util.List;

public class ChargeFragment extends BaseFragment {

	TariffBrandsFragment tariffBrandsFragment;
	MyTariffFragment myTariffFragment;
	MonthBillFragment monthBillFragment;
	
	NetFragment netFragment;
	CallFragment callFragment;
	SmsFragment smsFragment;
	
	CarrierService bizManager;
	
	/**
	 * Strips every "元" from the value and then appends exactly one, so both "12.5元" and "12.5"
	 * display as "12.5元" without a doubled unit.
	 */
	View createChargeItem(ResultHolder r) {
		View rowLayout = View.inflate(rootView.getContext(), R.layout.charge_item, null);
		TextView tvName = (TextView) rowLayout.findViewById(R.id.textView_charge_name);
		tvName.setText(r.getName());

		StringBuilder value = new StringBuilder();
		value.append(r.getValue().toString().replace("元", ""));
		value.append("元");
		TextView tvValue = (TextView) rowLayout
				.findViewById(R.id.textView_charge_value);
		tvValue.setText(value.toString());
		
		return rowLayout;
	}
	
	/**
	 * Each info list is emptied before its waiting row is added, so repeated calls never stack
	 * several placeholders.
	 */
	final void showLoading() {
		LinearLayout linearLayoutChargeInfo = (LinearLayout) rootView
				.findViewById(R.id.linearLayout_charge_info);
		LinearLayout linearLayoutBalanceInfo = (LinearLayout) rootView
				.findViewById(R.id.linearLayout_balance_info);
		linearLayoutChargeInfo.removeAllViews();
		linearLayoutChargeInfo.addView(View.inflate(
				rootView.getContext(), R.layout.watting_item, null));
		linearLayoutBalanceInfo.removeAllViews();
		linearLayoutBalanceInfo.addView(View.inflate(
				rootView.getContext(), R.layout.watting_item, null));
		TextView textViewMonthTotal = (TextView) rootView
				.findViewById(R.id.textView_charge_month_total);
		textViewMonthTotal.setText("--");
		TextView textViewLastBalance = (TextView) rootView
				.findViewById(R.id.textView_charge_month_balance);
		textViewLastBalance.setText("--");
		TextView textViewBalance = (TextView) rootView
				.findViewById(R.id.textView_charge_balance);
		textViewBalance.setText("--");
	}
	
	@Override
	public void onNetUsageUpdated(double cur, double remain, List items,
			Date loadTime) {
		// Only remain and items reach the updater; cur and loadTime are not passed on.
		BalanceUpdater updater = new BalanceUpdater(this, remain, items);
		handler.post(updater);
	}

	
	@Override
	public void onAccountUpdated(double total, List items,
			Date loadTime) {
		ChargeInfoUpdater2 updater = new ChargeInfoUpdater2(this, items,
				total);
		handler.post(updater);
	}

	
	@Override
	public void onBalanceUpdated(int msgType, String messageText) {
		// msgType 2 updates the charge info and 1 the balance info from the message text; any
		// other type is ignored.
		if (msgType == 2) {
			ChargeInfoUpdater updater = new ChargeInfoUpdater(this, messageText);
			handler.post(updater);
		} else if(msgType == 1) {
			BalanceInfoUpdater updater2 = new BalanceInfoUpdater(this, messageText);
			handler.post(updater2);
		}
	}

	@Override
	public void onBizUpdated(String numbers, String tariffCode,
			String tariffName, String tariffTotal, Date loadTime) {
		// Only the tariff name is forwarded; the numbers, code and total are not used here.
		TariffNameUpdater updater = new TariffNameUpdater(this, tariffName);
		handler.post(updater);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!initialized) {
			initialized = true;
		}
		bizManager = getDataService();
		if (bizManager != null) {
			// The listener is registered before the queries are issued, so this fragment is
			// already listening when they report.
			bizManager.addListener(this);
			// 5 minutes
			long fixDelay = 300000L;
			// The balance query passes 0 where the other two queries pass the two-day value; all
			// three share the five-minute second argument.
			bizManager.queryBalance(0, fixDelay);
			
			// 2 days
			long deadTimeLine = 172800000L;
			long deadDelay = 300000L;
			bizManager.queryAccumulatedFee(deadTimeLine, deadDelay);
			bizManager.queryBaseInfo(deadTimeLine, deadDelay);
		}
		
		// Runs whether or not a data service exists, so without a service the placeholders remain
		// on screen.
		showLoading();

		ImageView imageViewRefresh = (ImageView) rootView
				.findViewById(R.id.imageView_top_refresh);
		imageViewRefresh.setOnClickListener(new ChargeRefreshClickListener(
				this));
		TextView textViewMyTariff = (TextView) rootView
				.findViewById(R.id.textView_charge_tariff_name);
		textViewMyTariff.setOnClickListener(new TariffOpenClickListener(this));

		LinearLayout linearLayoutChargeTariff = (LinearLayout) rootView
				.findViewById(R.id.linearLayout_charge_tariff);
		linearLayoutChargeTariff
				.setOnClickListener(new ChargeTariffClickListener(this));
		ImageView imageViewSelf = (ImageView) rootView
				.findViewById(R.id.imageView_top_share);
		imageViewSelf.setOnClickListener(new ChargeSelfClickListener(
				this));
		
		TextView textViewNet = (TextView) rootView
				.findViewById(R.id.textView_charge_net);
		textViewNet.setOnClickListener(new ChargeNetClickListener(this));
		TextView textViewCall = (TextView) rootView
				.findViewById(R.id.textView_charge_call);
		textViewCall.setOnClickListener(new ChargeCallClickListener(this));	
		TextView textViewSms = (TextView) rootView
				.findViewById(R.id.textView_charge_sms);
		textViewSms.setOnClickListener(new ChargeSmsClickListener(this));			
		
		TextView textViewMonthBill = (TextView) rootView
				.findViewById(R.id.textView_charge_month_bill);
		textViewMonthBill.setOnClickListener(new ChargeMonthBillClickListener(this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.charge, container, false);
		return rootView;
	}

	@Override
	public void onDetach() {
		// Pairs with addListener in onActivityCreated; when the service is null, nothing was
		// registered.
		if (bizManager != null)
			bizManager.removeListener(this);
		super.onDetach();
	}
}
