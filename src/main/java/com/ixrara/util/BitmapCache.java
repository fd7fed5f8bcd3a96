/*
 * Loads a bitmap from an app asset URL or from a network URL, and keeps downloaded files in a
 * folder on external storage. The constructor sets up the cache folder when external storage
 * exists, and otherwise leaves `cacheDir` null, in which case every load streams straight from the
 * network. Cached files are reused whenever they exist and are never refreshed. Any failure is
 * logged, and `loadBitmap` returns null.
 */
package com.ixrara.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class BitmapCache {

	private Context context;
	
	public BitmapCache(Context context) {
		this.context = context;
		File sdcard = Environment.getExternalStorageDirectory();
		
		if(sdcard.exists()) {
			// The folder is under ".ucdata" and named after the package, so different apps keep
			// separate caches.
			cacheDir = new File(sdcard, ".ucdata/"+context.getPackageName());
			if(!cacheDir.exists()) {
				if(cacheDir.mkdirs())
					Log.d("ucapp","mkdir chaceDir success");
				else
					Log.d("ucapp","mkdir chaceDir failure");					
			}			
			
		} else {
			Log.d("ucapp","sd card not exists!");
		}
	}
	
	/**
	 * Field initializers run before the constructor body, so this null is set first and the
	 * constructor's assignment is kept.
	 */
	private File cacheDir = null;
	
	public Bitmap loadBitmap(String sUrl){
		BufferedInputStream bis = null;
		Bitmap b = null;
		try {
			// Asset URLs are read through `AssetManager`, using the path after the prefix, and are
			// never cached.
			if(sUrl.startsWith("file:///android_asset/")){			
				String filename = sUrl.substring("file:///android_asset/".length());
				
				Log.d("ucapp","get file from local "+filename);
				
				AssetManager am = context.getResources().getAssets();
				
				bis = new BufferedInputStream(am.open(filename), 8192);					
			} else {
				URL url = new URL(sUrl);				
				if(cacheDir == null || !cacheDir.exists()) {
					InputStream in = url.openStream();
					bis = new BufferedInputStream(in, 8192);
					Log.d("ucapp","get file from "+sUrl);
				} else {
					// cached copies are stored as <cacheDir>/<host>/<path and query, URL-encoded>
					String host = url.getHost();
					String file = url.getFile();
					// getFile keeps the query, so "/img/logo.png?v=2" becomes "%2Fimg%2Flogo.png%3Fv%3D2".
					// Same-named files in other folders of the host keep cached files of their own.
					file = URLEncoder.encode(file, "UTF-8");
	
					File sd_hostcache = new File(cacheDir, host);
					if (!sd_hostcache.exists()) {
						sd_hostcache.mkdirs();
					}
					File localFile = new File(sd_hostcache, file);
					
					Log.d("ucapp","get file from "+localFile.getPath());
					
					// A file that exists is used as is, with no check of its age or content.
					if (!localFile.exists()) {
						Log.d("ucapp","local file not found!get from "+sUrl);
						byte[] bytes = new byte[8192];					
						int read = 0;
						InputStream in = url.openStream();
						BufferedInputStream bufin = new BufferedInputStream(in, 8192);
						BufferedOutputStream out = null;
						boolean complete = false;
						try {
						out = new BufferedOutputStream(new FileOutputStream(localFile));
						
						read = bufin.read(bytes);
						while(read > 0) {
							out.write(bytes, 0 , read);
							read = bufin.read(bytes);
						}
						
						out.flush();
						out.close();
						complete = true;
						} finally {
							closeQuietly(bufin);
							// A partly written file is deleted, so a failed download does not
							// become a cache hit on the next call.
							if (!complete) {
								closeQuietly(out);
								localFile.delete();
							}
						}
					}
					bis = new BufferedInputStream(new FileInputStream(localFile), 8192);
				}
			}
			if(bis != null) {
				// `decodeStream` returns null for data it cannot decode, so the caller gets null
				// in that case too.
				b = BitmapFactory.decodeStream(bis);
				bis.close();
			}
		} catch (MalformedURLException e) {
			Log.d("ucapp",e.getMessage(),e);
		} catch (IOException e) {
			Log.d("ucapp",e.getMessage(),e);
		} catch (Exception e) {			
			Log.d("ucapp",e.getMessage(),e);
		}
		return b;
	}

	/**
	 * Used in cleanup paths, where a failure to close should only be logged and must not replace
	 * the original outcome.
	 */
	static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			Log.d("ucapp", "close failed", e);
		}
	}
}
