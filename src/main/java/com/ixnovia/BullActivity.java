/*
 * Shows a single notice dialog over an empty layout, built from title and content passed as intent
 * extras. The tipType extra decides whether a second button appears, its label, and which listener
 * opens the next screen. An optional share button can also be added. When the dialog is dismissed,
 * BullFinishOnDismissListener takes over. If the intent carries a positive pushId and a subscriber
 * id is available, a background BullRequestThread is started with the app's API client. onResume
 * and onPause report page start and end to the analytics agent.
 */
package com.ixnovia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.widget.ApiClient;
import com.umeng.analytics.MobclickAgent;

public class BullActivity extends Activity {

	public static String TAG = BullActivity.class.getSimpleName();

	/**
	 * The broadcast's "type" extra is always 2; the type parameter is sent as "startIndex" and id
	 * as "objId".
	 */
	final void sendPushAction(int type, int id) {
		Intent push = new Intent();
		push.setAction("com.ixrara.ixnovia.PUSH_ACTION");
		push.putExtra("type", 2);
		push.putExtra("startIndex", type);
		push.putExtra("objId", id);
		sendBroadcast(push);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.nobg);
		Bundle extras = getIntent().getExtras();

		// -1 marks a missing tipType or pushId, and the branches below rely on it.
		int type = extras.getInt("tipType", -1);
		int pushId = extras.getInt("pushId", -1);
		String title = extras.getString("title");
		String content = extras.getString("content");
		boolean shared = extras.getBoolean("isShare", false);
		String fatherName = extras.getString("className");
		String name = extras.getString("name");

		View tipsView = View.inflate(this, R.layout.bull_dialog, null);

		TextView mainTitle = (TextView) tipsView
				.findViewById(R.id.textView_bull_title);
		mainTitle.setText(title);

		TextView mainContent = (TextView) tipsView
				.findViewById(R.id.textView_bull_content);
		mainContent.setText(content);

		final Dialog dialog = new Dialog(BullActivity.this, R.style.tip_dialog);
		dialog.setContentView(tipsView);
		// The dialog can be closed only by its buttons or the back key.
		dialog.setCanceledOnTouchOutside(false);

		Button closeButton = (Button) tipsView
				.findViewById(R.id.button_bull_close);
		closeButton.setOnClickListener(new BullDialogDismissListener(this,
				dialog));

		Button openButton = (Button) tipsView
				.findViewById(R.id.button_bull_other);
		// Without tipType, the second button appears only when both subType and objId are present.
		// content2 then replaces the content when non-empty, and btnName overrides the default
		// label.
		if (type == -1) {
			int secType = extras.getInt("subType", -1);
			int secId = extras.getInt("objId", -1);
			if (secType != -1 && secId != -1) {
				String secLabel = extras.getString("content2");
				if (secLabel != null && secLabel.length() > 0) {
					mainContent.setText(secLabel);
				}
				openButton.setVisibility(View.VISIBLE);
				String buttonName = extras.getString("btnName");
				if (buttonName != null && buttonName.length() > 0) {
					openButton.setText(buttonName);
				} else {
					openButton.setText("立即参加");
				}
				openButton.setOnClickListener(new BullOpenMainByIndexListener(
						this, dialog, secType, secId));

			}
		} else if (type == 2 || type == 9) {
			openButton.setVisibility(View.VISIBLE);
			openButton.setText("加流量");
			openButton.setOnClickListener(new BullOpenMainTab1Listener(this,
					dialog));
		} else if (type == 5 || type == 8) {
			openButton.setVisibility(View.VISIBLE);
			openButton.setText("去看看");
			openButton.setOnClickListener(new BullOpenMainTab6Listener(this,
					dialog));
		} else if (type == 7) {
			openButton.setVisibility(View.VISIBLE);
			openButton.setText("去兑换");
			openButton.setOnClickListener(new BullOpenMainTab4Listener(this,
					dialog));
		} else if (type == 11) {
			// getInt without a default yields 0 for a missing key, so these values are never -1.
			int subType = extras.getInt("subType");
			int offerId = extras.getInt("objId");
			openButton.setVisibility(View.VISIBLE);
			openButton.setText("立即参加");
			openButton.setOnClickListener(new BullOpenMainByIndexObjListener(
					this, dialog, subType, offerId));
		} else if (type == 13) {
			int offerId = extras.getInt("objId");
			// Only this type also relabels the close button.
			closeButton.setText(" 我想下次再看 ");
			openButton.setVisibility(View.VISIBLE);
			openButton.setText(" 立即查看办理 ");
			openButton.setOnClickListener(new BullOpenMainTab10Listener(this,
					dialog, offerId));

		}

		// The share button gets the className and name extras for its listener.
		if (shared) {
			Button shareButton = (Button) tipsView
					.findViewById(R.id.button_bull_share);
			shareButton.setVisibility(View.VISIBLE);
			shareButton.setText("分享");
			shareButton.setOnClickListener(new BullOpenMainSearchListener(this,
					dialog, fatherName, name));
		}
		dialog.setOnDismissListener(new BullFinishOnDismissListener(this));
		dialog.show();

		if (pushId > 0) {
			ApiClient conf = ((IxnoViaApplication) this.getApplication())
					.getApiClient();
			TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String userId = tManager.getSubscriberId();

			// A null subscriber id skips the request even when pushId is positive.
			if (userId != null) {
				new BullRequestThread(this, conf, userId, pushId).start();
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Page end is recorded before the session pause, the reverse of the order used in
		// onResume.
		MobclickAgent.onPageEnd(this.getClass().getSimpleName());
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getSimpleName());
		MobclickAgent.onResume(this);
	}

}
