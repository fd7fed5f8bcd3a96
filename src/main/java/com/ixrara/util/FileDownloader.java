package com.ixrara.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import android.util.Log;
import android.util.SparseArray;

/**
 * One HTTP exchange with a URL. execute() sends the added parameters (as a form body when post is
 * on, the default, or as a query string when it is off) and keeps the reply code and text;
 * download(path, from) stores the body in a file from the given offset and reports its progress to
 * the listener.
 */
public class FileDownloader {

	private static final String TAG = "FileDownloader";

	private String url;
	private boolean post = true;
	private String charset = "UTF-8";
	private Map<String, String> params = new LinkedHashMap<String, String>();

	private int responseCode = -1;
	private String responseContent = null;

	/**
	 * Read by ProgressPoller: it reports while running is true and stopped is false.
	 */
	ProgressListener progressListener;
	volatile boolean running = false;
	volatile boolean stopped = false;

	public FileDownloader(String url) {
		this.url = url;
	}

	public void setPost(boolean post) {
		this.post = post;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void addParam(String name, String value) {
		params.put(name, value);
	}

	public void setListener(ProgressListener listener) {
		this.progressListener = listener;
	}

	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * The reply text of the last execute(), or null when there was no reply.
	 */
	public String getResponseContent() {
		return responseContent;
	}

	private String encodeParams() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> e = it.next();
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(e.getKey(), charset)).append('=');
			if (e.getValue() != null) {
				sb.append(URLEncoder.encode(e.getValue(), charset));
			}
		}
		return sb.toString();
	}

	/**
	 * Sends the request and reads the whole reply. A failure leaves the response code at -1 (or
	 * at the server's code) and the content null.
	 */
	public void execute() {
		responseCode = -1;
		responseContent = null;
		HttpURLConnection conn = null;
		try {
			String query = encodeParams();
			String target = url;
			if (!post && query.length() > 0) {
				target = url + (url.indexOf('?') == -1 ? "?" : "&") + query;
			}
			conn = (HttpURLConnection) new URL(target).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setUseCaches(false);
			if (post) {
				byte[] body = query.getBytes(charset);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int read;
				while ((read = in.read(buf)) != -1) {
					bytes.write(buf, 0, read);
				}
				in.close();
				responseContent = new String(bytes.toByteArray(), charset);
			}
		} catch (IOException e) {
			Log.d(TAG, "request failed: " + url, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Downloads the URL into path, writing from offset from (a Range request when from > 0).
	 * The listener hears onStart() once the transfer begins, updateProgress(position, total) about
	 * once a second through ProgressPoller, onComplete() when the file is complete, and
	 * onFailure(code) on failure (the HTTP code, or -1 for an I/O error).
	 */
	public void download(String path, long from) {
		HttpURLConnection conn = null;
		RandomAccessFile file = null;
		SparseArray<Long> values = new SparseArray<Long>();
		stopped = false;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (from > 0) {
				conn.setRequestProperty("Range", "bytes=" + from + "-");
			}
			int code = conn.getResponseCode();
			responseCode = code;
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				stopped = true;
				if (progressListener != null) {
					progressListener.onFailure(code);
				}
				return;
			}
			// A server that ignores the Range header sends the whole file from the start.
			long pos = (code == HttpURLConnection.HTTP_PARTIAL) ? from : 0L;
			long length = conn.getContentLength();
			long total = length < 0 ? -1L : pos + length;
			values.put(0, Long.valueOf(total));
			values.put(1, Long.valueOf(pos));

			file = new RandomAccessFile(path, "rw");
			file.seek(pos);
			running = true;
			if (progressListener != null) {
				progressListener.onStart();
				new ProgressPoller(this, values).start();
			}
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[8192];
			int read;
			while (!stopped && (read = in.read(buf)) != -1) {
				file.write(buf, 0, read);
				pos += read;
				values.put(1, Long.valueOf(pos));
			}
			in.close();
			file.setLength(pos);
			running = false;
			if (progressListener != null) {
				progressListener.updateProgress(pos, total < 0 ? pos : total);
				progressListener.onComplete();
			}
		} catch (IOException e) {
			Log.d(TAG, "download failed: " + url, e);
			running = false;
			stopped = true;
			if (progressListener != null) {
				progressListener.onFailure(-1);
			}
		} finally {
			running = false;
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
					Log.d(TAG, null, e);
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
