/*
 * Fills the brand list layout with one item view per brand row parsed by TariffBrandsLoadThread.
 * Each view is clickable and opens that brand's detail page.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

/**
 * 加载品牌列表显示
 * @ClassName: TariffBrandsListShowTask 
 * @Description: 加载品牌列表显示
 */
class TariffBrandsListShowTask implements Runnable
{
	final TariffBrandsLoadThread loadThread;
	final List<Map<String, Object>> brandRows;
	TariffBrandsListShowTask(TariffBrandsLoadThread arg0, List<Map<String, Object>> packList)
	{
		loadThread = arg0;
		brandRows = packList;
	}
	@Override
	public void run()
	{
		LinearLayout linearLayout = (LinearLayout) loadThread.fragment.rootView.findViewById(R.id.linearLayout_tariff_brands);
		// Old contents, such as the waiting item or an earlier list, are removed first so that
		// repeated loads do not stack rows.
		linearLayout.removeAllViews();
		if (brandRows.size() > 0)
		{
			for (Map<String, Object> row : brandRows)
			{
				View tpv = loadThread.fragment.createBrandItemView(row);	
				tpv.setOnClickListener(new TariffBrandClickListener(this, row));						
				linearLayout.addView(tpv);
			}
		}
		else
		{
			// An empty row list comes from a missing or empty rows array, and it shows a single
			// no-data message item instead.
			linearLayout.addView(loadThread.fragment.createBrandItemView("暂无资费套餐信息"));
		}
	}	
}
