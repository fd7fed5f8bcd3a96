/*
 * Validates the feedback form before submitting. The dirty flag starts true and is cleared by the
 * first failed check, which posts its tip; later checks test dirty, so only one tip shows. Content
 * must be 1 to 249 characters long, and the email must be present and match the pattern. The
 * network must also be up, or a tip appears instead of submitFeedback.
 */
package com.ixnovia;

import android.view.View;

import com.ixrara.util.DownloadUtils;

class FeedBackSubmitClickListener implements View.OnClickListener {
    final FeedBackFragment fragment;

    FeedBackSubmitClickListener(FeedBackFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        fragment.dirty = true;
        if (fragment.feedbackContent.getText().toString().length() == 0) {
            fragment.dirty = false;
            fragment.postResult("温馨提示", "请输入您要反馈的问题！", true);
        } else if (fragment.feedbackContent.getText().toString().length() >= 250) {
            fragment.dirty = false;
            fragment.postResult("温馨提示", "您反馈的问题字数超过250个字！", true);
        }
        if (fragment.dirty && fragment.emailInput.getText().toString().length() == 0) {
            fragment.dirty = false;
            fragment.postResult("温馨提示", "请输入您的邮箱！", true);
        } else if (fragment.dirty && !DownloadUtils.containsMatch(fragment.emailInput.getText().toString(), "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$")) {
            fragment.dirty = false;
            fragment.postResult("温馨提示", "您输入的邮箱格式有误！", true);
        }
        if (fragment.dirty) {
            if (fragment.isNetworkAvailable()) {
                fragment.submitFeedback(fragment.feedbackContent.getText().toString(), fragment.emailInput.getText().toString());
            } else {
                fragment.postResult("温馨提示", fragment.resources.getString(R.string.net_error_part_tip), false);
            }
        }
    }
}
