/*
 * TariffBrandsListShowTask attaches this click handler to each brand row it builds. On click it
 * opens the tariff detail fragment with that row's brands value.
 */
package com.ixnovia;

import android.view.View;

import java.util.Map;

/**
 * Tariff 显示资费具体套餐
 * @ClassName: TariffBrandClickListener
 * @Description: Tariff 显示资费具体套餐
 */
class TariffBrandClickListener implements View.OnClickListener
{
    final TariffBrandsListShowTask listTask;
    final Map<String, Object>      brandMap;

    TariffBrandClickListener(TariffBrandsListShowTask arg0, Map<String, Object> map)
    {
        listTask = arg0;
        brandMap = map;
    }

    @Override
    public void onClick(View v)
    {
        // The detail fragment is created once on the owning fragment and then reused for every
        // brand.
        if (listTask.loadThread.fragment.tariffFragment == null)
        {
            listTask.loadThread.fragment.tariffFragment = new TariffFragment();
        }

        // setData runs on every click, so the reused fragment gets the brands entry of the row
        // just clicked.
        listTask.loadThread.fragment.tariffFragment.setData(brandMap.get("brands"));
        listTask.loadThread.fragment.switchFragment(listTask.loadThread.fragment.tariffFragment, false);

    }
}
