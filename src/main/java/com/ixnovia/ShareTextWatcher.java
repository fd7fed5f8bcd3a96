/*
 * Watcher on the recipient field that keeps the parallel spans, names and mobiles lists, plus the
 * nameByMobile map, in step with deletions. The other two callbacks are empty.
 */
package com.ixnovia;

import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;

class ShareTextWatcher implements TextWatcher {
    final ShareFragment fragment;

    ShareTextWatcher(ShareFragment fragment) {
        this.fragment = fragment;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // a deletion that covers a whole contact span removes that contact
        if (count != 0 && after == 0) {
            int end = count + start;

            for (int i = 0; i < this.fragment.spans.size(); ++i) {
                ImageSpan span = (ImageSpan) this.fragment.spans.get(i);
                int spanStart = this.fragment.numberEditText.getText().getSpanStart(span);
                int spanEnd = this.fragment.numberEditText.getText().getSpanEnd(span);
                // Span bounds are read before the change is applied. In the text AnnBo, deleting 3
                // to 5 matches Bo's span exactly and removes index 1 from each list.
                if (start == spanStart && end == spanEnd) {
                    this.fragment.spans.remove(i);
                    this.fragment.names.remove(i);
                    String mobile = (String) this.fragment.mobiles.get(i);
                    this.fragment.nameByMobile.remove(mobile);
                    this.fragment.mobiles.remove(i);
                }
            }
        }

    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void afterTextChanged(Editable s) {
    }
}
