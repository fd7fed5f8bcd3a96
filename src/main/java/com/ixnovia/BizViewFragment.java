/*
 * Shows details for the service named by the base class's data value and optionally a list of
 * recommendations, loading both on background threads. While attached it registers itself as a
 * listener with the data service. Results come back through the listener callbacks, which post UI
 * updates to the handler. onActivityCreated must run first: it creates the lists that refreshBizs
 * and loadBizs clear. showCancelDialog builds the unsubscribe confirmation and passes the name and
 * offer id on to its confirm listener.
 */
package com.ixnovia;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.model.ContactInfo;
import com.ixrara.ixnovia.widget.ApiClient;

import java.util.ArrayList;
import java.util.List;

public class BizViewFragment extends OpenBizBaseFragment {

	final static String TAG = BizViewFragment.class.getSimpleName();
	ApiClient handler2;
	View bizView;
	boolean exitEnabled;
	ContactInfo selectedBiz;
	String subscriberId;
	String lastQuery;

	/**
	 * Filled elsewhere; this class only declares these fields.
	 */
	String pendingTitle;
	String pendingName;
	CarrierService bizManager;
	/**
	 * Created once in onActivityCreated and cleared before each recommendation load.
	 */
	List loadedBizs;
	BizViewFragment linkedFragment;
	List items;
	int startIndex;
	/**
	 * Must be set before onActivityCreated to stop the automatic recommendation load.
	 */
	boolean skipAutoLoad = false;

	/**
	 * The content text is shown verbatim. The purge flag works as in the order dialog: it decides
	 * button visibility, the cancel label and whether the dialog is cancelable.
	 */
	void showCancelDialog(String title, String content, boolean purge,
			String familyName, Integer offerId) {
		LayoutInflater factory = LayoutInflater.from(rootView.getContext());
		final View dialogView = factory.inflate(R.layout.sms_submit_dialog,
				null);

		final Dialog smsDialog = new Dialog(rootView.getContext(),
				R.style.tip_dialog);
		smsDialog.setContentView(dialogView);

		if (title != null && title.length() > 0) {
			TextView dialog_title = (TextView) dialogView
					.findViewById(R.id.textView_sms_submit_dialog_title);
			dialog_title.setText(title);
		}

		TextView dialog_content = (TextView) dialogView
				.findViewById(R.id.textView_sms_submit_dialog_content);
		dialog_content.setText(content);

		LinearLayout buttonLayout = (LinearLayout) dialogView
				.findViewById(R.id.linearLayout_sms_submit_dialog);
		if (!purge) {
			buttonLayout.setVisibility(View.GONE);
		}
		Button okButton = (Button) dialogView
				.findViewById(R.id.button_sms_submit_dialog_confirm);
		okButton.setText("退订");
		okButton.setOnClickListener(new DismissAndRetryListener(this,
				smsDialog, familyName, offerId));

		TextView cancelButton = (TextView) dialogView
				.findViewById(R.id.textView_sms_submit_dialog_cancel);
		if (!purge) {
			cancelButton.setText(resources.getString(R.string.close));
		}
		cancelButton.setOnClickListener(new DialogDismissListener(this,
				smsDialog));
		if (purge) {
			smsDialog.setCancelable(false);
		}
		smsDialog.show();

	}

	/**
	 * Clears the cached query and items before starting the loader thread, so results from an
	 * earlier load are not mixed in.
	 */
	protected void refreshBizs() {
		lastQuery = null;
		items.clear();
		new BizDetailLoadThread(this).start();
	}

	@Override
	public void onBalanceUpdated(int what, String msg) {
		// Only code 9 produces a toast; every other code is ignored here.
		if (what == 9) {
			Toast.makeText(rootView.getContext(), msg, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onOrderResult(ContactInfo sender, String info, String offerId,
			boolean success) {
		// Posted through the handler so the exit-button update runs on the handler's thread, not
		// on the caller's.
		handler.post(new ExitButtonBinder(this, success, sender));
	}

	public void loadBizs() {
		loadedBizs.clear();
		new RecommendBizLoadThread(this).start();
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public void notifyChanged() {
		handler.post(new RecommendAppListUpdater(this));
	}

	public void setSkipAutoLoad(boolean skipAutoLoad) {
		this.skipAutoLoad = skipAutoLoad;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The guard keeps the lists and config from the first creation when the view is rebuilt.
		if (!initialized) {
			initialized = true;
			loadedBizs = new ArrayList();
			this.handler2 = this.getConfig();
			this.items = new ArrayList();
		}

		bizManager = this.getDataService();
		if (bizManager != null) {
			bizManager.addListener(this);
		}
		// data holds the service name. The unsubscribe listener is attached only when the service
		// reports it enabled.
		if (data != null) {
			exitEnabled = bizManager.isBizEnabled((String) data);
			TextView name_text = (TextView) rootView
					.findViewById(R.id.linearLayout_biz_view_title);
			name_text.setText((String) data);
			Button uncheckButton = (Button) rootView
					.findViewById(R.id.button_biz_exit_btn);
			if (exitEnabled) {
				uncheckButton
						.setOnClickListener(new BizViewUnsubscribeClickListener(
								this));
			}
		} else if (position > 0) {
			this.exitEnabled = false;
		}

		TelephonyManager tManager = (TelephonyManager) rootView.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		this.subscriberId = tManager.getSubscriberId();

		ImageView menuView = (ImageView) rootView
				.findViewById(R.id.imageView_top_refresh);

		menuView.setOnClickListener(new BizViewActionClickListener(this));

		ImageView reportView = (ImageView) rootView
				.findViewById(R.id.imageView_top_share);

		reportView.setOnClickListener(new BizViewRetryClickListener(this));
		// Details always reload. Example: exitEnabled false and skipAutoLoad false also loads
		// recommendations, and either flag true skips that.
		refreshBizs();
		if (!exitEnabled && !skipAutoLoad) {
			loadBizs();
		}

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

	int requestCode = -21;

	@Override
	public void onDetach() {
		// Mirrors the registration in onActivityCreated, so a detached fragment gets no further
		// callbacks.
		if (bizManager != null) {
			bizManager.removeListener(this);
		}
		super.onDetach();
	}

}
