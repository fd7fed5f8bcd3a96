/*
 * Item handler for the province dialog that records the picked province and rebuilds its city
 * choices in fragment.cityItems, which ChooseCityAdapter and ChooseCityItemClickListener read. It
 * then refreshes cityAdapter and blanks the city text, so saving is refused until a new city is
 * picked.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixrara.ixnovia.model.RangeInfo;
import com.ixrara.ixnovia.model.VersionInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ChooseProvinceItemClickListener implements AdapterView.OnItemClickListener {
	ChooseProvinceItemClickListener(ChooseFragment fragment, TextView provinceView, TextView cityView, Dialog dialog) {
		this.fragment = fragment;
		this.provinceView = provinceView;
		this.cityView = cityView;
		this.dialog = dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Map province = (Map) fragment.provinceItems.get(position);

		if (province != null) {
			// Cleared before the lookup, so a province with no city list leaves the city choices
			// empty.
			fragment.cityItems.clear();

			final VersionInfo ver = (VersionInfo) province.get("obj");
			if (ver != null) {
				fragment.provinceCode = ver.getDownloadUrl();
				provinceView.setText(ver.getVersionName());
				// The version code is the key into citiesByProvince. Each city becomes a map with
				// "name" for display and "obj" for later reads.
				List<RangeInfo> cities = (List<RangeInfo>) fragment.citiesByProvince.get(ver.getVersionCode().intValue());
				if (cities != null) {
					for (RangeInfo city : cities) {
						Map mCity = new HashMap();
						mCity.put("name", city.getLabel());
						mCity.put("obj", city);
						fragment.cityItems.add(mCity);
					}
				}
			}
			fragment.cityAdapter.notifyDataSetChanged();
			cityView.setText("");
			dialog.dismiss();
		}
	}

	final ChooseFragment fragment;
	final TextView provinceView;
	final TextView cityView;
	final Dialog dialog;
}
