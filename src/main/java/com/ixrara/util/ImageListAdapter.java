/*
 * Binds a list of maps to inflated row views, copying each value named in fromKeys into the view
 * whose id sits at the same index in toViewIds. An image view given a URL string shows the cached
 * bitmap if there is one. Otherwise it shows a placeholder while an ImageLoadThread fetches the
 * image. Those threads read this adapter's cache, cache directory, handler, load counter and
 * pendingViews directly.
 */
package com.ixrara.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ImageListAdapter extends BaseAdapter {
	protected LayoutInflater inflater;
	private String[] fromKeys;
	private int[] toViewIds;
	public List items;
	private int layoutId;
	Hashtable bitmapCache = null;
	/**
	 * Maps a position to the ImageView still waiting for that position's image. viewKeys is the
	 * reverse map, so when a recycled view is rebound, its old position's entry can be dropped.
	 */
	Hashtable pendingViews;
	File cacheDir = null;
	private Hashtable viewKeys;
	private int placeholderResId;
	private final String syncLock = "synlock";
	/**
	 * Bound to the thread that constructs the adapter, so the adapter must be built on a thread
	 * with a Looper, normally the UI thread. Loaders post their view updates through it.
	 */
	Handler handler = new Handler();
	private final int maxConcurrentLoads = 10; //允许同时加载的图片个数
	int activeLoads = 0; //正在加载图片的线程数
	
	public ImageListAdapter(Context context, List items, int layoutId,
			String[] fromKeys, int[] toViewIds, int placeholderResId) {
		inflater = LayoutInflater.from(context);
		this.items = items;
		this.layoutId = layoutId;
		this.fromKeys = fromKeys;
		this.toViewIds = toViewIds;
		this.bitmapCache = new Hashtable();
		this.pendingViews = new Hashtable();
		this.viewKeys = new Hashtable();
		this.placeholderResId = placeholderResId;
		//在SD卡上创建图片缓存目录
		File sdcard = Environment.getExternalStorageDirectory();
		if (sdcard.exists()) {
			this.cacheDir = new File(sdcard, ".ucdata/" + context.getPackageName());
			if (!this.cacheDir.exists()) {
				if (!this.cacheDir.mkdirs()) {
					Log.d("ucapp", "mkdir chaceDir failure");
				}
			}
		} else {
			Log.d("ucapp", "sd card not exists!");
		}
	}

	/**
	 * Starts one new thread per call; the thread waits for a free load slot itself.
	 */
	public void startLoad(String url, int position) {
		ImageLoadThread t = new ImageLoadThread(this, url, position);
		t.start();
	}

	public int getCount() {
		return this.items != null ? this.items.size() : 0;
	}

	public Object getItem(int arg0) {
		return (this.items != null) && (arg0 < this.items.size()) ? this.items
				.get(arg0) : null;
	}

	public long getItemId(int arg0) {
		return 0;
	}

	public View getView(int position, View view, ViewGroup arg2) {
		if (view == null) {
			view = this.inflater.inflate(this.layoutId, null);
		}

		// Positions past the end wrap around. For example, with 5 items, position 7 shows item 2.
		if (position >= this.items.size()) {
			position %= this.items.size();
		}

		for (int i = 0; i < this.fromKeys.length; ++i) {
			View v = view.findViewById(this.toViewIds[i]);
			if (v instanceof ImageView) {
				ImageView iv = (ImageView) v;
				Object data = ((Map) this.items.get(position))
						.get(this.fromKeys[i]);
				if (data instanceof String) {
					String url = (String) data;
					if ((url != null) && (url.length() > 0)) {
						Bitmap bitmap = (Bitmap) this.bitmapCache.get(url);
						if (bitmap == null) {
							iv.setImageResource(placeholderResId);
							// A recycled view may still be pending for its old position. Dropping
							// that entry keeps the old load from setting a stale image here; for
							// example, a view moved from position 3 to 15 no longer receives
							// position 3's bitmap.
							if (this.viewKeys.containsKey(iv)) {
								this.pendingViews.remove(viewKeys.get(iv));
							}
							this.viewKeys.put(iv, position);
							this.pendingViews.put(position, iv);
							this.startLoad(url, position);
						} else {
							// Unregisters the view so that a load still running for its earlier
							// position cannot replace the cached image it is about to show.
							Object oldKey = this.viewKeys.remove(iv);
							if (oldKey != null && this.pendingViews.get(oldKey) == iv) {
								this.pendingViews.remove(oldKey);
							}
							iv.setImageBitmap(bitmap);
						}
					} else {
						iv.setImageResource(this.placeholderResId);
					}
				} else if (data instanceof Integer) {
					iv.setImageResource(((Integer) data).intValue());
				} else if (data instanceof Drawable) {
					iv.setImageDrawable((Drawable) data);
				}
			} else if (v instanceof TextView) {
				TextView tv = (TextView) v;
				Object data = ((Map) this.items.get(position))
						.get(this.fromKeys[i]);
				if (data instanceof String)
					tv.setText((String) data);
				else if (data instanceof Integer)
					tv.setText(Integer.toString(((Integer) data).intValue()));
			} else if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				Object data = ((Map) this.items.get(position))
						.get(this.fromKeys[i]);
				if (data instanceof Integer)
					vg.setBackgroundResource(((Integer) data).intValue());
			} else {
				Log.d("ucapp", "not support object:" + view.toString());
			}
		}
		return view;
	}
}
