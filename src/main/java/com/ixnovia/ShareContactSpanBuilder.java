/*
 * Runnable that rebuilds the recipient field from fragment.names. It joins the names with no
 * separator, then covers each name's characters with an ImageSpan drawn from an inflated
 * share_contact view. The spans list is refilled in the same order as names, and ShareTextWatcher
 * relies on that matching index.
 */
package com.ixnovia;

import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

class ShareContactSpanBuilder implements Runnable {
    final ShareFragment fragment;

    ShareContactSpanBuilder(ShareFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        this.fragment.spans.clear();
        StringBuilder builder = new StringBuilder();

        int start;
        for (start = 0; start < this.fragment.names.size(); ++start) {
            builder.append((String) this.fragment.names.get(start));
        }

        this.fragment.numberEditText.setText(builder.toString());
        // For names Ann and Bo the text is AnnBo. The loop below covers 0 to 3 with Ann's chip and
        // 3 to 5 with Bo's, advancing start by each name's length.
        SpannableString ss = new SpannableString(builder.toString());
        start = 0;

        for (int i = 0; i < this.fragment.names.size(); ++i) {
            String name = (String) this.fragment.names.get(i);
            View view = View.inflate(this.fragment.rootView.getContext(), R.layout.share_contact, null);
            ((TextView) view.findViewById(R.id.textView_share_contact_name)).setText(name);
            view.setDrawingCacheEnabled(true);
            // The inflated view has no parent, so it is measured and laid out by hand before
            // buildDrawingCache. This gives the cached bitmap the chip's measured size.
            view.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.buildDrawingCache();
            ImageSpan span = new ImageSpan(this.fragment.rootView.getContext(), view.getDrawingCache());
            ss.setSpan(span, start, start + name.length(), 17);
            start += name.length();
            this.fragment.spans.add(span);
        }

        this.fragment.numberEditText.setText(ss);
    }
}
