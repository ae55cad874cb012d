/*
 * Lays a RoundRelativeLayout out at 200x100, draws it onto a canvas that records each path passed
 * to clipPath, and probes the first recorded path as a region; drawing must also leave the canvas
 * save count unchanged.
 */
package com.calvoria.ij.view.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RoundRelativeLayoutTest {

    @Test
    public void drawsClippedToItsBoundsWithRoundCorners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RoundRelativeLayout layout = new RoundRelativeLayout(activity);
        layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 200, 100);
        List<Path> clips = new ArrayList<>();
        // Only calls of the clipPath(Path) overload are recorded; if draw never calls it,
        // clips.get(0) below throws.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public boolean clipPath(Path path) {
                clips.add(path);
                return super.clipPath(path);
            }
        };
        int saves = canvas.getSaveCount();

        layout.draw(canvas);

        // An unchanged count means each save made while drawing was restored.
        assertEquals(saves, canvas.getSaveCount());
        Region clip = new Region();
        clip.setPath(clips.get(0), new Region(0, 0, 200, 100));
        assertTrue(clip.contains(100, 50) && clip.contains(100, 0) && clip.contains(0, 50) && clip.contains(199, 50));
        // Edge midpoints pass but corner pixels don't, so every corner is rounded off rather than
        // square.
        assertFalse(clip.contains(0, 0) || clip.contains(199, 0) || clip.contains(0, 99) || clip.contains(199, 99));
    }
}
