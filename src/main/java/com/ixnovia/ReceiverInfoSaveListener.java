/*
 * On click, copies the name, phone and address inputs into the fragment. When all three are
 * non-empty it closes the dialog and shows the values on the order page's receiver labels.
 * Otherwise it shows a toast asking for complete details.
 */
package com.ixnovia;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrara.util.DownloadUtils;

class ReceiverInfoSaveListener implements OnClickListener
{
	final MobileOrderFragment fragment;
	final EditText nameInput;
	final EditText phoneInput;
	final EditText addressInput;
	final View container;
	
	ReceiverInfoSaveListener(MobileOrderFragment fragment,EditText nameInput,EditText phoneInput,EditText addressInput,View container)
	{
		this.fragment=fragment;
		this.nameInput=nameInput;
		this.phoneInput=phoneInput;
		this.addressInput=addressInput;
		this.container=container;
	}
	
	@Override
	public void onClick(View v)
	{
		// The fields are written before validation. A partly filled form therefore still replaces
		// the fragment's earlier values, and OrderNextClickListener then refuses to submit until
		// all three are filled.
		fragment.name=nameInput.getText().toString();
		fragment.phoneNum=phoneInput.getText().toString();
		fragment.address=addressInput.getText().toString();
		
		if(!DownloadUtils.isEmpty(fragment.name) && !DownloadUtils.isEmpty(fragment.phoneNum) && !DownloadUtils.isEmpty(fragment.address))
		{
			// The dialog is dismissed only when it is showing, so a save while it is hidden just
			// updates the labels.
			if(fragment.dialog.isShowing())
			{
				fragment.dialog.dismiss();
			}
			
			TextView receiverName=(TextView)fragment.rootView.findViewById(R.id.receiver_name);
			TextView receiverMobile=(TextView)fragment.rootView.findViewById(R.id.receiver_mobile);
			TextView receiverAddress=(TextView)fragment.rootView.findViewById(R.id.receiver_address);
			
			receiverName.setText(fragment.name);
			receiverMobile.setText(fragment.phoneNum);
			receiverAddress.setText(fragment.address);
			
			
		}else
		{
			// The toast uses the form container's context, so it works from the dialog's content
			// view.
			Toast.makeText(container.getContext(), "请完整填写资料!", Toast.LENGTH_SHORT).show();
		}
	}
	
}
