/*
 * Adds no behaviour to TextView; its single (Context, AttributeSet) constructor is the one layout
 * inflation calls.
 */
package com.ralridor.animedia.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The TextView that the app's layouts use for its labels.
 */
public class PatchedTextView extends TextView {

    public PatchedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
