/*
 * Runnable, posted once per icon by IconLoadThread, that sets a loaded bitmap on its ImageView.
 * When that view has a pending layout, it also clears the layout and makes the image visible.
 */
package com.ixnovia;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Map;

/**
 * 应用图片
 */
class IconApplier
	implements Runnable
{
	final Bitmap bitmap;
	final Map.Entry entry;
	final IconLoadThread loader;

	IconApplier(IconLoadThread thread, Map.Entry e, Bitmap b)
	{
		super();
		loader = thread;
		entry = e;
		bitmap = b;
	}

	public void run()
	{
		((ImageView) entry.getKey()).setImageBitmap(bitmap);
		// pendingImageLayouts is keyed by the same ImageView. A null lookup leaves the view's
		// visibility as it is.
		final LinearLayout layout = (LinearLayout) loader.parent.owner.fragment.pendingImageLayouts.get(entry.getKey());
		if(layout != null) {
			layout.removeAllViews();
			((ImageView) entry.getKey()).setVisibility(android.view.View.VISIBLE);
		}
	}
}
