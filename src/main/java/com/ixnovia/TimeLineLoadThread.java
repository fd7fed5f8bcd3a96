package com.ixnovia;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TimeLineLoadThread extends Thread {
    final TimeLineFragment fragment;
    final String phone;

    TimeLineLoadThread(TimeLineFragment bgfragment, String phoneIn) {
        fragment = bgfragment;
        phone = phoneIn;
    }

    /**
     * fragment.timeLineJson holds the raw JSON reply; the server is queried only while it is null.
     */
    public void run() {
        //从服务器获取事件记录
        if(fragment.timeLineJson == null){
            fragment.handler.post(new ShowTimeLineWaitingTask(this));
            fragment.timeLineJson = fragment.settings.queryTimeLine(phone);
            fragment.handler.post(new HideTimeLineWaitingTask(this));
        }

        // Malformed JSON is logged and dropped so the server is queried again; the empty
        // placeholder is shown.
        if(fragment.timeLineJson!=null){
            try {
                // A missing "rows" gives null, which FillTimeLineTask shows as the placeholder.
                JSONArray pri = (new JSONObject(fragment.timeLineJson)).optJSONArray("rows");
                fragment.handler.post(new FillTimeLineTask(this,pri));
            } catch (JSONException e) {
                Log.d(fragment.TAG, "解析json数据出错", e);
                fragment.timeLineJson = null;
                fragment.handler.post(new ShowTimeLineEmptyTask(this));
            }
        }else{
            fragment.handler.post(new ShowTimeLineEmptyTask(this));
        }
    }
}
