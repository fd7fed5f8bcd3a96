/*
 * Fills the two area tag labels in an AreaTrafficFragment's root view when run. A tag that is null
 * or empty is skipped, so its views keep their current text.
 */
package com.ixnovia;

import android.text.TextUtils;
import android.widget.TextView;

class AreaTagUpdater implements Runnable
{
	final AreaTrafficFragment fragment;
	final String tagOne;
	final String tagTwo;
	
	AreaTagUpdater(AreaTrafficFragment fragment,String tagOne,String tagTwo)
	{
		this.fragment=fragment;
		this.tagOne=tagOne;
		this.tagTwo=tagTwo;
	}
	
	@Override
	public void run()
	{
		if(!TextUtils.isEmpty(tagOne))
		{
			TextView areaTagN1=(TextView)fragment.rootView.findViewById(R.id.area_tag_n1);
			TextView areaAppListTip=(TextView)fragment.rootView.findViewById(R.id.area_app_list_tip);
			
			areaTagN1.setText(tagOne);
			// The list tip places tagOne inside a fixed caption, so the tag label and the tip
			// always change together.
			areaAppListTip.setText("全国"+tagOne+"用户APP使用占比");
		}
		
		// tagTwo is checked on its own, so either tag can update without the other.
		if(!TextUtils.isEmpty(tagTwo))
		{
			TextView areaTagN2=(TextView)fragment.rootView.findViewById(R.id.area_tag_n2);
			areaTagN2.setText(tagTwo);
		}
	}
}
