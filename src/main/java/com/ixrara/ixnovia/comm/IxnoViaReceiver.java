package com.ixrara.ixnovia.comm;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.ixnovia.MainActivity;
import com.ixrara.util.DownloadUtils;

import org.json.JSONException;
import org.json.JSONObject;

class IxnoViaReceiver extends BroadcastReceiver {
    final IxnoViaService service;

    IxnoViaReceiver(IxnoViaService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.ixrara.ixnovia.SERVICE_ACTION")) {

            int type = intent.getIntExtra("type", -1);
            switch (type) {
                case 100:
                    new Thread(service.workerThread).start();
                    break;
                case 1:
                    String apkFile = intent.getStringExtra("apkFile");
                    service.updateManager.startDownload(apkFile);
                    break;
                case 3:// 设置前台服务
                    boolean show = intent.getBooleanExtra("show", false);
                    service.updateForegroundNotification(show);
                    break;
                case 4:// 设置显示状态面板
                    boolean showFloat = intent.getBooleanExtra("show", false);
                    service.setNetFloatEnabled(showFloat);
                    break;
                default:
                    break;
            }
        } else if (intent.getAction().equals("com.ixrara.ixnovia.SHARE_SMS_STATUS_ACTION")) {
            String address = intent.getStringExtra("address");
            String body = intent.getStringExtra("body");
            Log.d(service.tag, "share sms status");
            if (address != null && body != null) {
                ContentValues cv = new ContentValues();
                cv.put("address", address);
                cv.put("body", body);
                service.context.getContentResolver().insert(Uri.parse("content://sms/sent"), cv);
            }
        } else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            NetworkInfo ni = service.connectivityManager.getActiveNetworkInfo();
            if (ni == null) {
                return;
            }
            service.appendLog("CONNECTIVITY_CHANGE ni.getState()=" + ni.getState());
            if (ni.getState() == NetworkInfo.State.CONNECTED) {
                int netType = ni.getType();
                int subType = ni.getSubtype();
                service.appendLog("netType=" + netType + ",subType=" + subType);
                if (service.trafficMonitor != null) {
                    service.trafficMonitor.setSimState(netType, subType);
                }
            }
        } else if (intent.getAction().equals("com.ixrara.ixnovia.PUSH_ACTION")) {
            int type = intent.getIntExtra("type", 0);
            String userId, channelId;
            switch (type) {
                case 0:
                    userId = intent.getStringExtra("bdpush_userId");
                    channelId = intent.getStringExtra("bdpush_channelId");
                    if (service.imsi != null && userId != null && channelId != null) {
                        new PushBindThread(this, userId, channelId).start();
                    }
                    break;
                case 1:
                    String message = intent.getStringExtra("message");
                    if (!DownloadUtils.isEmpty(message)) {
                        try {
                            JSONObject obj = new JSONObject(message);
                            if (service.bizTask != null) {
                                service.bizTask.handlePushMessage(obj);
                            }
                            int msgId = obj.optInt("id");
                            if (msgId > 0) {
                                new PushAckThread(this, msgId).start();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 2:
                    if (service.bindContext != null && service.bindContext instanceof MainActivity) {
                        int startIndex = intent.getIntExtra("startIndex", -1);
                        int objId = intent.getIntExtra("objId", -1);
                        MainActivity mainContext = (MainActivity) service.bindContext;
                        mainContext.postIndexAction(startIndex, objId);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
