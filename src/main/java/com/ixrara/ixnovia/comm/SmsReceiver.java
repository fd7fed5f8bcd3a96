package com.ixrara.ixnovia.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.io.PrintWriter;
import java.io.StringWriter;

class SmsReceiver extends BroadcastReceiver {
    final IxnoViaService service;

    SmsReceiver(IxnoViaService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            try {
                SmsMessage[] msg = null;
                StringBuilder body = new StringBuilder();
                Bundle bundle = intent.getExtras();
                String address = "";
                if (bundle != null) {
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    msg = new SmsMessage[pdus.length];
                    for (int i = 0; i < pdus.length; i++) {
                        msg[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    }
                    for (SmsMessage curSms : msg) {
                        body.append(curSms.getDisplayMessageBody());
                        address = curSms.getDisplayOriginatingAddress();
                    }

                    if (address.contains("+86")) {
                        address = address.substring(3);
                    }
                    boolean handled = service.checkSms.handleSms(address, body.toString(), 2);
                    if (handled) {
                        abortBroadcast();
                    }
                }
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                String str = "";
                try {
                    e.printStackTrace(pw);
                    str = sw.toString();
                } finally {
                    pw.close();
                }
                System.out.println(str);
            }

        }

    }
}
