/*
 * Turns a list of record maps into rows. It writes the record count into countView as "(n)", then
 * inflates one integral_my_item view per record, fills in name, formatted date and score, and
 * appends the view to the container. The inflation context and the date formatter come from the
 * owning fragment, and rows are appended without clearing the container, so a second run
 * duplicates them.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Renders the user's integral usage records into the container.
 */
class IntegralRecordRenderer implements Runnable {
    final IntegralExchangeFragment fragment;
    final TextView countView;
    final List records;
    final LinearLayout container;

    IntegralRecordRenderer(IntegralExchangeFragment fragment, TextView countView,
                           List records, LinearLayout container) {
        this.fragment = fragment;
        this.countView = countView;
        this.records = records;
        this.container = container;
    }

    @Override
    public void run() {
        // Example: three records give "(3)"; an empty list gives "(0)" and adds no rows.
        countView.setText("(" + records.size() + ")");
        for (Object recordObj : records) {
            // Each element must be a Map holding a String name, a Long date and an Integer score,
            // or these casts throw ClassCastException.
            Map record = (Map) recordObj;
            String name = (String) record.get("name");
            Long date = (Long) record.get("date");
            Integer score = (Integer) record.get("score");
            View recordView = View.inflate(fragment.rootView.getContext(),
                    R.layout.integral_my_item, null);
            ((TextView) recordView.findViewById(R.id.integral_my_name)).setText(name);
            TextView timeView = (TextView) recordView.findViewById(R.id.integral_my_time);
            // A missing date is shown as epoch millisecond 0 instead of failing on unboxing.
            timeView.setText(fragment.dateFormat.format(new Date(date == null ? 0 : date)));
            ((TextView) recordView.findViewById(R.id.integral_use_integral))
                    .setText(score + "\u5206");
            container.addView(recordView);
        }
    }
}
