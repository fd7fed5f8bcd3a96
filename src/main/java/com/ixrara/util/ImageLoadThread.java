/*
 * Loads one image URL for one list position in the background, then hands the bitmap to whichever
 * view is still registered for that position. It first waits for a free slot in the adapter's
 * activeLoads counter. Asset URLs are read directly. Network images are downloaded into a per-host
 * file under the adapter's cache directory and decoded from that file. Decoded bitmaps go into the
 * adapter's shared cache, and view updates are posted through its handler.
 */
package com.ixrara.util;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

class ImageLoadThread extends Thread {
    final int position;
    final ImageListAdapter adapter;
    final String url;

    ImageLoadThread(ImageListAdapter adapter,
			String url, int position) {
  	      this.adapter = adapter;
  	      this.url = url;
	      this.position = position;
	}

	public void run() {
		//等待空闲的加载线程名额
		while (true) 
		{
			// Polls every 100 ms until fewer than ten loads are active. The check and the
			// increment happen under one lock, so two threads cannot both take the last slot.
			synchronized ("synlock") {
				if (this.adapter.activeLoads < 10) {
					this.adapter.activeLoads++;
					break;
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		// Taken together with the check above, and given back after the catch blocks, so failed
		// loads also free their slot.
		try {
			// The cache is checked again because another thread may have loaded the same URL since
			// getView found it missing.
			if ((this.url != null)
					&& (this.url.length() > 0))
				if (this.adapter.bitmapCache.get(this.url) == null) {
					BufferedInputStream is = null;

					if (this.url.startsWith("file:///android_asset/")) {
						String localFilePath = this.url
								.substring("file:///android_asset/".length());
						AssetManager am = this.adapter.inflater.getContext()
								.getResources().getAssets();
						is = new BufferedInputStream(am.open(localFilePath),
								8192);
					} else {
						URL realurl = new URL(this.url);
						if ((this.adapter.cacheDir != null)
								&& (this.adapter.cacheDir.exists())) {
							String host = realurl.getHost();
							String fileName = realurl.getFile();
							// The cache file is named by the URL-encoded path and query inside a
							// folder per host, so same-named files in other folders keep their own.
							fileName = URLEncoder.encode(fileName, "UTF-8");
							File hostDir = new File(this.adapter.cacheDir, host);
							if (!hostDir.exists()) {
								hostDir.mkdirs();
							}
							File downloadFile = new File(hostDir, fileName);
							// 如果本地文件不存在，便从网络上读取并保存该文件
							Log.d("ucapp", "get file from "
									+ downloadFile.getPath());
							// Downloads only when no cached copy exists; later loads of the same
							// URL reuse the file without network access.
							if (!downloadFile.exists()) {
								Log.d("ucapp", "local file not found!get from "
										+ this.url);
								byte[] buffer = new byte[8192];
								int len = 0;
								InputStream gis = realurl.openStream();
								BufferedInputStream bgis = new BufferedInputStream(
										gis, 8192);
								BufferedOutputStream fos = null;
								boolean done = false;
								try {
									fos = new BufferedOutputStream(
											new FileOutputStream(downloadFile));
									for (len = bgis.read(buffer); len > 0; len = bgis
											.read(buffer)) {
										fos.write(buffer, 0, len);
									}
									fos.flush();
									fos.close();
									done = true;
								} finally {
									BitmapCache.closeQuietly(bgis);
									// The partial file is deleted on failure, because its
									// existence alone would make later loads skip the download.
									if (!done) {
										BitmapCache.closeQuietly(fos);
										downloadFile.delete();
									}
								}
							}
							// 无论如何都从文件中读取
							is = new BufferedInputStream(new FileInputStream(
									downloadFile), 8192);
						} else {
							is = new BufferedInputStream(realurl.openStream(),
									8192);
							Log.d("ucapp", "get file from " + this.url);
						}
					}

					// If decoding returns null, the bitmap is neither cached nor shown, and the
					// placeholder stays.
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					is.close();
					if (bitmap != null) {						
						this.adapter.bitmapCache.put(this.url, bitmap);
					}

					// Looked up only after decoding, so the image goes to the view registered for
					// this position now, or nowhere if getView has since moved that view to
					// another position.
					ImageView iv = (ImageView) this.adapter.pendingViews
							.get(this.position);
					if ((iv != null) && (bitmap != null)) {
						this.adapter.handler.post(new DownloadedBitmapRunnable(
								this, iv, bitmap));
					}
				} else {
					Log.d("ucapp", "othre thread already down file,value="
							+ this.url);
					Bitmap bitmap = (Bitmap) this.adapter.bitmapCache
							.get(this.url);
					ImageView iv = (ImageView) this.adapter.pendingViews
							.get(this.position);
					if ((iv != null) && (bitmap != null)) {
						this.adapter.handler.post(new CachedBitmapRunnable(
								this, iv, bitmap));
					}
				}
		} catch (MalformedURLException localMalformedURLException) {
			Log.e("ucapp", "bad image url: " + this.url, localMalformedURLException);
		} catch (IOException localException) {
			Log.d("ucapp", localException.getMessage(), localException);
		} catch (Exception localException) {
			Log.e("ucapp", "image load failed: " + this.url, localException);
		}
		synchronized ("synlock") {
			this.adapter.activeLoads--;
		}
	}

}
