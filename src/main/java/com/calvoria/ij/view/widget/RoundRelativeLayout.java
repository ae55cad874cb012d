/*
 * Clips a RelativeLayout's drawing through a RoundHelper. onLayout passes the helper the view's
 * size after every layout pass. draw applies the helper's clip before drawing the layout and its
 * children, then restores the canvas.
 */
package com.calvoria.ij.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RoundRelativeLayout extends RelativeLayout {
    private RoundHelper roundHelper;

    public RoundRelativeLayout(Context context, AttributeSet attrs){
        super(context,attrs);

        // Each constructor creates the helper, so it exists before any layout or draw call.
        if (roundHelper == null) {
            roundHelper = new RoundHelper(this, getContext());
        }
    }

    public RoundRelativeLayout(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs,defStyle);

        if (roundHelper == null) {
            roundHelper = new RoundHelper(this, getContext());
        }
    }

    public RoundRelativeLayout(Context context) {
        super(context);

        if (roundHelper == null) {
            roundHelper = new RoundHelper(this, getContext());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int w = getWidth();
        int h = getHeight();

        // The size is read after super.onLayout, so the helper gets the final dimensions on every
        // pass, even when they are unchanged.
        roundHelper.setSize(w, h);
    }

    @Override
    public void draw(Canvas canvas) {
        // canvas.restore after super.draw pops one saved state, so any change to clip has to keep
        // that pairing intact.
        roundHelper.clip(canvas);
        super.draw(canvas);
        canvas.restore();
    }
}
