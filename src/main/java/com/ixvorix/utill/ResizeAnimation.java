/*
 * Animates a view's height between two values by rewriting its LayoutParams height on every frame
 * and asking for a new layout. setParams must be called before the animation starts; otherwise
 * both fields stay 0 and the view's height is set to 0.
 */
package com.ixvorix.utill;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {
    private final View view;
    private int startHeight;
    private int deltaHeight;

    public ResizeAnimation(View view) {
        this.view = view;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // set view new height
        view.getLayoutParams().height = (int) (startHeight + deltaHeight * interpolatedTime);
        view.requestLayout();
    }

    public void setParams(int startHeight, int endHeight) {
        this.startHeight = startHeight;
        this.deltaHeight = endHeight - startHeight;
    }

    @Override
    public void setDuration(long durationMillis) {
        super.setDuration(durationMillis);
    }

    @Override
    public boolean willChangeBounds() {
        // Returning true tells the framework that bounds change, so layout is redone during the
        // animation.
        return true;
    }
}
