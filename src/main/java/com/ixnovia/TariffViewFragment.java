package com.ixnovia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.widget.ApiClient;

public class TariffViewFragment extends BaseFragment {
	final static String TAG = TariffViewFragment.class.getSimpleName();
	CarrierService tariffListener;
	ApiClient settings;
	
	String pendingTariff;
	protected void refreshTariff() {
		pendingTariff = null;
		new TariffLoadThread2(this).start();
	}
	
	@Override
	public void onBalanceUpdated(int errorCode, String errorMsg) {
		switch (errorCode) {
		case 9:
			Toast.makeText(rootView.getContext(), errorMsg, Toast.LENGTH_SHORT).show();
			break;
		default:
		}
	}

	public void submitOrder(String bizId, String bizName,
							Integer bizStatus, String subtractTip, String gotoUrl, boolean isWap) {
		TelephonyManager tm = (TelephonyManager) rootView.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String subscriberId = tm.getSubscriberId();
		SharedPreferences prefs = rootView.getContext().getSharedPreferences("com.ixrara.ixnovia.SETTING_PREFS_NAME", Context.MODE_PRIVATE);
		String keyword_1 = prefs.getString("setting_user_mobile_" + subscriberId, null);
		handler.post(new ShowChangeConfirmDialogTask(this, bizId,
				
				keyword_1,
				bizName, isWap, subtractTip, gotoUrl, bizStatus));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!initialized) {
			initialized = true;
			settings = getConfig();
		}
		tariffListener = getDataService();
		if (tariffListener != null) {
			tariffListener.addListener(this);
		}
		
		TextView txtBizName = (TextView) rootView.findViewById(R.id.biz_view_name);
		TextView txtSummary = (TextView) rootView.findViewById(R.id.linearLayout_biz_view_info);
		TextView txtDetailNm = (TextView) rootView.findViewById(R.id.textView_biz_view_detail_tip);
		TextView txtDetail = (TextView) rootView.findViewById(R.id.linearLayout_biz_view_content);
		Button btnAction = (Button) rootView.findViewById(R.id.button_biz_exit_btn);
		txtBizName.setText("资费详情");
		txtSummary.setText("暂无该资费介绍");
		txtDetailNm.setText("资费介绍");
		txtDetail.setText("暂无该资费的详细介绍");
		
		btnAction.setText("更换资费");
		
		// set main menu button event listeners
		((ImageView) rootView.findViewById(R.id.imageView_top_refresh)).setOnClickListener(new TariffRefreshClickListener(this));
		((ImageView) rootView.findViewById(R.id.imageView_top_share)).setOnClickListener(new TariffRetryClickListener2(this));
		
		refreshTariff();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.biz_view, container, false);
		return rootView;
	}

	@Override
	public void onDetach() {
		if (tariffListener != null) {
			tariffListener.removeListener(this);
		}
		super.onDetach();
	}
	
	

}
