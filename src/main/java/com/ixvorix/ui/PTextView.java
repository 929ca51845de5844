/*
 * A TextView that sets one font from the app's assets in each of its three constructors, so views
 * built in code and views inflated from XML look the same.
 */
package com.ixvorix.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class PTextView extends TextView{

    public PTextView(Context context) {
        super(context);
        setFont(context);
    }

    public PTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        setFont(context);
    }

    public PTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        setFont(context);
    }

    /**
     * Builds a new Typeface from the asset on every call, so each instance reads the font file
     * again.
     */
    private void setFont(Context context){
        Typeface typeface =
                Typeface.createFromAsset(context.getAssets(), "font/helvetica-normal.ttf");
        setTypeface(typeface);
    }
}
