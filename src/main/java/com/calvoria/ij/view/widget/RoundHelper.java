package com.calvoria.ij.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * Clips a view's canvas to a rectangle of its size with 8dp round corners.
 */
public class RoundHelper {
    private final View host;
    private final float radius;
    private final Path path = new Path();

    public RoundHelper(View host, Context context) {
        this.host = host;
        this.radius = 8 * context.getResources().getDisplayMetrics().density;
    }

    public void setSize(int w, int h) {
        path.reset();
        path.addRoundRect(new RectF(0, 0, w, h), radius, radius, Path.Direction.CW);
        host.invalidate();
    }

    /**
     * Saves the canvas once and clips it; the caller restores it after drawing.
     */
    public void clip(Canvas canvas) {
        canvas.save();
        canvas.clipPath(path);
    }
}
