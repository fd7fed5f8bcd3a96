/*
 * Month-view list adapter that keeps ImageListAdapter's row binding, then shows the duration
 * column and underlines the date of each day that has statistics.
 */
package com.ixnovia;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrara.ixnovia.model.PriorityItem;
import com.ixrara.util.ImageListAdapter;

import java.util.List;
import java.util.Map;

class CallDaysAdapter extends ImageListAdapter {
    final CallDaysFragment fragment;

    CallDaysAdapter(CallDaysFragment f, Context context, List<? extends Map<String, ?>> data,
            int resource, String[] from, int[] to,
            int defResource) {
        super(context, data, resource, from, to, defResource);
        fragment = f;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View v = super.getView(position, convertView, parent);
        // The duration column is made visible on each row, new or recycled.
        final TextView textViewDuration = (TextView) v.findViewById(R.id.textView_call_days_item_time);
        textViewDuration.setVisibility(View.VISIBLE);
        // 当天有统计时给日期加下划线
        final PriorityItem item = fragment.stats
                .get(position + 1);
        // Row position 0 is day 1, hence the lookup with position + 1; days without an entry keep
        // plain text.
        if (item != null) {
            final TextView dateView = (TextView) v
                    .findViewById(R.id.textView_net_days_item_date);
            // The date text is wrapped in an underline tag and parsed back with Html.fromHtml, so
            // only the underline is added.
            dateView.setText(Html.fromHtml("<u>" + dateView.getText().toString()
                    + "</u>"));
        }
        return v;
    }

}
