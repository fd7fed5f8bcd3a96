/*
 * Fills the detail view from one bizDetail JSON object and builds the ContactInfo that the detail
 * button acts on. BizDetailLoadThread posts it through the fragment's handler. It writes
 * pendingName, requestCode, selectedBiz and, with exitEnabled, items, so later clicks read the
 * values set here. With exitEnabled the button leads to cancelling. Otherwise it is relabelled and
 * leads to ordering only when both the instruction and the access number are non-empty.
 */
package com.ixnovia;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixrara.ixnovia.model.ContactInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BizDetailBindRunnable implements Runnable {

    final BizDetailLoadThread loadThread;
    final JSONObject bizDetail;

    BizDetailBindRunnable(BizDetailLoadThread loadThread, JSONObject bizDetail) {
        this.loadThread = loadThread;
        this.bizDetail = bizDetail;
    }

    @Override
    public void run() {
        try {
            TextView contentTextView = (TextView) loadThread.fragment.rootView.findViewById(R.id.linearLayout_biz_view_content);
            TextView titleTextView = (TextView) loadThread.fragment.rootView.findViewById(R.id.linearLayout_biz_view_title);
            TextView infoTextView = (TextView) loadThread.fragment.rootView.findViewById(R.id.linearLayout_biz_view_info);
            String title = bizDetail.optString("name");
            String description = bizDetail.optString("info");
            String summary = bizDetail.optString("summary");
            titleTextView.setText(title);
            contentTextView.setText(description);
            infoTextView.setText(summary);

            TextView feeTextView = (TextView) loadThread.fragment.rootView.findViewById(R.id.linearLayout_biz_view_price);

            feeTextView.setVisibility(View.VISIBLE);
            // getDouble throws when packageFee is missing or not numeric. The catch then leaves
            // the texts set above but sets no selectedBiz and no button listener.
            double fee = bizDetail.getDouble("packageFee");
            // Zero gets a fixed text. Other fees go through Double.toString, so 5 shows as 5.0.
            if (fee == 0) {
                feeTextView.setText("业务资费:0元/月");
            } else {
                feeTextView.setText("业务资费:" + Double.toString(fee) + "元/月");
            }

            // Each appLibraries entry becomes a map of name, path and info. notifyChanged runs
            // once after all entries are added, and not at all for a missing or empty array.
            if (loadThread.fragment.exitEnabled) {
                JSONArray apps = bizDetail.optJSONArray("appLibraries");
                if (apps != null && apps.length() > 0) {
                    for (int i=0;i<apps.length(); i++) {
                        JSONObject app = apps.optJSONObject(i);
                        Map map = new HashMap();
                        map.put("name", app.optString("name"));
                        map.put("path", app.optString("path"));
                        map.put("info", app.optString("info"));
                        loadThread.fragment.items.add(map);
                    }
                    loadThread.fragment.notifyChanged();
                }
            }

            String buyInstruction = bizDetail.optString("instruction");
            String contactNumber = bizDetail.optString("accessNumber");
            String name = bizDetail.optString("name");

            loadThread.fragment.pendingName = name;
            // optInt gives 0 for a missing id. This one value serves as the ContactInfo level and
            // as the cancel listener's request code.
            loadThread.fragment.requestCode = bizDetail.optInt("id");
            String keyword = bizDetail.optString("matchWord");

            ContactInfo biz = new ContactInfo();
            biz.setLevel(loadThread.fragment.requestCode);
            biz.setTitle(name);
            biz.setUrl(buyInstruction); // 业务开通方式
            biz.setDescription(contactNumber); // 业务的接入码
            biz.setRegion(keyword);
            biz.setStatus(bizDetail.optInt("proType"));
            biz.setEmail(bizDetail.optString("confirmKeyword"));
            biz.setWebsite(bizDetail.optString("confirmNumber"));
            biz.setRemark(bizDetail.optString("exitWarning"));

            // These are the starting weight, priority and total. BizActivityOpenClickListener sets
            // priority and total to 1 on its selectedBiz before ordering.
            biz.setWeight(-1);
            biz.setPriority(1);
            biz.setTotal(0);
            loadThread.fragment.selectedBiz = biz;

            Button okButton = (Button) loadThread.fragment.rootView.findViewById(R.id.button_biz_exit_btn);
            if (loadThread.fragment.exitEnabled) {
                // 退订按钮
                okButton.setOnClickListener(new BizDetailOpenClickListener(this, name, biz, loadThread.fragment.requestCode));
            } else {
                okButton.setText("立即开通");
                // 没有订购，订购按钮
                if (buyInstruction != null && !"".equals(buyInstruction)
                        && contactNumber != null && !"".equals(contactNumber)) {
                    okButton.setOnClickListener(new BizDetailConfirmOpenClickListener(this, name, buyInstruction, contactNumber, biz));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
