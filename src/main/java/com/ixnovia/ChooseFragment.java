/*
 * Builds a settings screen where the user sets a phone number, province, city, operator and brand,
 * each shown in a TextView and picked from a list dialog. Saved choices are read from
 * SharedPreferences under keys that end in the SIM subscriber ID. Missing choices are filled from
 * the data service's province code or the network operator code. Province, city and brand lists
 * are loaded once from asset files into sparse arrays, and the city and brand lists shown in
 * dialogs are refilled from them once a province or operator is known. onCreateView must run first
 * to set rootView, onActivityCreated then loads and wires everything, and onDetach removes the
 * listener registered on the data service.
 */
package com.ixnovia;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.model.RangeInfo;
import com.ixrara.ixnovia.model.VersionInfo;
import com.ixrara.util.DownloadUtils;
import com.ixrara.util.ImageListAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChooseFragment extends BaseFragment {

	/**
	 * Restored from the "setting_city_id_" preference; it is 0 when nothing is saved.
	 */
	int cityId;

	/**
	 * Restored from preferences in onActivityCreated and used to prefill the number field of the
	 * mobile dialog; it is null when nothing is saved.
	 */
	String mobileNumber;
	/**
	 * Compared with VersionInfo.getDownloadUrl, which in the province list holds the province code
	 * read from the third field of a line.
	 */
	String provinceCode;
	String cityCode;
	/**
	 * Appended to every preference key, so each SIM keeps its own settings; a null ID still builds
	 * a key, ending in "null", by Java string concatenation.
	 */
	String subscriberId;

	/**
	 * Fetched again on each onActivityCreated, where this fragment registers itself as a listener;
	 * onDetach unregisters it.
	 */
	CarrierService locator;

	/**
	 * Keyed by a province's version code, the first field of a province line, and holding that
	 * province's RangeInfo cities.
	 */
	SparseArray citiesByProvince;
	/**
	 * Keyed by the zero-based line number in the brands file, holding one list of "name" maps per
	 * line; operatorIndexes must use the same numbering.
	 */
	SparseArray brandsByOperator;

	private List provinces;

	/**
	 * Maps with "name" for display and "obj" for the VersionInfo; "name" is the key each adapter
	 * binds to the item's TextView.
	 */
	List provinceItems;
	private ImageListAdapter provinceAdapter;

	/**
	 * Handed to cityAdapter at construction, so it is cleared and refilled in place and then
	 * followed by notifyDataSetChanged, rather than replaced.
	 */
	List cityItems;
	ImageListAdapter cityAdapter;

	List operatorItems;
	private ImageListAdapter operatorAdapter;

	/**
	 * Follows the same in-place rule as cityItems, for brandAdapter.
	 */
	List brandItems;
	ImageListAdapter brandAdapter;

	/**
	 * Maps network operator codes, in the form TelephonyManager.getNetworkOperator returns, to
	 * display names; two codes share one name, so both lead to the same brand list.
	 */
	private Map operatorNames;
	/**
	 * Maps a display name to a brand-list index; the order matches operatorItems and the line
	 * order of the brands file.
	 */
	private Map operatorIndexes;

	/**
	 * Reads three "|"-separated asset files into the lists and sparse arrays, once per fragment
	 * instance. On an IOException the stack trace is printed, whatever was read before it stays,
	 * and the remaining files are not read.
	 */
	private void loadRegionData() {
		provinceItems = new ArrayList();
		cityItems = new ArrayList();
		provinces = new ArrayList();
		citiesByProvince = new SparseArray();
		brandsByOperator = new SparseArray();

		try {
			BufferedReader fr = new BufferedReader(new InputStreamReader(
					getActivity().getAssets().open("data/province")));
			String line = fr.readLine();
			while (line != null) {
				String[] values = line.split("\\|");
				// Lines without exactly three fields are skipped; the fields are ID, display name
				// and province code.
				if (values.length == 3) {
					VersionInfo vi = new VersionInfo();
					vi.setVersionCode(DownloadUtils.toInt(values[0]));
					vi.setVersionName(values[1]);
					vi.setDownloadUrl(values[2]);
					provinces.add(vi);

					Map item = new HashMap();
					item.put("name", vi.getVersionName());
					item.put("obj", vi);
					provinceItems.add(item);
				}
				line = fr.readLine();
			}
			fr.close();

			fr = new BufferedReader(new InputStreamReader(getActivity()
					.getAssets().open("data/city")));
			line = fr.readLine();
			while (line != null) {
				String[] values = line.split("\\|");
				// A city line needs at least start, end and label, and the fourth field is stored
				// only when the line has exactly four fields.
				if (values.length >= 3) {
					RangeInfo ri = new RangeInfo();
					ri.setStart(DownloadUtils.toInt(values[0]));
					ri.setEnd(DownloadUtils.toInt(values[1]));
					ri.setLabel(values[2]);
					if (values.length == 4) {
						ri.setValue(values[3]);
					}

					// Cities are grouped by their end value, which is matched against a province's
					// version code later; for example, a line "5|12|Name" goes into the list under
					// key 12.
					List cities = (List) citiesByProvince
							.get(ri.getEnd().intValue());
					if (cities == null) {
						cities = new ArrayList();
						citiesByProvince.put(ri.getEnd(), cities);
					}
					cities.add(ri);
				}
				line = fr.readLine();
			}
			fr.close();

			fr = new BufferedReader(new InputStreamReader(getActivity()
					.getAssets().open("data/brands")));
			line = fr.readLine();
			// Each line read takes the next index in file order, so the first line becomes the
			// brand list for operator index 0.
			int countOperator = 0;
			while (line != null) {
				String[] brands = line.split("\\|");
				if (brands.length > 0) {
					List bs = new ArrayList();
					for (String brand : brands) {
						Map item = new HashMap();
						item.put("name", brand);
						bs.add(item);
					}
					brandsByOperator.put(countOperator++, bs);
				}
				line = fr.readLine();
			}
			fr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds, but does not show, the dialog for entering the user's own number; ChooseOpenListener
	 * is handed it later. The field accepts digits only and starts with the saved number when
	 * there is one.
	 */
	private Dialog createMobileDialog() {
		View view = View.inflate(rootView.getContext(),
				R.layout.sms_proxy_dialog, null);
		Dialog dialog = new Dialog(rootView.getContext(), R.style.tip_dialog);
		dialog.setContentView(view);

		((TextView) view.findViewById(R.id.textView_sms_proxy_dialog_title))
				.setText("您的手机号码");
		((TextView) view.findViewById(R.id.textView_sms_proxy_dialog_content))
				.setText("尊敬的用户！请您正确填写您的本机号码，以方便您办理业务。您也可以在办理业务时再填写。");

		final EditText mobile = ((EditText) view
				.findViewById(R.id.editText_sms_proxy_dialog_mobile));
		mobile.setInputType(InputType.TYPE_CLASS_NUMBER);
		if (mobileNumber != null) {
			mobile.setText(mobileNumber);
		}

		Button ok = ((Button) view.findViewById(R.id.button_sms_proxy_dialog_open));
		ok.setText("设置");
		ok.setOnClickListener(new ChooseMobileConfirmListener(this, mobile, dialog));

		Button cancel = ((Button) view
				.findViewById(R.id.button_sms_proxy_dialog_mobile_open));
		// The layout's second button is hidden, leaving one confirm button and the cancel text.
		cancel.setVisibility(View.GONE);

		((TextView) view.findViewById(R.id.textView_sms_proxy_dialog_cancel))
				.setOnClickListener(new ChooseCancelListener(this, dialog));
		return dialog;
	}

	@Override
	public void onBizUpdated(String message, String number, String brand,
			String city, Date resDate) {
		// Only the second value, the base brand name the checkers report, is passed on, and the
		// work runs through the handler instead of on the caller's thread.
		handler.post(new BrandUpdateRunnable(this, number));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		TelephonyManager tm = (TelephonyManager) this.rootView.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Both values are read first because every preference key below is built from the
		// subscriber ID and the operator fallback uses the network code.
		subscriberId = tm.getSubscriberId();
		String operator = tm.getNetworkOperator();

		SharedPreferences pref = rootView.getContext().getSharedPreferences(
				"com.ixrara.ixnovia.SETTING_PREFS_NAME", 0);

		((ImageView) rootView.findViewById(R.id.imageView_top_refresh))
				.setVisibility(View.INVISIBLE);
		TextView chooseProvince = (TextView) rootView
				.findViewById(R.id.textView_choose_province);
		TextView chooseCity = (TextView) rootView
				.findViewById(R.id.textView_choose_city);
		TextView chooseOper = (TextView) rootView
				.findViewById(R.id.textView_choose_oper);
		TextView chooseBrand = (TextView) rootView
				.findViewById(R.id.textView_choose_brand);

		// Data loading and adapter creation happen once per fragment instance. Everything after
		// this block runs on each call, because it works on the views of the layout inflated in
		// onCreateView.
		if (!initialized) {
			initialized = true;

			loadRegionData();

			operatorNames = new HashMap();
			operatorNames.put("46000", "中国移动");
			operatorNames.put("46001", "中国联通");
			operatorNames.put("46002", "中国移动");
			operatorNames.put("46003", "中国电信");

			operatorIndexes = new HashMap();
			operatorIndexes.put("中国移动", 0);
			operatorIndexes.put("中国联通", 1);
			operatorIndexes.put("中国电信", 2);

			// Each adapter binds the "name" key of its items to the item TextView and also
			// receives the on-screen TextView that shows the current choice.
			provinceAdapter = new ChooseProvinceAdapter(this, rootView
					.getContext(), provinceItems,
					R.layout.choose_dialog_item,
					new String[] { "name" },
					new int[] { R.id.textView_choose_dialog_item_name }, 0,
					chooseProvince);

			cityAdapter = new ChooseCityAdapter(this, rootView.getContext(),
					cityItems, R.layout.choose_dialog_item,
					new String[] { "name" },
					new int[] { R.id.textView_choose_dialog_item_name }, 0,
					chooseCity);

			// Built in the same order as operatorIndexes, so a list position doubles as a
			// brand-list index.
			operatorItems = new ArrayList();
			for (String oper : new String[] { "中国移动", "中国联通", "中国电信" }) {
				Map item = new HashMap();
				item.put("name", oper);
				operatorItems.add(item);
			}

			operatorAdapter = new ChooseBrandAdapter(this, rootView.getContext(),
					operatorItems, R.layout.choose_dialog_item,
					new String[] { "name" },
					new int[] { R.id.textView_choose_dialog_item_name }, 0,
					chooseOper);

			brandItems = new ArrayList();
			brandAdapter = new ChooseSubBrandAdapter(this, rootView
					.getContext(), brandItems, R.layout.choose_dialog_item,
					new String[] { "name" },
					new int[] { R.id.textView_choose_dialog_item_name }, 0,
					chooseBrand);
		}

		// The listener is added here and removed in onDetach, and it is registered before
		// queryBaseInfo is called at the end of this method.
		locator = getDataService();
		if (locator != null) {
			locator.addListener(this);
		}

		// Saved values take precedence over anything derived from the device.
		mobileNumber = pref.getString("setting_user_mobile_" + subscriberId, null);
		final TextView chooseMobile = (TextView) rootView
				.findViewById(R.id.textView_choose_mobile);
		if ((mobileNumber != null) && (mobileNumber.length() > 0)) {
			chooseMobile.setText(mobileNumber);
		}
		final Dialog mobileDialog = createMobileDialog();
		chooseMobile.setOnClickListener(new ChooseOpenListener(this, mobileDialog));

		ImageView chooseProvinceIcon = (ImageView) rootView
				.findViewById(R.id.imageView_choose_province);
		provinceCode = pref.getString("setting_province_code_" + subscriberId,
				null);
		String provinceName = pref.getString("setting_province_name_"
				+ subscriberId, null);
		boolean provinceOK = false;
		// A saved province name marks the province as settled. Otherwise the data service's
		// province code is compared with each province's code, and on a match that province's name
		// is shown and its code kept.
		if (provinceName != null) {
			chooseProvince.setText(provinceName);
			chooseProvinceIcon.setVisibility(View.INVISIBLE);
			provinceOK = true;
		}else{
			if(locator.getProvinceCode()!=null){
				Iterator iter = provinces.iterator();
				VersionInfo vi = null;
				while (iter.hasNext()) {
					vi = (VersionInfo) iter.next();
					if(locator.getProvinceCode().equals(vi.getDownloadUrl())){
						provinceCode = vi.getDownloadUrl();
						chooseProvince.setText(vi
								.getVersionName());
						chooseProvinceIcon
								.setVisibility(View.INVISIBLE);
						provinceOK = true;
						break;
					}
				}
			}
		}

		// A SIM serial number of 6 to 9 characters keeps the province selectable
		String simSerialNumber = tm.getSimSerialNumber();
		// Overrides either result above: the icon is shown again and provinceOK becomes false, so
		// the province dialog is wired below.
		if ((simSerialNumber != null) && (simSerialNumber.length() >= 6)
				&& (simSerialNumber.length() < 10)) {
			chooseProvinceIcon.setVisibility(View.VISIBLE);
			provinceOK = false;
		}

		cityId = pref.getInt("setting_city_id_" + subscriberId, 0);
		cityCode = pref.getString("setting_city_code_" + subscriberId, null);
		String cityName = pref.getString("setting_city_" + subscriberId,
				null);
		if (cityName != null) {
			chooseCity.setText(cityName);
		}

		// Finds the province ID for provinceCode, then fills the city list from citiesByProvince.
		// If no province matches, provinceId stays 0, so the cities stored under key 0, or an
		// empty list, are shown.
		if (provinceCode != null) {
			cityItems.clear();

			int provinceId = 0;
			Iterator iter = provinces.iterator();
			VersionInfo province;
			while (iter.hasNext()) {
				province = (VersionInfo) iter.next();
				if (provinceCode.equals(province.getDownloadUrl())) {
					provinceId = province.getVersionCode();
					break;
				}
			}

			List cities = (List) citiesByProvince.get(provinceId, new ArrayList());
			Iterator i = cities.iterator();
			RangeInfo city;
			Map item;
			while (i.hasNext()) {
				city = (RangeInfo) i.next();
				item = new HashMap();
				item.put("name", city.getLabel());
				item.put("obj", city);
				cityItems.add(item);
			}
			cityAdapter.notifyDataSetChanged();
		}

		boolean operOK = false;
		ImageView chooseOperIcon = (ImageView) rootView
				.findViewById(R.id.imageView_choose_oper);
		String operatorName = null;
		String operatorCode = pref.getString("setting_oper_code_"
				+ subscriberId, null);
		// A saved operator code takes precedence; a code not in operatorNames shows the
		// unknown-operator text and leaves operOK false, so the operator dialog stays enabled.
		if ((operatorCode != null) && (operatorCode.length() > 0)) {
			operatorName = (String) operatorNames.get(operatorCode);
			if (operatorName != null) {
				chooseOper.setText(operatorName);
				operOK = true;
				chooseOperIcon.setVisibility(View.INVISIBLE);
			} else {
				chooseOper.setText("未知运营商");
			}
		} else if (operator != null) {
			// With no saved code, the current network code is saved first; commit writes
			// synchronously, so a non-empty code takes the saved-code branch on the next run.
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("setting_oper_code_" + subscriberId, operator);
			editor.commit();

			operatorName = (String) operatorNames.get(operator);
			if (operatorName != null) {
				chooseOper.setText(operatorName);
				operOK = true;
				chooseOperIcon.setVisibility(View.INVISIBLE);
			} else {
				chooseOper.setText("未知运营商");
			}
		}

		// For example, a code mapped to the name at index 1 gives operatorId 1, so the brand list
		// comes from the second line of the brands file. An unknown or missing operator gives -1,
		// and the brand list is not refilled.
		Integer operatorIndex = operatorName != null ? (Integer) this.operatorIndexes
				.get(operatorName) : null;
		int operatorId = operatorIndex != null ? operatorIndex : -1;
		String brandName = pref.getString("setting_brands_name_" + subscriberId,
				null);
		if (brandName != null) {
			chooseBrand.setText(brandName);
		}

		// The province list view gets its adapter even when no dialog is built for it below.
		View v = View.inflate(rootView.getContext(), R.layout.choose_dialog,
				null);
		ListView listView = ((ListView) v
				.findViewById(R.id.listView_choose_dialog));
		listView.setAdapter(provinceAdapter);

		// When the province is already settled, no dialog is created and chooseProvince gets no
		// click listener in this method.
		if (!provinceOK) {
			final Dialog provinceDialog = new Dialog(rootView.getContext(),
					R.style.tip_dialog);
			provinceDialog.setContentView(v);

			listView.setOnItemClickListener(new ChooseProvinceItemClickListener(this, chooseProvince,
					chooseCity, provinceDialog));

			((TextView) v.findViewById(R.id.textView_choose_dialog_close))
					.setOnClickListener(new ChooseProvinceCancelListener(this, provinceDialog));

			chooseProvince.setOnClickListener(new ChooseProvinceOpenListener(this, provinceDialog));
		}

		v = View.inflate(rootView.getContext(), R.layout.choose_dialog, null);
		((TextView) v.findViewById(R.id.textView_choose_dialog_title))
				.setText(resources.getString(R.string.choose_city));
		listView = ((ListView) v.findViewById(R.id.listView_choose_dialog));
		listView.setAdapter(cityAdapter);

		// The city dialog is always wired, whatever the province state.
		final Dialog cityDialog = new Dialog(rootView.getContext(),
				R.style.tip_dialog);
		cityDialog.setContentView(v);

		listView.setOnItemClickListener(new ChooseCityItemClickListener(this, chooseCity, cityDialog));

		((TextView) v.findViewById(R.id.textView_choose_dialog_close))
				.setOnClickListener(new ChooseCityCancelListener(this, cityDialog));

		chooseCity.setOnClickListener(new ChooseCityOpenListener(this, cityDialog));

		v = View.inflate(rootView.getContext(), R.layout.choose_dialog, null);
		((TextView) v.findViewById(R.id.textView_choose_dialog_title))
				.setText(resources.getString(R.string.choose_oper));
		listView = ((ListView) v.findViewById(R.id.listView_choose_dialog));
		listView.setAdapter(operatorAdapter);

		// As with the province, a recognised operator leaves chooseOper without a click listener
		// in this method.
		if (!operOK) {
			final Dialog operatorDialog = new Dialog(rootView.getContext(),
					R.style.tip_dialog);
			operatorDialog.setContentView(v);

			// The operator item listener also receives chooseBrand, the brand TextView.
			listView.setOnItemClickListener(new ChooseBrandItemClickListener(this, chooseOper,
					operatorDialog, chooseBrand));

			((TextView) v.findViewById(R.id.textView_choose_dialog_close))
					.setOnClickListener(new ChooseBrandCancelListener(this, operatorDialog));

			chooseOper.setOnClickListener(new ChooseBrandOpenListener(this, operatorDialog));
		}

		if (operatorId > -1) {
			brandItems.clear();
			// Returns null for an index with no line in the brands file, and the list is then left
			// cleared.
			List brands = (List) brandsByOperator.get(operatorId);
			if (brands != null) {
				brandItems.addAll(brands);
				brandAdapter.notifyDataSetChanged();
			}
		}

		View brandView = View.inflate(rootView.getContext(),
				R.layout.choose_dialog, null);
		((TextView) brandView.findViewById(R.id.textView_choose_dialog_title))
				.setText(resources.getString(R.string.choose_brand));
		ListView brandListView = ((ListView) brandView
				.findViewById(R.id.listView_choose_dialog));
		brandListView.setAdapter(brandAdapter);

		final Dialog brandDialog = new Dialog(rootView.getContext(),
				R.style.tip_dialog);
		brandDialog.setContentView(brandView);

		brandListView.setOnItemClickListener(new ChooseSubBrandItemClickListener(this, chooseBrand,
				brandDialog));

		((TextView) brandView.findViewById(R.id.textView_choose_dialog_close))
				.setOnClickListener(new ChooseSubBrandCancelListener(this, brandDialog));

		chooseBrand.setOnClickListener(new ChooseSubBrandOpenListener(this, brandDialog));

		// The submit listener receives whether the province was left for the user to pick, along
		// with the raw network operator code.
		boolean provinceOK_F = !provinceOK;
		((Button) rootView.findViewById(R.id.button_choose_submit))
				.setOnClickListener(new ChooseSaveSettingsClickListener(this, chooseProvince, chooseCity,
						pref, operator, chooseBrand, provinceOK_F));

		if (isClearsStack()) {
			((ImageView) rootView.findViewById(R.id.imageView_top_back))
					.setVisibility(View.INVISIBLE);
		}

		// Runs last, after every view and listener is in place.
		locator.queryBaseInfo(0L, 300000L);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Must be set here because onActivityCreated and createMobileDialog reach every view and
		// the context through rootView.
		this.rootView = inflater.inflate(R.layout.choose, container, false);
		return this.rootView;
	}

	@Override
	public void onDetach() {
		// Undoes the registration done in onActivityCreated, so the service no longer holds this
		// detached fragment as a listener.
		if (locator != null) {
			locator.removeListener(this);
		}
		super.onDetach();
	}

}
