/*
 * Handles a tap on an article row. It reads the row's id and title, creates the detail fragment
 * once and reuses it, passes it the id and title, and shows it through the fragment in
 * fragment_container.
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
class PlayDetailListItemClickListener implements AdapterView.OnItemClickListener {
	final PlayDetailListFragment fragment;

	PlayDetailListItemClickListener(PlayDetailListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Map map = (Map) fragment.items.get(position);
		if (map != null) {
			try {
				JSONObject json = new JSONObject(map);
				// A missing or non-numeric id, or a missing title, throws JSONException; it is
				// logged and no screen is opened.
				int articalId = json.getInt("id");

				String articalName = json.getString("title");

				Log.d(PlayDetailListFragment.TAG,articalId + "--" + articalName);
				
				if (fragment.detailFragment == null) {
					fragment.detailFragment = new PlayDetailFragment();
				}
				// The current container fragment must be a BaseFragment, because the switch is
				// done by casting it.
				Fragment home = fragment.mainActivity.getSupportFragmentManager()
						.findFragmentById(R.id.fragment_container);

				if (fragment.detailFragment != null && fragment.detailFragment instanceof BaseFragment) {
					fragment.detailFragment.setPosition(articalId);
					fragment.detailFragment.setData(articalName);
					((BaseFragment) home).switchFragment(fragment.detailFragment, true);
				}

			} catch (JSONException e) {
				Log.d(PlayDetailListFragment.TAG,null, e);
			}
		}

	}
}
