/*
 * Builds and shows, on the UI thread, a dialog asking the user to confirm a tariff change. It has
 * an optional title, a message that names the new tariff, a confirm button and a close text. The
 * confirm button's ConfirmChangeClickListener reads this task's fields to perform the change, and
 * the close text dismisses through DismissDialogClickListener3. When confirmation is required, the
 * dialog can't be cancelled with back or an outside tap.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.util.DownloadUtils;

class ShowChangeConfirmDialogTask implements Runnable {
    final TariffViewFragment fragment;
    final String title;
    final String phone;
    final String newTariffName;
    final boolean needConfirm;
    final String confirmKeyword;
    final String confirmNumber;
    /**
     * Passed through unchanged to changeTariff when the user confirms.
     */
    final Integer bizId;

    ShowChangeConfirmDialogTask(TariffViewFragment ctx, String title, String phone, String newTariffName,
                                      boolean needConfirm, String confirmKeyword, String confirmNumber, Integer bizId) {
        this.fragment = ctx;
        this.title = title;
        this.phone = phone;
        this.newTariffName = newTariffName;
        this.needConfirm = needConfirm;
        this.confirmKeyword = confirmKeyword;
        this.confirmNumber = confirmNumber;
        this.bizId = bizId;
    }

    public void run() {
        //处理确认提示信息
        final View view = View.inflate(fragment.rootView.getContext(), R.layout.sms_submit_dialog, null);
        final Dialog dialog = new Dialog(fragment.rootView.getContext(), R.style.tip_dialog);
        dialog.setContentView(view);
        //设置标题
        if(title!=null && title.length()>0)
            ((TextView)view.findViewById(R.id.textView_sms_submit_dialog_title)).setText(title);
        //设置内容
        TextView content = (TextView)view.findViewById(R.id.textView_sms_submit_dialog_content);
        StringBuilder builder = new StringBuilder();
        // The greeting is added only for an 11-character phone; any other length, or null, starts
        // straight with the tariff message.
        if(phone!=null && phone.length()==11)
            builder.append("尊敬的").append(phone).append("客户，您好！");
        builder.append("您的套餐资费将更换为 ").append(newTariffName).append(" 套餐，确认继续更换请点击“更换资费”按键办理；如不更换，请点击“取消”按键取消本次更换。");
        content.setText(builder.toString());

        LinearLayout btn_layout = (LinearLayout)view.findViewById(R.id.linearLayout_sms_submit_dialog);
        // The confirm row appears only when needConfirm is set and isEmpty reports both the
        // keyword and the number as non-empty; otherwise the dialog offers only the close text.
        if(needConfirm && !DownloadUtils.isEmpty(confirmKeyword) && !DownloadUtils.isEmpty(confirmNumber)){
            btn_layout.setVisibility(View.VISIBLE);
            Button okbtn = (Button)view.findViewById(R.id.button_sms_submit_dialog_confirm);
            okbtn.setText(fragment.resources.getString(R.string.tariff_change));
            okbtn.setOnClickListener(new ConfirmChangeClickListener(this, dialog));
        }else{
            btn_layout.setVisibility(View.GONE);
        }
        TextView cancelbtn = (TextView)view.findViewById(R.id.textView_sms_submit_dialog_cancel);
        cancelbtn.setText(fragment.resources.getString(R.string.close));
        cancelbtn.setOnClickListener(new DismissDialogClickListener3(this, dialog));
        //强制用户必须选择，不允许取消
        if(needConfirm){
            dialog.setCancelable(false);
        }
        // show must be called on the UI thread, which is why this runs as a posted Runnable.
        dialog.show();
    }
}
