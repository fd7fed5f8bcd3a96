/*
 * Loads one product's details in the background for the detail fragment. It first posts
 * ShowLoadingRunnable to swap in the waiting view, then fetches the detail JSON and copies the
 * fields under "data" into the fragment's shared cache map. After that it starts ImageLoadThread,
 * which reads the cache and finally posts ShowDetailRunnable to fill in the page. A null response
 * instead posts a runnable that clears the waiting view and shows a short toast.
 */
package com.ixnovia;

import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

class DetailLoadThread extends Thread {
    final IntegralDetailFragment fragment;
    final int productId;

    DetailLoadThread(IntegralDetailFragment _fragment, int _productId) {
        this.fragment = _fragment;
        this.productId = _productId;
    }

    @Override
    public void run() {
        fragment.handler.post(new ShowLoadingRunnable(this));
        // This is a blocking fetch made on this thread, off the UI thread, which is why every UI
        // change goes through fragment.handler.
        String result = fragment.dataSource.getIntegralDetail(productId);
        if (result != null) {
            try {
                JSONObject js = new JSONObject(result);
                // If "data" is missing or is not an object, the cache is left untouched. The image
                // thread below still starts and works from whatever the cache already holds.
                js = js.optJSONObject("data");
                if (js != null) {
                    String image = js.optString("topImage", "");
                    String name = js.optString("name", "");
                    String summary = js.optString("summary", "");
                    String info = js.optString("info", "");
                    String brand = js.optString("brand", "");
                    // optInt falls back to the given 0 when the key is absent or not numeric, so a
                    // missing price reads as 0 points.
                    Integer integral = js.optInt("integrals", 0);
                    // With no default, optString returns an empty string for a missing key, and a
                    // JSON null comes back as the text "null". The puts below turn that text into
                    // an empty string.
                    String sender = js.optString("sender");
                    String instruction = js.optString("instruction");
                    Integer id = js.optInt("id");
                    // The image is stored as the base URL plus the path. An empty path still
                    // yields the base URL, which is non-empty, so ImageLoadThread's emptiness
                    // check does not skip it.
                    fragment.cache.put("image", fragment.dataSource.getBaseUrl() + image);
                    fragment.cache.put("name", "null".equals(name) ? "" : name);
                    fragment.cache.put("summary", "null".equals(summary) ? "" : summary);
                    fragment.cache.put("info", "null".equals(info) ? "" : info);
                    // Brand treats both "null" and an empty string as missing and stores a fixed
                    // placeholder text instead.
                    fragment.cache.put("brand", "null".equals(brand) || "".equals(brand) ? "暂无" : brand);
                    fragment.cache.put("integral", integral);
                    fragment.cache.put("sender", "null".equals(sender) ? "" : sender);
                    fragment.cache.put("instruction", "null".equals(instruction) ? "" : instruction);
                    fragment.cache.put("id", id);
                }
            } catch (JSONException e) {
                // A parse error is only logged. Execution falls through to start the image thread
                // with whatever fields were cached before the error.
                Log.d(IntegralDetailFragment.TAG, null, e);
            }

            // This runs only when a response came back.
            ImageLoadThread imageLoadThread = new ImageLoadThread(this);
            imageLoadThread.start();
        } else {
            // A failed request takes the loading view down and says so.
            fragment.handler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout) fragment.rootView.findViewById(R.id.linearLayout_waitting)).removeAllViews();
                    // The view removal and the toast sit inside the posted runnable because this
                    // thread is not the UI thread.
                    Toast.makeText(fragment.rootView.getContext(), "数据获取异常", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
