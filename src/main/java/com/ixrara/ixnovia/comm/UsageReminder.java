package com.ixrara.ixnovia.comm;

import android.app.Notification;
import android.content.SharedPreferences;
import android.provider.CallLog;
import android.util.Log;

import com.ixrara.ixnovia.widget.TrafficListener;
import com.ixrara.util.DownloadUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

class UsageReminder implements TrafficListener {
    final IxnoViaService service;

    UsageReminder(IxnoViaService service) {
        this.service = service;
    }

    @Override
    public void onTrafficDetail(int year, int month, int day, long mobileRx, long mobileTx, long totalRx, long totalTx) {

    }

    @Override
    public void onDayBytesUpdated(int year, int month, int day, long dayBytes) {
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        long now = System.currentTimeMillis();
        try {
            List<String> packAddPoss = service.checkSms.getFlowSuggestions();
            boolean packAdd = false;
            List<String> msgs = new ArrayList<String>();
            /*
             * 流量叠加包提醒
             */
            if (packAddPoss != null && packAddPoss.size() > 0) {
                packAdd = true;
                msgs.add("\u6e29\u99a8\u63d0\u793a:\u60a8\u5f53\u524d\u6d41\u91cf\u5df2\u4e0d\u8db3\uff0c\u53ef\u80fd\u65e0\u6cd5\u6ee1\u8db3\u672c\u6708\u6d41\u91cf\u7684\u4f7f\u7528\uff0c\u5efa\u8bae\u5f00\u901a\u6d41\u91cf\u53e0\u52a0\u5305,\u7ee7\u7eed\u7545\u4eab\u7f51\u7edc\uff01");
                long lastSendTime = service.prefs.getLong("setting_net_add_is_remind_point_time", 0);
                if ((now - lastSendTime) > 24 * 3600L * 1000) {
                    SharedPreferences.Editor edit = service.prefs.edit();
                    edit.putBoolean("setting_net_add_is_remind_point", true);
                    edit.putLong("setting_net_add_is_remind_point_time", now);
                    edit.commit();
                }
            }

            String nfm = service.prefs.getString("setting_net_free_map_" + service.imsi, null);
            if (nfm != null) {
                JSONObject json = new JSONObject(nfm);
                double total = json.optDouble("total");
                double use = json.optDouble("use");

                /*
                 * 流量尾月免费提醒
                 */
                if (!packAdd && day >= 27 && total > 0) {
                    if ((use / total) < 0.8) {
                        msgs.add("\u6d41\u91cf\u6708\u5e95\u8981\u6e05\u96f6\u54af\uff0c\u60a8\u7684\u6d41\u91cf\u5269\u4f59\u8fd8\u5f88\u591a\uff0c\u5feb\u53bb\u7528\u7528\u5427\uff01");

                        long lastTime = service.prefs.getLong("setting_net_clear_tiptime", 0);
                        if (hour == 16 && (now - lastTime) > 3600L * 1000 * 12) {
                            service.showNotification(5, "\u6d41\u91cf\u6708\u5e95\u8981\u6e05\u96f6\u4e86\uff01", "\u6d41\u91cf\u6708\u5e95\u8981\u6e05\u96f6\u54af\uff0c\u60a8\u7684\u6d41\u91cf\u5269\u4f59\u8fd8\u5f88\u591a\uff0c\u5feb\u53bb\u7528\u7528\u5427\uff01", 10102, "setting_net_clear_tiptime",
                                    now);
                        }
                        long lastSendTime = service.prefs.getLong("setting_net_report_is_remind_point_time", 0);
                        if ((now - lastSendTime) > 24 * 3600L * 1000) {
                            SharedPreferences.Editor edit = service.prefs.edit();
                            edit.putBoolean("setting_net_report_is_remind_point", true);
                            edit.putLong("setting_net_report_is_remind_point_time", now);
                            edit.commit();
                        }
                    }
                }

                /*
                 * 流量异常提醒
                 */
                double avg = total / maxDay; // 平均每天
                boolean bdayabnormal = total > 0 && (dayBytes) > (1024 * 1024 * avg * 2) ? true : false;
                // 平均使用是原来的两倍,是流量超出原来的100%
                if (bdayabnormal) {

                    // 提醒消息
                    boolean remindMsg = service.prefs.getBoolean("setting_net_day_abnormal_is_remind_msg", true);
                    // 一天提醒一次
                    long lastSendTime = service.prefs.getLong("setting_net_day_abnormal_remind_tiptime", 0);
                    if ((now - lastSendTime) > 24 * 3600L * 1000) {
                        remindMsg = true;
                        SharedPreferences.Editor edit = service.prefs.edit();
                        edit.putBoolean("setting_net_day_abnormal_is_remind_msg", true);
                        edit.commit();
                    }
                    if (remindMsg) {
                        msgs.add("\u60a8\u672c\u65e5\u6d41\u91cf\u4f7f\u7528\u91cf\u8d85\u51fa\u5f53\u6708\u63a8\u8350\u65e5\u5747\u91cf100%\uff0c\u5feb\u770b\u770b\u6d41\u91cf\u53bb\u54ea\u4e86\uff01");
                        SharedPreferences.Editor edit = service.prefs.edit();
                        edit.putLong("setting_net_day_abnormal_remind_tiptime", now);
                        edit.commit();
                    }
                    // 通知
                    long lastTime = service.prefs.getLong("setting_net_day_abnormal_tiptime", 0);
                    if (hour >= 16 && (now - lastTime) > 3600L * 1000 * 12) {
                        // 12小时提醒一次
                        service.showNotification(8, "\u60a8\u7684\u6d41\u91cf\u4f7f\u7528\u6709\u5f02\u5e38\uff01", "\u60a8\u672c\u65e5\u6d41\u91cf\u4f7f\u7528\u91cf\u8d85\u51fa\u5f53\u6708\u63a8\u8350\u65e5\u5747\u91cf100%\uff0c\u5feb\u770b\u770b\u6d41\u91cf\u53bb\u54ea\u4e86\uff01", 10103,
                                "setting_net_day_abnormal_tiptime",
                                now);
                    }

                    long lastReportTime = service.prefs.getLong("setting_net_report_is_remind_point_time", 0);
                    if ((now - lastReportTime) > 24 * 3600L * 1000) {
                        SharedPreferences.Editor edit = service.prefs.edit();
                        edit.putBoolean("setting_net_report_is_remind_point", true);
                        edit.putLong("setting_net_report_is_remind_point_time", now);
                        edit.commit();
                    }
                }
            }

           /*
            * 资费优化提醒
            */
            if (day >= 28) {
                List<String> tariffs = service.checkSms.getTariffOptimizations(2);
                if (tariffs != null && tariffs.size() > 0) {
                    // 提醒消息
                    String mm = "\u60a8\u6709" + tariffs.size() + "\u4e2a\u6d41\u91cf\u5957\u9910\u4f18\u5316\u9879\uff0c\u5feb\u6708\u5e95\u4e86\u53bb\u770b\u770b\u5427\uff01";
                    msgs.add(mm);
                    // 通知
                    long lastTime = service.prefs.getLong("setting_net_tariff_tiptime", 0);
                    if (hour == 9 && (now - lastTime) > 3600L * 1000 * 12) {
                        service.showNotification(9, "\u60a8\u6709" + tariffs.size() + "\u4e2a\u6d41\u91cf\u5957\u9910\u4f18\u5316\u9879\uff01", mm, 10104,
                                "setting_net_tariff_tiptime", now);
                    }
                }
            }

            String sendMsg = null;
            if (nfm != null) {
                sendMsg = "\u60a8\u7684\u6d41\u91cf\u5145\u8db3,\u8bf7\u653e\u5fc3\u4f7f\u7528\uff01";
            }
            if (msgs != null && msgs.size() > 0) {
                int index = new Random().nextInt(msgs.size());
                sendMsg = msgs.get(index);
            }

            service.checkSms.saveTip(1, sendMsg);

            /*
             *  余额不足提醒
             */
            String balance = service.prefs.getString("setting_balance_" + service.imsi, null);
            sendMsg = null;
            if (balance != null) {
                sendMsg = "\u60a8\u7684\u8bdd\u8d39\u5145\u8db3,\u8bf7\u653e\u5fc3\u4f7f\u7528!";
                double b = Double.parseDouble(balance);
                if (b < 10) {
                    int type = 6;
                    sendMsg = "\u6e29\u99a8\u63d0\u793a:\u60a8\u7684\u8bdd\u8d39\u4f59\u989d\u5df2\u4e0d\u8db310\u5143\uff0c\u8bf7\u6ce8\u610f\u53ca\u65f6\u7f34\u8d39, \u4ee5\u514d\u5f71\u54cd\u5230\u60a8\u7684\u6b63\u5e38\u901a\u4fe1\uff01";
                    /*
                     * 是否展示积分兑换
                     */
                    String integalResult = service.apiClient.queryIntegralGoods(service.checkSms.getUserNumber(), service.prefs.getInt("setting_integral_" + service.imsi, 0), 1);
                    if (integalResult != null) {
                        JSONObject integalJSONObject = new JSONObject(integalResult);
                        JSONArray jsonArray = integalJSONObject.optJSONArray("rows");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            sendMsg = "\u6e29\u99a8\u63d0\u793a:\u60a8\u7684\u8bdd\u8d39\u4f59\u989d\u5df2\u4e0d\u8db310\u5143\uff0c\u53ef\u4f7f\u7528\u79ef\u5206\u5151\u6362\u8bdd\u8d39\uff01\u8bf7\u6ce8\u610f\u53ca\u65f6\u7f34\u8d39, \u4ee5\u514d\u5f71\u54cd\u5230\u60a8\u7684\u6b63\u5e38\u901a\u4fe1\uff01";
                            type = 7;
                        }
                    }

                    // 通知
                    long lastTime = service.prefs.getLong("setting_charge_not_enough_tiptime", 0);
                    if (hour == 16 && (now - lastTime) > 3600L * 1000 * 12) {
                        service.showNotification(type, "\u60a8\u7684\u8bdd\u8d39\u5feb\u8981\u900f\u652f\u4e86\uff01", sendMsg, 14000, "setting_charge_not_enough_tiptime", now);
                    }
                }
            }
            service.checkSms.saveTip(2, sendMsg);

            /*
             *账单提醒
             */
            long lastTime = service.prefs.getLong("setting_charge_tiptime", 0);
            if (day == 25 && hour == 11 && (now - lastTime) > 3600L * 1000 * 12) {
                service.showNotification(10, "\u60a8\u6709\u65b0\u7684\u8bdd\u8d39\u8d26\u5355", "\u60a8\u6709\u65b0\u7684\u8bdd\u8d39\u8d26\u5355,\u5feb\u6765\u70b9\u51fb\u67e5\u770b\u5427!", 14001, "setting_charge_tiptime", now);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDayThresholdReached(int year, int month, int day, long dayBytes, long threshold) {
        if (service.prefs.getBoolean("setting_net_warning", false)) {
            long now = System.currentTimeMillis();
            long lastTime = service.prefs.getLong("setting_net_warning_day_tiptime", 0);
            if (lastTime == 0 || (now - lastTime) > 5 * 3600L * 1000) {
                StringBuilder msg = new StringBuilder();
                msg.append("\u4eca\u65e5\u6d41\u91cf\u5df2\u8fbe").append(DownloadUtils.formatFileSize(dayBytes)).append(",\u8fbe\u5230\u60a8\u8bbe\u5b9a\u7684\u63d0\u9192\u503c\uff1a").append(DownloadUtils.formatFileSize(threshold)).append(",\u8bf7\u60a8\u914c\u60c5\u4f7f\u7528!");
                service.showNotification(1, "\u4eca\u65e5\u6d41\u91cf\u8d85\u5566", msg.toString(), 10100, "setting_net_warning_day_tiptime",
                        now);
            }
        }

    }

    @Override
    public void onMonthThresholdReached(int year, int month, long monthBytes, long threshold) {
        if (service.prefs.getBoolean("setting_net_warning", false)) {
            long now = System.currentTimeMillis();
            long lastTime = service.prefs.getLong("setting_net_warning_month_tiptime", 0);
            if (lastTime == 0 || (now - lastTime) > 10 * 3600L * 1000) {
                StringBuilder msg = new StringBuilder();
                msg.append("\u672c\u6708\u6d41\u91cf\u5df2\u8fbe").append(DownloadUtils.formatFileSize(monthBytes)).append(",\u8fbe\u5230\u60a8\u8bbe\u5b9a\u7684\u63d0\u9192\u503c\uff1a").append(DownloadUtils.formatFileSize(threshold)).append(",\u8bf7\u60a8\u914c\u60c5\u4f7f\u7528\u6216\u52a0\u5f00\u6d41\u91cf\u53e0\u52a0\u5305!");
                service.showNotification(2, "\u672c\u6708\u6d41\u91cf\u8d85\u5566", msg.toString(), 10101, "setting_net_warning_month_tiptime",
                        now);
            }
        }

    }

    @Override
    public void onMonthBytesUpdated(int year, int month, long monthBytes) {
        if (service.lastMonth == month) {
            monthBytes += service.lastCallBonus;
        }

        /*
         * 每月通话/短信重置重新开始计时
         */
        if (service.currentMonth != month) {
            Log.d(service.tag, "lastMonth=" + service.currentMonth + ",change to " + month);
            service.currentMonth = month;
            service.callDuration = service.checkSms.sumUsage(CallLog.Calls.OUTGOING_TYPE, -1, 0, true);

            service.smsCount = service.checkSms.countUsage(4, year, month, 0, true);

            service.netUsage = 0;
            service.lastCheckTime = 0;
        }

        /*
         * 如果流量有更新,则重置小程序和通知栏的流量显示
         */
        if (monthBytes > service.netUsage) {
            service.netUsage = monthBytes;
            if (service.prefs.getBoolean("setting_notification", true)) {
                service.updateForegroundNotification(true);
            }
            service.floatWindow.updateStats(service.netUsage, service.callDuration, service.smsCount);

            if (monthBytes >= 5 * 1024 * 1024 && (service.netUsage - service.lastCheckTime) >= (2 * 1024 * 1024)) {
                List<String> tipsList = service.checkSms.getFlowSuggestions();
                if (tipsList != null && tipsList.size() > 0) {

                    service.lastCheckTime = service.netUsage;
                    Notification noti = service.getAttentionNotification(13000, tipsList);
                    service.notificationManager.notify(13000, noti);
                }
            }
        }

    }
}
