/*
 * Sends the feedback through the presenter off the UI thread and turns the reply into a title and
 * message for postResult. The progress dialog is cancelled as soon as the call returns, before the
 * reply is inspected. A reply that is not brace-delimited, or that fails to parse, gives a generic
 * error. A parsed reply counts as success only when its success field is true; otherwise the
 * message is the reply's msg or a default failure text.
 */
package com.ixnovia;

import android.app.ProgressDialog;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class FeedBackSubmitThread extends Thread {
    final FeedBackFragment fragment;
    final String content;
    final String email;
    final String phoneNumber;
    final String source;
    final ProgressDialog progressDialog;

    FeedBackSubmitThread(FeedBackFragment fragment, String content, String email, String phoneNumber, String source, ProgressDialog progressDialog) {
        this.fragment = fragment;
        this.content = content;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.progressDialog = progressDialog;
        this.source = source;
    }

    public void run() {
        String message = null;
        message = fragment.presenter.submitFeedback(content, email, phoneNumber, source);
        String title = "";
        String tip = "";
        // showError stays true on every failure path and is cleared only on success.
        boolean showError = true;
        progressDialog.cancel();
        if (null != message && message.startsWith("{")
                && message.endsWith("}")) {
            try {
                JSONObject json = new JSONObject(message);
                // optBoolean gives false when success is missing, so such replies count as
                // failures.
                boolean succeed = json.optBoolean("success");
                if (!succeed) {
                    title = "错误";
                    tip = json.optString("msg");
                    if (tip == null || tip.length() == 0) {
                        tip = "提交反馈失败!";
                    }
                    showError = true;
                } else {
                    tip = "您的反馈我们已经收到,感谢您的支持。";
                    title = "成功";
                    showError = false;
                }
            } catch (JSONException e) {
                Log.d(FeedBackFragment.TAG, null, e);
                title = "错误";
                tip = "提交反馈时发生错误!";
            }
        } else {
            title = "错误";
            tip = "提交反馈时发生错误!";
        }
        fragment.postResult(title, tip, showError);
    }
}
