/*
 * Lets the user build a share recipient list from contact chips (ImageSpans in the number field)
 * plus hand-typed numbers, and checks the typed part. onActivityCreated creates the shared lists
 * once and turns the "names" and "mobiles" arguments into parallel lists and a mobile-to-name map.
 * It then posts a span builder and a text updater to the handler and wires the friends-picker and
 * send buttons. findInvalidNumber reads the same spans list and refills validNumbers, so it
 * depends on spans matching the chips in the field.
 */
package com.ixnovia;

import android.os.Bundle;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixrara.ixnovia.data.CarrierService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ShareFragment extends BaseFragment {
	ShareFriends2Fragment friendsFragment = null;
	String shareSource = null;

	/**
	 * Accepts 11 digits starting with 1, then 3x, 5x, 47, or 8 followed by 0, 1, 2, 3, 6, 7, 8 or
	 * 9; for example 13812345678 matches as 1, 38, then 12345678.
	 */
	private final String mobileRegex = "^(1(([35][0-9])|(47)|[8][01236789]))\\d{8}$";
	private Pattern mobilePattern = null;

	List names = null;
	List mobiles = null;
	Map<String, String> nameByMobile = null;
	List validNumbers = null;
	List spans = null;

	// Returns the first entry that is not a valid mobile number, or null if all are valid
	final String findInvalidNumber() {
		// Works on a copy, so the visible text and its spans stay untouched.
		StringBuilder updatedText = new StringBuilder(numberEditText.getText().toString());

		for (int i = 0; i < spans.size(); i++) {
			ImageSpan span = (ImageSpan) spans.get(i);
			int start = numberEditText.getText().getSpanStart(span);
			int end = numberEditText.getText().getSpanEnd(span);

			// Each span's range is overwritten with the same number of placeholder characters, so
			// the offsets of later spans, which are read from the unchanged field, still line up
			// with the copy.
			StringBuilder spaces = new StringBuilder();
			for (int j = start; j < end; j++) {
				spaces.append("□");
			}

			updatedText.replace(start, end, spaces.toString());
		}

		// Dropping the placeholders leaves only the typed text, and full-width commas count as
		// separators; one trailing comma is cut so it yields no empty last entry.
		String numbers = updatedText.toString().replace("□", "").replace("，", ",");
		if (numbers.endsWith(",")) {
			numbers = numbers.substring(0, numbers.length() - 1);
		}

		String[] mobiles = numbers.split(",");
		// validNumbers is rebuilt on each call and skips blank entries; when an invalid entry
		// turns up, the list keeps only the valid entries before it. Example: "13812345678，12"
		// becomes "13812345678,12", 13812345678 is added, and "12" is returned.
		validNumbers.clear();
		for (String number : mobiles) {
			if (number.trim().length() > 0) {
				if (!this.isValidMobile(number)) {
					return number;
				}
				validNumbers.add(number);
			}
		}

		return null;
	}

	/**
	 * Each list stays null until onActivityCreated first runs, hence the checks.
	 */
	final void clearLists() {
		if (validNumbers != null) {
			validNumbers.clear();
		}

		if (names != null) {
			names.clear();
		}

		if (mobiles != null) {
			mobiles.clear();
		}

		if (spans != null) {
			spans.clear();
		}

		if (nameByMobile != null) {
			nameByMobile.clear();
		}
	}

	private boolean isValidMobile(String mobile) {
		// Compiled on first use and reused afterwards.
		if (mobilePattern == null) {
			mobilePattern = Pattern.compile(mobileRegex);
		}

		return mobilePattern.matcher(mobile).find() && mobile.length() == 11;
	}

	CarrierService dataManager = null;
	EditText numberEditText = null;
	EditText contentEditText = null;

	public void setShareSource(String source) {
		this.shareSource = source;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The lists outlive view recreation because they are created only on the first call.
		if (!initialized) {
			initialized = true;

			names = new ArrayList();
			mobiles = new ArrayList();
			validNumbers = new ArrayList();
			spans = new ArrayList();
			nameByMobile = new HashMap();
		}

		dataManager = this.getDataService();
		if (dataManager != null) {
			dataManager.addListener(this);
		}

		numberEditText = (EditText) rootView.findViewById(R.id.editText_share_friends);
		numberEditText.clearFocus();

		Bundle params = this.getArguments();
		if ((params != null) && (params.get("names") != null) && (params.get("mobiles") != null)) {
			String name = params.get("names").toString();
			String mobile = params.get("mobiles").toString();
			// Clearing the arguments keeps the same contacts from being added again the next time
			// this runs.
			getArguments().clear();

			if ((name != null) && (mobile != null)) {
				// The arguments hold list text such as "[Ann, Bob]". Brackets are stripped and
				// entries split on ", ", then names are paired with mobiles by index up to the
				// shorter array. A mobile already in nameByMobile keeps its first name.
				name = name.replace("[", "").replace("]", "");
				mobile = mobile.replace("[", "").replace("]", "");
				String[] nameArray = name.split(", ");
				String[] mobileArray = mobile.split(", ");

				if ((nameArray != null) && (mobileArray != null)) {
					for (int i = 0; (i < nameArray.length) && (i < mobileArray.length); i++) {
						String friendName = nameArray[i];
						String friendNumber = mobileArray[i];
						if (nameByMobile.get(friendNumber) == null) {
							nameByMobile.put(friendNumber, friendName);
							names.add(friendName.trim());
							mobiles.add(friendNumber);
						}
					}
				}
			}
		}

		numberEditText.addTextChangedListener(new ShareTextWatcher(this));

		// Span building is queued only when contacts came in.
		if (names.size() > 0) {
			handler.post(new ShareContactSpanBuilder(this));
		}

		contentEditText = (EditText) rootView.findViewById(R.id.editText_share_content);
		handler.post(new ShareTextUpdater(this));

		ImageView shareFriendsButton = (ImageView) rootView.findViewById(R.id.imageView_share_friends);
		shareFriendsButton.setOnClickListener(new OpenShareFriendsClickListener(this));

		Button submitButton = (Button) rootView.findViewById(R.id.button_share_submit);
		submitButton.setOnClickListener(new ShareSendClickListener(this));

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.share, container, false);
		return rootView;
	}

	@Override
	public void onDetach() {
		// Pairs with the addListener call in onActivityCreated.
		if (dataManager != null) {
			dataManager.removeListener(this);
		}

		super.onDetach();
	}
}
