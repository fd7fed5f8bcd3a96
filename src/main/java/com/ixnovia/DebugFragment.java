/*
 * Shows diagnostic text in one TextView: device build properties, the service's debug information,
 * or a listing of usage records of a given type with totals per sub-type. Each display method
 * replaces the whole text. The data service reference is fetched only on the first
 * onActivityCreated of the fragment instance, while the buttons are wired on every call.
 */
package com.ixnovia;

import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixrara.ixnovia.data.CarrierService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DebugFragment extends BaseFragment {

	CarrierService locator;

	/**
	 * Collects the android.os.Build fields, one "LABEL: value" per line, and replaces the debug
	 * text with them.
	 */
	final void showDeviceInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("BOARD: ").append(Build.BOARD);
		sb.append("\nBOOTLOADER: ").append(Build.BOOTLOADER);
		sb.append("\nBRAND: ").append(Build.BRAND);
		sb.append("\nCPU_ABI: ").append(Build.CPU_ABI);
		sb.append("\nCPU_ABI2: ").append(Build.CPU_ABI2);
		sb.append("\nDEVICE: ").append(Build.DEVICE);
		sb.append("\nDISPLAY: ").append(Build.DISPLAY);
		sb.append("\nFINGERPRINT: ").append(Build.FINGERPRINT);
		sb.append("\nHARDWARE: ").append(Build.HARDWARE);
		sb.append("\nHOST: ").append(Build.HOST);
		sb.append("\nID: ").append(Build.ID);
		sb.append("\nMANUFACTURER: ").append(Build.MANUFACTURER);
		sb.append("\nMODEL: ").append(Build.MODEL);
		sb.append("\nPRODUCT: ").append(Build.PRODUCT);
		sb.append("\nRADIO: ").append(Build.RADIO);
		sb.append("\nRADITAGSO: ").append(Build.TAGS);
		sb.append("\nTIME: ").append(Build.TIME);
		sb.append("\nTYPE: ").append(Build.TYPE);
		sb.append("\nUSER: ").append(Build.USER);
		sb.append("\nVERSION.RELEASE: ").append(Build.VERSION.RELEASE);
		sb.append("\nVERSION.CODENAME: ").append(Build.VERSION.CODENAME);
		sb.append("\nVERSION.INCREMENTAL: ").append(Build.VERSION.INCREMENTAL);
		sb.append("\nVERSION.SDK_INT: ").append(Build.VERSION.SDK_INT);
		((TextView) rootView.findViewById(R.id.textView_debug))
				.setText(sb.toString());
	}

	/**
	 * Each record is a map with "subType", "unit", "mobile" and "createTime". Records with a
	 * missing or non-positive unit are left out of both the listing and the totals, and a missing
	 * subType counts as 0. A null or empty list clears the text.
	 */
	void showCallRecords(String type, List records) {
		TextView tv = (TextView) rootView.findViewById(R.id.textView_debug);
		StringBuilder sb = new StringBuilder();
		if ((records != null) && (records.size() > 0)) {
			SimpleDateFormat fm = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			sb.append("type:").append(type);
			sb.append("\nsubType|mobile|unit|createTime");
			sb.append("\n");

			SparseArray summaries = new SparseArray();
			Iterator iter = records.iterator();
			while (iter.hasNext()) {
				Map item = (Map) iter.next();

				Integer subType = (Integer) item.get("subType");
				if (subType == null) {
					subType = 0;
				}

				Long unit = (Long) item.get("unit");
				if (unit == null) {
					unit = 0L;
				}
				// Each row shows the raw unit; only the total below is rounded.
				if (unit > 0) {
					sb.append(subType).append("|");
					sb.append(item.get("mobile")).append("|");
					sb.append(unit).append("|");
					// A missing createTime leaves the last column empty, but the row is still
					// ended.
					Long res = (Long) item.get("createTime");
					if (res != null) {
						sb.append(fm.format(new Date(res)));
					}
					sb.append("\n");

					Long total = (Long) summaries.get(subType);
					// Calls are counted in started minutes
					if (type.equals("call") && (unit % 60 > 0)) {
						// For example, with type "call" a unit of 61 becomes 61 + (60 - 1) = 120,
						// while 120 stays 120; units of any other type are summed unchanged.
						unit += 60 - (unit % 60);
					}
					summaries.put(subType, total != null ? (total + unit)
							: unit);
				}
			}

			if (summaries.size() > 0) {
				// SparseArray keeps its keys sorted, so totals are listed in ascending sub-type
				// order, for example "subType=0,total=180".
				for (int i = 0; i < summaries.size(); ++i) {
					sb.append("subType=").append(summaries.keyAt(i));
					sb.append(",total=").append(summaries.valueAt(i));
					sb.append("\n");
				}
			}
		}
		tv.setText(sb.toString());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Only the first call fetches the data service; later calls keep the same reference.
		if (!initialized) {
			initialized = true;
			locator = getDataService();
		}

		final TextView debugText = (TextView) rootView
				.findViewById(R.id.textView_debug);
		// The service text is shown only when the service is available; otherwise the layout's
		// initial text stays.
		if (super.getIxnoViaService() != null) {
			debugText.setText(super.getIxnoViaService().getDebugInfo());
		}

		((Button) rootView.findViewById(R.id.button_debug_refresh))
				.setOnClickListener(new DebugSetTextClickListener(this, debugText));

		((Button) rootView.findViewById(R.id.button_debug_call))
				.setOnClickListener(new DebugCallClickListener(this));

		((Button) rootView.findViewById(R.id.button_debug_sms))
				.setOnClickListener(new DebugSmsClickListener(this));

		((Button) rootView.findViewById(R.id.button_debug_phoneinfo))
				.setOnClickListener(new DebugRefreshClickListener(this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.debug, container, false);
		return rootView;
	}

}
