/*
 * Background thread that loads the tariff the user asked to change to and posts UI tasks to show
 * it. With no cached pendingTariff and a network, it shows waiting, takes the tariff name from
 * fragment.data, queries settings with the province code and phone number, then reveals the
 * content area. Without a network it posts the error task instead. It then parses pendingTariff
 * and posts the fill task with the "pri" object, or a no-info task.
 */
package com.ixnovia;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class TariffLoadThread2 extends Thread {
    final TariffViewFragment fragment;

    TariffLoadThread2(TariffViewFragment bgfragment) {
        fragment = bgfragment;
    }

    public void run() {
        //从服务器获取套餐信息
        if(fragment.pendingTariff==null)
        {
            if(fragment.isNetworkAvailable()){
                fragment.handler.post(new ShowTariffWaitingTask(this));
                String pendingTariffName = null;
                // With no fragment.data, no query runs and pendingTariff stays null, so the
                // no-info task follows below.
                if(fragment.data!=null){
                    pendingTariffName = ((String)fragment.data);
                    // Removes the prefix, e.g. "更换资费：X" becomes the tariff name "X".
                    pendingTariffName=pendingTariffName.replace("更换资费：", "");
                    // The reply is cached on the fragment, so a later run skips the network path
                    // and only parses.
                    fragment.pendingTariff = fragment.settings.queryTariffInfo(fragment.tariffListener.getProvinceCode(),fragment.tariffListener.getPhoneNumber(), pendingTariffName);
                }
                fragment.handler.post(new ShowTariffContentTask(this));
            }else{
                fragment.handler.post(new ShowTariffErrorTask(this));
            }
        }

        //解析资费信息并显示
        JSONObject pri = null;
        // The brace check turns away null or non-object replies, such as an array or plain error
        // text, before parsing.
        if(fragment.pendingTariff!=null && fragment.pendingTariff.startsWith("{") && fragment.pendingTariff.endsWith("}")){
            try {
                pri = new JSONObject(fragment.pendingTariff).optJSONObject("pri");
                if(pri!=null){
                    fragment.handler.post(new FillTariffInfoTask(this, pri));
                }else{
                    fragment.handler.post(new ShowNoTariffInfoTask(this));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // On a parse failure no UI task is posted, so the view keeps whatever it showed.
                Log.e(TariffViewFragment.TAG, "解析帮助json数据出错",e);
            }
        }else{
            fragment.handler.post(new ShowNoTariffInfoOnFailTask(this));
        }
    }
}
