/*
 * Runs on the UI thread to fill the tariff detail view from the "pri" JSON object that
 * TariffLoadThread2 parsed. It sets the title, summary and body text, then a monthly price line.
 * It also wires the exit button to an ExchangeTariffClickListener that carries this tariff's name,
 * id, sender and instruction.
 */
package com.ixnovia;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

class FillTariffInfoTask implements Runnable {
    final TariffLoadThread2 loader;
    /**
     * optString gives "" and optInt gives 0 for missing keys, so "monthly" is the only read here
     * that can throw.
     */
    final JSONObject tariff;

    FillTariffInfoTask(TariffLoadThread2 bgthread, JSONObject json) {
        loader = bgthread;
        tariff = json;
    }

    public void run() {
        try {
            TextView ltitle = ((TextView)loader.fragment.rootView.findViewById(R.id.linearLayout_biz_view_title));
            TextView linfo = ((TextView)loader.fragment.rootView.findViewById(R.id.linearLayout_biz_view_info));
            TextView lcontent = ((TextView)loader.fragment.rootView.findViewById(R.id.linearLayout_biz_view_content));
            TextView lprice = ((TextView)loader.fragment.rootView.findViewById(R.id.linearLayout_biz_view_price));
            // The price row is shown first; a missing "monthly" throws at getDouble, leaving the
            // title, summary and exit button set and the price text empty.
            lprice.setVisibility(View.VISIBLE);
            String title = tariff.optString("name");
            String info = tariff.optString("info");
            int id = tariff.optInt("id");
            String exit = tariff.optString("instruction");
            String num = tariff.optString("sender");
            ltitle.setText(title);
            linfo.setText( tariff.optString("summary"));
            lcontent.setText(info);
            Button exitBtn = (Button)loader.fragment.rootView.findViewById(R.id.button_biz_exit_btn);
            exitBtn.setOnClickListener(new ExchangeTariffClickListener(this,title,id,num,exit));
            // The view may still hold an earlier tariff's price, and clearing it here is what
            // leaves it blank when getDouble fails.
            lprice.setText("");
            double monthly = tariff.getDouble("monthly");
            // Zero gets fixed text instead of Double.toString's "0.0"; other values keep the
            // decimal form, e.g. 58 shows as "58.0元/月".
            if(monthly==0)
                lprice.setText("月租:"+"0元/月");
            else
                lprice.setText("月租:"+Double.toString(monthly)+"元/月");
        } catch (JSONException e) {
            // The error is only printed; fields set before the failure stay as they are.
            e.printStackTrace();
        }
    }
}
