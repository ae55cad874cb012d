/*
 * Robolectric tests for the GDT reward ads: RewardVideoAdWrapper, RewardVideoRetryAd, and
 * NativeRewardAd, which hands its loaded ad through ADShow's holder map to AdVideoActivity or its
 * landscape subclass. They check the event order: success on load, reward once the video has
 * played for AdServer.VIDEO_MILLIS, and close when the video is cancelled or closed. They also
 * check that showAd returns false when nothing is loaded, and how each ad works through a slot
 * code of dash-joined ids and retries failed loads after a delay. tearDown clears the static NO_AD
 * set of failing ids.
 */
package com.calvoria.ij.banner;

import static com.calvoria.ij.banner.GdtHost.content;
import static com.calvoria.ij.banner.GdtHost.idleFor;
import static com.calvoria.ij.banner.GdtHost.slot;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.util.AdHolder;
import com.calvoria.ij.v.view.AdNative2I2T;
import com.calvoria.ij.v.view.AdVideoActivity;
import com.calvoria.ij.v.view.AdVideoLandscapeActivity;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.comm.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/**
 * RewardVideoAdWrapper, RewardVideoRetryAd and NativeRewardAd with AdVideoActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class GdtRewardTest {
    private Activity activity;
    private final GdtHost.Heard heard = new GdtHost.Heard();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        AdServer.NO_AD.clear();
    }

    /**
     * The shown video's text names the code id it was loaded for.
     */
    private String shownVideo() {
        return ((TextView) content(ShadowDialog.getLatestDialog())).getText().toString();
    }

    @Test
    public void rewardVideoWrapperLoadsShowsRewardsAndCloses() throws Exception {
        RewardVideoAdWrapper ad = new RewardVideoAdWrapper(activity, false, "t", heard, slot("r1", 8));
        // Nothing is loaded yet, so showAd refuses and returns false.
        assertFalse(ad.showAd());
        ad.loadAd();
        idleFor(0);
        assertEquals(asList("success"), heard.events);
        // A loaded ad's expiry time lies in the future.
        assertTrue(ad.getExpireTimestamp().getTime() > System.currentTimeMillis());
        assertTrue(ad.showAd());
        // Playing for the full video length grants the reward; cancelling the video dialog
        // afterwards reports close.
        idleFor(AdServer.VIDEO_MILLIS);
        ShadowDialog.getLatestDialog().cancel();
        idleFor(0);
        assertEquals(asList("success", "reward", "close"), heard.events);
        // The shown ad is used up, so showAd stays false until another load.
        assertFalse(ad.showAd());
    }

    @Test
    public void rewardVideoWrapperTriesTheNextIdAfterAFailedLoadAndFailsAfterTheLast() throws Exception {
        AdServer.NO_AD.add("a");
        // Code "a-b" holds two ids: a fails, so the wrapper loads b, and auto show plays it, as
        // the video text "video: b" shows.
        RewardVideoAdWrapper ad = new RewardVideoAdWrapper(activity, true, "t", heard, slot("a-b", 8));
        idleFor(0);
        assertEquals(asList("success"), heard.events);
        assertEquals("video: b", shownVideo());

        AdServer.NO_AD.add("b");
        // With both ids now failing, loadAd(false) gives up after b, the last id, and reports a
        // single error.
        ad.loadAd(false);
        idleFor(0);
        assertEquals(asList("success", "error"), heard.events);
    }

    @Test
    public void retryAdLoadsShowsAndRewards() throws Exception {
        RewardVideoRetryAd ad = new RewardVideoRetryAd(activity, "t", heard, slot("r2", 8));
        ad.loadAd();
        idleFor(0);
        assertTrue(ad.showAd());
        idleFor(AdServer.VIDEO_MILLIS);
        ShadowDialog.getLatestDialog().cancel();
        idleFor(0);
        assertEquals(asList("success", "reward", "close"), heard.events);
        assertNotNull(ad.getExpireTimestamp());
    }

    @Test
    public void retryAdStartsAgainFromTheFirstIdAfterItsDelayAndGivesUpAfterThreeRounds() throws Exception {
        // Both ids fail in the first round, yet no error is reported; a later round is scheduled
        // instead.
        AdServer.NO_AD.addAll(asList("a", "b"));
        RewardVideoRetryAd ad = new RewardVideoRetryAd(activity, "t", heard, slot("a-b", 8));
        ad.loadAd();
        idleFor(0);
        assertTrue(heard.events.isEmpty());
        // a loads again, so within 20 s the next round, which starts from the first id, succeeds
        // with a.
        AdServer.NO_AD.remove("a");
        idleFor(20000);
        assertEquals(asList("success"), heard.events);
        ad.showAd();
        assertEquals("video: a", shownVideo());
        idleFor(AdServer.VIDEO_MILLIS);
        heard.events.clear();

        // With a failing again and b still failing, there is still no event after 20 s, and the
        // error arrives within the following 20 s.
        AdServer.NO_AD.add("a");
        ad.loadAd();
        idleFor(20000);
        assertTrue(heard.events.isEmpty());
        idleFor(20000);
        assertEquals(asList("error"), heard.events);
    }

    /**
     * Loads a native reward ad for a slot of the direction, shows it and plays it to the end in the
     * activity it opens.
     */
    private void playNativeReward(int direction, Class<? extends AdVideoActivity> activityClass) throws Exception {
        // Type 4 slot with code "m" plus the direction, so each direction loads its own id.
        NativeRewardAd ad = new NativeRewardAd(activity, "t", heard, slot("m" + direction, 4, direction));
        assertFalse(ad.showAd());
        ad.loadAd();
        idleFor(0);
        assertTrue(ad.showAd());
        // showAd starts the video activity rather than a dialog; the intent's class depends on the
        // slot's direction.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        // Builds the activity from that intent, so it finds the ad through the intent's "key"
        // extra in ADShow's holder map.
        AdVideoActivity video = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Reads private fields by name, so renaming them in AdVideoActivity breaks this test.
        AdNative2I2T paster = ReflectionHelpers.getField(video, "pasterView");
        NativeMediaADData shown = ReflectionHelpers.getField(video, "nativeAd");
        idleFor(0);
        assertTrue(shown.isPlaying());
        assertTrue(shown.isVolumeOn());
        ((View) ReflectionHelpers.getField(video, "volumeButton")).performClick();
        assertFalse(shown.isVolumeOn());
        idleFor(AdServer.VIDEO_MILLIS);
        // After the full play, the paster's close control finishes the activity; by then reward
        // and close have been heard.
        paster.closeView.performClick();
        assertTrue(video.isFinishing());
    }

    @Test
    public void nativeRewardPlaysInTheVideoActivityOfItsDirectionAndRewards() throws Exception {
        playNativeReward(1, AdVideoActivity.class);
        playNativeReward(2, AdVideoLandscapeActivity.class);
        assertEquals(asList("success", "reward", "close", "success", "reward", "close"), heard.events);
    }

    @Test
    public void theVideoActivityClosesAndFinishesForAnAdItCannotShow() {
        // A hand-built ad the activity can't show: the activity has to finish at once and tell the
        // listener only close.
        AdHolder holder = new AdHolder();
        holder.nativeAd = new NativeMediaADData(4, "Ad", "about Ad", "http://ad.example/icon.png",
                "http://ad.example/img.png", new ArrayList<String>(), false, 0, 0);
        holder.rewardListener = heard;
        // Stored under "k4"; the intent's "key" extra tells the activity which holder to take.
        ADShow.getInstance().putHolder("k4", holder);
        Intent intent = new Intent(activity, AdVideoActivity.class).putExtra("key", "k4");
        AdVideoActivity video = Robolectric.buildActivity(AdVideoActivity.class, intent).setup().get();
        assertTrue(video.isFinishing());
        assertEquals(asList("close"), heard.events);
    }

    @Test
    public void nativeRewardRetriesAFailedLoadTwiceAndTheActivityLeavesWithoutAnAd() throws Exception {
        // m1 always fails: nothing is reported after 20 s, the error comes within the next 20 s,
        // and there is no expiry since nothing loaded.
        AdServer.NO_AD.add("m1");
        NativeRewardAd ad = new NativeRewardAd(activity, "t", heard, slot("m1", 4));
        ad.loadAd();
        idleFor(20000);
        assertTrue(heard.events.isEmpty());
        idleFor(20000);
        assertEquals(asList("error"), heard.events);
        assertNull(ad.getExpireTimestamp());

        // A key with no holder in the map also makes the activity finish right away.
        Intent intent = new Intent(activity, AdVideoActivity.class).putExtra("key", "none");
        assertTrue(Robolectric.buildActivity(AdVideoActivity.class, intent).setup().get().isFinishing());
    }
}
