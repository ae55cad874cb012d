/*
 * Drives the AdNativeSplash countdown with Robolectric's main looper. setUp puts the splash on
 * screen with a hidden skip view and a listener that counts dismissals, then gives it a local PNG.
 * The tests advance the clock in fixed steps and check the skip label. They also check that the
 * splash dismisses once, when time runs out or skip is clicked, and that no second dismissal
 * follows.
 */
package com.calvoria.ij.v.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calvoria.ij.R;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADSplashListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdNativeSplashTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AdNativeSplash splash;
    private TextView skip;
    /**
     * Number of onDismissed calls. Each test starts from 0 because JUnit makes a new instance for
     * every test.
     */
    private int dismissed;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        splash = new AdNativeSplash(activity);
        activity.setContentView(splash);
        skip = new TextView(activity);
        skip.setText("Skip");
        skip.setVisibility(View.GONE);
        splash.setSkipView(skip);
        splash.setListener(new ADSplashListener() {
            public void onSuccess() {}
            public void onError(ADError error) {}
            public void onClicked() {}
            public void onDismissed() { dismissed++; }
            public void onTick(long millis) {}
        });
        splash.setImage(AdNativeViewsTest.png(tmp.newFile("splash.png")));
    }

    /**
     * idleFor advances the main looper's clock and runs every task due within that span, so
     * countdown ticks fire without real waiting.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void showsTheImageAndCountsDownToDismissed() throws Exception {
        // Waits for the image to load. Once it has, the skip view is visible and shows a count of
        // 5.
        AdNativeViewsTest.await(() -> ((android.widget.ImageView) splash.findViewById(R.id.n1_t2_img)).getDrawable() != null);
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertEquals("Skip 5", skip.getText().toString());
        // Worked times: after 2.5 s the label reads 4, after 4.5 s it reads 2, and by 6.5 s the
        // listener has been called once. Five more seconds bring no second call.
        idle(2500);
        assertEquals("Skip 4", skip.getText().toString());
        idle(2000);
        assertEquals("Skip 2", skip.getText().toString());
        assertEquals(0, dismissed);
        idle(2000);
        assertEquals(1, dismissed);
        idle(5000);
        assertEquals(1, dismissed);
    }

    @Test
    public void skipDismissesOnceAndStopsTheCountdown() {
        // Skip is clicked mid-countdown. The following 10 s of idle time show the countdown was
        // stopped, because a countdown still running would reach its end within that time.
        idle(2500);
        skip.performClick();
        assertEquals(1, dismissed);
        idle(10000);
        assertEquals(1, dismissed);
    }
}
