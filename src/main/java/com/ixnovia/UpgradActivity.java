package com.ixnovia;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class UpgradActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.nobg);
	    
	    View v = View.inflate(this, R.layout.upgrad_dialog, null);
	    Dialog dialog = new Dialog(this, R.style.tip_dialog);
	    dialog.setContentView(v);
	    dialog.setOnDismissListener(new UpgradFinishListener(this));
	    
	    Bundle bundle = getIntent().getExtras();
	    String apkFile = bundle.getString("apkFile");
	    String updateInfo = bundle.getString("info");
	    TextView txtInfo = (TextView) v.findViewById(R.id.textView_upgrad_dialog_content);
	    txtInfo.setText(updateInfo);
	    
	    Button btnUpdate = (Button) v.findViewById(R.id.button_upgrad_update);
	    btnUpdate.setOnClickListener(new UpgradDownloadClickListener(this, apkFile, dialog));
	    
	    Button btnCancel = (Button) v.findViewById(R.id.button_upgrad_cancel);
	    btnCancel.setOnClickListener(new UpgradDismissClickListener(this, dialog));
	    
	    dialog.show();
	}
	
	@Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName()); //统计页面
        MobclickAgent.onResume(this);          //统计时长
    }
	@Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }
}
