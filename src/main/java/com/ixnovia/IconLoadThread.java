/*
 * Background thread that loads each pending task icon from its URL in turn and posts an
 * IconApplier for it, so each bitmap is set on the handler's thread.
 */
package com.ixnovia;

import android.graphics.Bitmap;

import java.util.Map;
import java.util.Set;

/**
 * 异步加载任务图标线程
 */
class IconLoadThread extends Thread {

	IconLoadThread(TaskTipsUpdater p) {
		super();
		parent = p;
	}

	public void run() {
		// 加载图标
		for (Map.Entry img : (Set<Map.Entry>) parent.owner.fragment.pendingImageUrls
				.entrySet()) {
			final Bitmap bitmap = parent.owner.fragment.taskManager
					.loadBitmap((String) img.getValue());
			parent.owner.fragment.handler.post(new IconApplier(this, img, bitmap));
		}
		// The flag is cleared once every apply has been posted, which can happen before the last
		// one has run.
		parent.owner.fragment.loading = false;
	}

	final TaskTipsUpdater parent;
}
