/*
 * Handles a tap on a category row. It reads the row's map as JSON for its id and name, creates the
 * detail-list fragment once and reuses it, gives it that id and name, and shows it through the
 * fragment currently in fragment_container.
 */
package com.ixnovia;

import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// 设置分类list item 点击监听器
class PlayCategoryItemClickListener implements AdapterView.OnItemClickListener {
	final PlayCategoryFragment fragment;

	PlayCategoryItemClickListener(PlayCategoryFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Map map = (Map) fragment.categories.get(position);
		if (map != null) {
			try {
				JSONObject json = new JSONObject(map);
				// getInt and getString throw JSONException when a key is missing or cannot be
				// converted; the exception is logged and the tap is ignored.
				int categoryId = json.getInt("id");

				String categoryName = json.getString("name");

				Log.d(PlayCategoryFragment.TAG,categoryId + "--" + categoryName);
				
				if (fragment.detailListFragment == null) {
					fragment.detailListFragment = new PlayDetailListFragment();
				}
				// The fragment in the container performs the switch, so it must be a BaseFragment
				// for the cast to succeed.
				Fragment home = fragment.mainActivity.getSupportFragmentManager().findFragmentById(
						R.id.fragment_container);

				if (fragment.detailListFragment != null
						&& fragment.detailListFragment instanceof BaseFragment) {
					fragment.detailListFragment.setPosition(categoryId);
					fragment.detailListFragment.setData(categoryName);
					((BaseFragment) home).switchFragment(fragment.detailListFragment, true);
				}

			} catch (JSONException e) {
				Log.d(PlayCategoryFragment.TAG,null, e);
			}
		}

	}
}
