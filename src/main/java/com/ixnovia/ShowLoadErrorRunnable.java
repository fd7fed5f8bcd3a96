/*
 * Runs on the UI thread and shows a short toast telling that fetching the data failed, using the
 * context of the loader's fragment root view.
 */
package com.ixnovia;

import android.widget.Toast;

class ShowLoadErrorRunnable implements Runnable {

	final AreaTrafficLoader loader;
	
	ShowLoadErrorRunnable(AreaTrafficLoader loader) {
		this.loader = loader;
	}

	@Override
	public void run() {
		Toast.makeText(loader.fragment.rootView.getContext(), "数据获取异常", Toast.LENGTH_SHORT).show();
	}
}
