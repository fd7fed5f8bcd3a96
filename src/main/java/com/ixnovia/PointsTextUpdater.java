/*
 * Writes an HTML-styled summary into the points view. It highlights two numbers in the same
 * colour: the loader's point count and the number of goods rows. With 1200 points and 5 rows, the
 * highlighted figures are 1200 and 5.
 */
package com.ixnovia;

import android.text.Html;

import org.json.JSONArray;

class PointsTextUpdater implements Runnable {
    final PointsLoadThread loader;
    final JSONArray rows;

    PointsTextUpdater(PointsLoadThread thread, JSONArray jsonaray) {
        loader = thread;
        rows = jsonaray;
    }

    @Override
    public void run() {
        loader.pointsView.setText(Html.fromHtml((new StringBuilder()).
                append("\u5F53\u524D\u79EF\u5206\u4F59\u989D\u4E3A<font color='#f17377'>").append(loader.points
                        ).append("\u5206</font>,\u53EF\u5151\u6362<font color='#f17377'>").
                        append(rows.length()).append("\u79CD</font>\u5546\u54C1").toString()));
    }
}
