/*
 * Hour-view adapter that keeps ImageListAdapter's binding and only makes the duration column
 * visible on each row it returns.
 */
package com.ixnovia;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrara.util.ImageListAdapter;

import java.util.List;
import java.util.Map;

class CallDaysViewAdapter extends ImageListAdapter {
    final CallDaysViewFragment fragment;

    CallDaysViewAdapter(CallDaysViewFragment f, Context context,
            List<? extends Map<String, ?>> data, int resource, String[] from,
            int[] to, int defResource) {
        super(context, data, resource, from, to, defResource);
        fragment = f;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View v = super.getView(position, convertView, parent);
        final TextView textViewDuration = (TextView) v
                .findViewById(R.id.textView_call_days_item_time);
        // Done for every row, recycled or fresh, so the column shows whatever the layout's default
        // is.
        textViewDuration.setVisibility(View.VISIBLE);
        return v;
    }

}
