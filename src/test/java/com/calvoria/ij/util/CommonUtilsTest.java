/*
 * Checks CommonUtils' label helpers against fixed inputs, and checks that its toast helper shows a
 * message only while the given activity is alive. Ads are built as anonymous subclasses whose
 * getProgress returns a chosen percent, so label rules that add a download percent can be tested
 * without a real download. Robolectric's ShadowToast records the latest toast, so the absence of a
 * toast can be asserted.
 */
package com.calvoria.ij.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.nativ.NativeMediaADData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    /**
     * Builds a list ad whose isApp flag, status and progress are the only inputs that vary. The
     * anonymous subclass overrides getProgress to return the given percent, and the remaining
     * constructor arguments are fixed values.
     */
    static NativeADDataRef ref(boolean isApp, int status, int percent) {
        return new NativeADDataRef(1, "t", "d", null, null, null, isApp, status) {
            public int getProgress() { return percent; }
        };
    }

    /**
     * Same as ref, for the media ad type, which takes one more constructor argument, passed here
     * as 0.
     */
    static NativeMediaADData media(boolean isApp, int status, int percent) {
        return new NativeMediaADData(2, "t", "d", null, null, null, isApp, status, 0) {
            public int getProgress() { return percent; }
        };
    }

    @Test
    public void labelsFollowTheAppStatus() {
        // A null ad still yields a label rather than failing. A non-app ad and an app ad, both at
        // status 0, get different labels, so the isApp flag alone changes the result.
        assertEquals("……", CommonUtils.getButtonText(null));
        assertEquals("查看详情", CommonUtils.getButtonText(ref(false, 0, 0)));
        assertEquals("点击下载", CommonUtils.getButtonText(ref(true, 0, 0)));
        // At status 4, a progress of 35 is appended as "35%". With a progress of 0 the label
        // carries no number, so a zero percent is left out rather than shown as 0%.
        assertEquals("下载中35%", CommonUtils.getButtonText(ref(true, 4, 35)));
        assertEquals("下载中", CommonUtils.getButtonText(ref(true, 4, 0)));
        assertEquals("下载失败,点击重试", CommonUtils.getButtonText(ref(true, 16, 0)));
        // An app ad at status 3 gets the same label as a non-app ad.
        assertEquals("查看详情", CommonUtils.getButtonText(ref(true, 3, 0)));
        // Media labels come from a separate method. At status 1 the isApp flag picks between two
        // words, and at status 4 the label is only the percent.
        assertEquals("浏览", CommonUtils.getMediaButtonText(media(false, 1, 0)));
        assertEquals("启动", CommonUtils.getMediaButtonText(media(true, 1, 0)));
        assertEquals("35%", CommonUtils.getMediaButtonText(media(true, 4, 35)));
        assertEquals("安装", CommonUtils.getStatusText(8));
        assertEquals("浏览", CommonUtils.getStatusText(7));
        // Channel 4 maps to a name and channel 5 maps to the empty string, not to null. isEmpty
        // treats null as empty.
        assertEquals("FAD", CommonUtils.getChannelName(4));
        assertEquals("", CommonUtils.getChannelName(5));
        assertTrue(CommonUtils.isEmpty(null));
        // Only the shape of the timestamp is checked, a four-digit year followed by two-digit
        // fields, because its value changes on every run.
        assertTrue(CommonUtils.getCurrentTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void toastsOnlyOnALiveActivity() {
        // setup drives the activity through create, start and resume, so it counts as alive here.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        assertTrue(CommonUtils.isActivityAlive(activity));
        CommonUtils.showToast(activity, "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // The record is cleared first, so that a null latest toast below can only mean showToast
        // skipped the finished activity.
        ShadowToast.reset();
        activity.finish();
        // finish alone makes the activity count as not alive, before destroy has run. After
        // destroy it is still not alive, and null is also not alive.
        assertFalse(CommonUtils.isActivityAlive(activity));
        CommonUtils.showToast(activity, "late");
        assertNull(ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        assertFalse(CommonUtils.isActivityAlive(activity));
        assertFalse(CommonUtils.isActivityAlive(null));
    }
}
