/*
 * Checks the native ad card views in three ways. Each card layout must show the title, text, image
 * and logo it is given under the view ids it defines; video cards must start playback and pause it
 * while their bar is shown; and paster views must honour the muted flag and switch their media
 * area between a small and a full layout. png and await are shared helpers, also used by the
 * splash and list adapter tests. png makes a local image, and await spins the main looper until an
 * asynchronous image load lands.
 */
package com.calvoria.ij.v.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvoria.ij.R;
import com.qq.e.ads.nativ.NativeMediaADData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdNativeViewsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;
    private String image;

    @Before
    public void setUp() throws IOException {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each test gets a fresh PNG file in the temporary folder, which the rule deletes after
        // the test.
        image = png(tmp.newFile("ad.png"));
    }

    /** A local image, as android-query loads it from a path the same way as from a URL. */
    public static String png(File file) throws IOException {
        // Writes a 4x4 ARGB bitmap as PNG. PNG is lossless, so the quality of 100 is ignored.
        // try-with-resources closes the stream before the path is returned, so the file is
        // complete when a loader reads it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** Runs the main looper until android-query's loader thread has answered. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times with a 10 ms sleep each round, about 5 s in all, and idles the
        // main looper each round so that posted results are delivered. The final assert turns a
        // timeout into a test failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void cardsShowTitleTextImageAndLogoUnderTheirIds() throws Exception {
        // card, then the ids of its title, text and image, from the generated R
        Object[][] cards = {
                {new AdNativeBanner(activity), R.id.n1_t2_title, R.id.n1_t2_desc, R.id.n3_img1},
                {new AdNative1Image2Text(activity), R.id.n1_t2_title, R.id.n1_t2_desc, R.id.n1_t2_img},
                {new AdNative2Image2Text(activity), R.id.n2_t2_title, R.id.n2_t2_desc, R.id.n2_t2_img2},
                {new AdNative2Image2Text2(activity), R.id.n2_t2_title, R.id.n2_t2_desc, R.id.n2_t2_img2},
                {new AdNative3Image(activity), R.id.n3_title, R.id.n3_desc, R.id.n3_img3},
        };
        // All five cards share one page attached to the activity. The first loop sets content on
        // every card before the second loop checks any of them.
        LinearLayout page = new LinearLayout(activity);
        activity.setContentView(page);
        for (Object[] card : cards) {
            AdNativeView view = (AdNativeView) card[0];
            page.addView((View) view);
            // Title and text embed the id they should appear under, so a value shown under the
            // wrong id fails the check. Three images are passed to every card because the
            // three-image card is checked at its third image view.
            view.setTitle("Title " + card[1]);
            view.setText("Text " + card[2]);
            view.setImages(Arrays.asList(image, image, image));
            view.setBigImage(image);
            view.setLogoImage(image);
        }
        for (Object[] card : cards) {
            View view = (View) card[0];
            assertEquals("Title " + card[1], ((TextView) view.findViewById((int) card[1])).getText().toString());
            assertEquals("Text " + card[2], ((TextView) view.findViewById((int) card[2])).getText().toString());
            ImageView picture = view.findViewById((int) card[3]);
            // Every card is expected to show its logo under R.id.n2_t2_img, even cards whose other
            // ids use a different prefix.
            ImageView logo = view.findViewById(R.id.n2_t2_img);
            // Both the picture and the logo load asynchronously, so the check waits for both
            // drawables.
            await(() -> picture.getDrawable() != null && logo.getDrawable() != null);
            assertEquals(View.VISIBLE, logo.getVisibility());
        }
    }

    @Test
    public void videoCardPlaysTheAdAndTheBarPausesAndResumesIt() {
        AdNative2Image2Text card = new AdNative2Image2Text(activity);
        activity.setContentView(card);
        // The local image file is used for both image arguments of the video ad.
        NativeMediaADData ad = new NativeMediaADData(2, "Video", "Text", image, image, null, false, 0, 15000);
        card.playVideo(ad, true, true, false);
        // Playback is expected only after the main looper runs, so the looper is idled before
        // asserting.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ad.isPlaying());
        assertEquals(View.VISIBLE, card.mediaView.getVisibility());

        // Showing the bar pauses the ad and hiding the bar resumes it.
        card.showBar();
        assertFalse(ad.isPlaying());
        card.hideBar();
        assertTrue(ad.isPlaying());
    }

    @Test
    public void pasterViewsPlayAMutedVideoWithoutSoundAndAnUnmutedOneWithSound() {
        // Each muted setting is tried on both paster view types, four cases in all. The assertion
        // message names the class and the flag, so a failing case can be identified.
        for (boolean muted : new boolean[]{true, false}) {
            for (AdNativePasterView paster : new AdNativePasterView[]{new AdNative2I2T(activity), new AdNative3I(activity)}) {
                activity.setContentView(paster);
                NativeMediaADData ad = new NativeMediaADData(2, "Video", "Text", image, image, null, false, 0, 15000);
                // Volume must be on exactly when muted is false.
                paster.setNativeAd(ad, true, muted, false, null);
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue(ad.isPlaying());
                assertEquals(paster.getClass().getSimpleName() + " muted " + muted, !muted, ad.isVolumeOn());
            }
        }
    }

    @Test
    public void pasterViewsFillTheScreenInFullModeAfterTheSmallWindowAndGoBack() {
        AdNative2I2T two = new AdNative2I2T(activity);
        AdNative3I three = new AdNative3I(activity);
        // For each paster, the views whose height follows the mode: the media view with its cover
        // view for one, and the media view with its image row for the other.
        View[][] views = {{two.mediaView, two.coverView}, {three.mediaView, three.imageRow}};
        AdNativePasterView[] pasters = {two, three};
        for (int i = 0; i < pasters.length; i++) {
            // Mode 1 is set before mode 2, so the switch starts from the small layout. Mode 2
            // makes both views MATCH_PARENT tall, and going back to mode 1 restores WRAP_CONTENT.
            pasters[i].setMediaViewLayoutParams(1);
            pasters[i].setMediaViewLayoutParams(2);
            for (View view : views[i]) {
                assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
            }
            pasters[i].setMediaViewLayoutParams(1);
            for (View view : views[i]) {
                assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, view.getLayoutParams().height);
            }
        }
    }
}
