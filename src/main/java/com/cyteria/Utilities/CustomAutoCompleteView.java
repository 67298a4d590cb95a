package com.cyteria.Utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * The address field. Its adapter already holds the entries that the database matched, so they
 * are shown as given rather than filtered again.
 */
public class CustomAutoCompleteView extends AutoCompleteTextView {

    /**
     * Only the layout-inflation constructor exists, so this view can be built from XML but not in
     * code from a Context alone.
     */
    public CustomAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // An empty filter keeps every item of the adapter.
        super.performFiltering("", keyCode);
    }
}
