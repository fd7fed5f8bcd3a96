/*
 * Opens a numeric input dialog for the daily SMS limit, but only while setting_sms_warning is
 * true. The positive button hands the EditText to SmsWarningDayConfirmListener, which saves the
 * value and updates dayView through this listener's fields.
 */
package com.ixnovia;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

class SmsWarningDayClickListener implements View.OnClickListener {
    final SettingFragment fragment;
    final SharedPreferences preferences;
    final String title;
    final SharedPreferences.Editor editor;
    final TextView dayView;

    SmsWarningDayClickListener(SettingFragment fragment, SharedPreferences preferences, String title, SharedPreferences.Editor editor, TextView dayView) {
        this.fragment = fragment;
        this.preferences = preferences;
        this.title = title;
        this.editor = editor;
        this.dayView = dayView;
    }

    public void onClick(View view) {
        // While the SMS warning is off, a click does nothing, so the day limit cannot be edited.
        if (this.preferences.getBoolean("setting_sms_warning", false)) {
            EditText et = new EditText(this.fragment.rootView.getContext());
            et.setInputType(2);
            // The field is prefilled with the stored day value, or 0 when none has been saved yet.
            et.setText(Integer.toString(this.preferences.getInt("setting_sms_warning_day", 0)));
            AlertDialog.Builder builder = (new AlertDialog.Builder(this.fragment.rootView.getContext())).setTitle(this.title).setView(et).setNegativeButton("取消", null);
            builder.setPositiveButton("确定", new SmsWarningDayConfirmListener(this, et));
            builder.show();
        }
    }
}
