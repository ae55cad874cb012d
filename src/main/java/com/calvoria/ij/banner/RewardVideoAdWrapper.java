/*
 * Wraps the SDK's RewardVideoAD for one reward slot whose position code may list several ids
 * joined by "-". initAd loads the current posId. When that load fails,
 * RewardVideoEventListener.onError moves to the next id in the list and loads again, and the
 * listener gets an error only after the last id has failed. With autoShow set the ad is shown as
 * soon as it loads; otherwise showAd shows it later while it is unshown and unexpired. The SDK
 * gives its expiry on the elapsedRealtime clock, checked with a one-second margin.
 */
package com.calvoria.ij.banner;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AReward;
import com.calvoria.ij.util.CommonUtils;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.util.Reporter;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;

public class RewardVideoAdWrapper extends AReward {
    private RewardVideoAD rewardVideo;

    /**
     * True from onADLoad until the next initAd; loadAd and showAd both need it before they reuse
     * or show the loaded ad.
     */
    private boolean adLoaded;
    private boolean videoCached;
    /**
     * The id being loaded now, one element of posIdList; nextPosId and every Reporter call here
     * use it.
     */
    private String posId = "";

    /**
     * The position code split on "-", e.g. "a-b-c" gives [a, b, c]; null when the code is empty.
     */
    private List<String> posIdList;

    private RewardVideoAdWrapper() {
    }

    /**
     * Only autoShow starts loading here; otherwise nothing loads until loadAd. checkPrecondition
     * throws for a dead activity, but an empty position code only reaches the listener as an error
     * and construction goes on.
     */
    public RewardVideoAdWrapper(Activity activity, boolean autoShow, String target, ADRewardListener listener, PlatformConfig slot) {
        this.slot = slot;
        this.activity = activity;
        this.listener = listener;
        this.autoShow = autoShow;
        this.target = target;

        checkPrecondition();

        isReport = ADShow.isRt(activity);

        if (this.autoShow) {
            parsePosIds(activity);
            initAd();
        }
    }

    /**
     * Each call builds a new RewardVideoAD with its own listener and clears both flags. It loads
     * whatever posId holds, so parsePosIds or onError must set that first.
     */
    private void initAd() {
        rewardVideo = new RewardVideoAD(activity, resolveAppId(), posId, new RewardVideoEventListener());
        adLoaded = false;
        videoCached = false;
        reportRequest();
        rewardVideo.loadAD();
    }

    @Override
    public void loadAd() {
        // Reuses whatever autoShow mode was last set, by the constructor or an earlier
        // loadAd(boolean).
        loadAd(autoShow);
    }

    @Override
    public void loadAd(boolean autoShow) {
        // Stored first, because onADLoad reads autoShow when the load started below finishes.
        this.autoShow = autoShow;

        if (!CommonUtils.isActivityAlive(activity)) {
            reportError("Activity is not running");
            if (listener != null)
                listener.onError(new ADError(-1, "Activity is not running"));
            return;
        }

        // Three cases lead to a fresh load from the first id: nothing loaded yet, the loaded ad
        // already shown, or less than a second left before expiry. Otherwise the loaded ad is
        // reused, and with autoShow false the call does nothing and no listener callback follows.
        if (!adLoaded || rewardVideo == null) {
            parsePosIds(activity);
            initAd();
        } else {
            if (rewardVideo.hasShown()) {
                parsePosIds(activity);
                initAd();
                return;
            }

            // keep a one second margin before the ad expires
            if (SystemClock.elapsedRealtime() < rewardVideo.getExpireTimestamp() - 1000) {
                if (autoShow) {
                    rewardVideo.showAD();
                    reportShow();
                }
            } else {
                parsePosIds(activity);
                initAd();
            }
        }
    }

    private void reportRequest() {
        if (isReport)
            Reporter.reportEvent(activity, 1, 8, posId);
    }

    private void reportError(String s) {
        if (isReport)
            Reporter.reportWithCode(activity, 1, 8, posId, s);
    }

    private void reportShow() {
        if (isReport && isReport)
            Reporter.reportClick(activity, 1, 8, posId);
    }

    @Override
    public boolean showAd() {
        if (!CommonUtils.isActivityAlive(activity)) {
            Exception e = new Exception("Activity is not running");
            Logger.error("ad", "adreward.show", e);
            reportError("show -> Activity is not running");
            return false;
        }

        // The same freshness test as loadAd: false for no ad, an ad still loading, one already
        // shown, or one within a second of expiry; the caller then has to call loadAd to get
        // another.
        if (rewardVideo == null || !adLoaded || rewardVideo.hasShown() ||
                SystemClock.elapsedRealtime() >= rewardVideo.getExpireTimestamp() - 1000) {
            return false;
        }

        rewardVideo.showAD();
        reportShow();
        return true;
    }

    @Override
    public Date getExpireTimestamp() {
        if (rewardVideo == null || !adLoaded) {
            return null;
        }
        // The SDK expiry is on the elapsedRealtime clock, so the time left is added to the wall
        // clock: with elapsedRealtime at 100,000 ms and expiry at 1,900,000 ms, the date is now
        // plus 1,800,000 ms.
        return new Date(System.currentTimeMillis() + rewardVideo.getExpireTimestamp() - SystemClock.elapsedRealtime());
    }

    @SneakyThrows
    private void checkPrecondition() {
        if (!CommonUtils.isActivityAlive(activity)) {
            if (listener != null)
                listener.onError(new ADError(-1, "Activity is not running"));

            Exception e = new Exception("Activity is not running");
            Logger.error("ad", "adreward.precondition", e);
            throw e;
        }

        String id = slot.getPositionCode();
        if (id == null || id.length() == 0) {
            Logger.info("ad", "激励广告ID空");
            if (listener != null)
                listener.onError(new ADError(-1, "激励广告ID空"));
        }
    }

    /**
     * Returns the id after posId without changing posId, or an empty string when posId is empty,
     * the list is null, or posId is last or absent. indexOf finds the first match, e.g. [a, b, c]
     * with posId b gives c.
     */
    private String nextPosId() {
        String ret = "";
        if (TextUtils.isEmpty(posId) || posIdList == null)
            return ret;

        int idx = posIdList.indexOf(posId);
        if (idx >= 0 && idx < posIdList.size() - 1) {
            ret = posIdList.get(idx + 1);
        }

        return ret;
    }

    /**
     * Always restarts from the first id, so each loadAd path that calls it drops the fallback
     * progress of an earlier cycle; an empty code leaves posId empty and posIdList null, so
     * onError finds no next id.
     */
    private void parsePosIds(Context context) {
        posId = "";
        String positionId = slot.getPositionCode();

        if (!TextUtils.isEmpty(positionId)) {
            String[] arr = positionId.split("-");
            posIdList = new ArrayList<>(Arrays.asList(arr));
            posId = posIdList.get(0);
        } else {
            posIdList = null;
            Logger.error("ad", "激励视频广告ID空", new Exception("1->8-> null"));
        }
    }

    /**
     * The slot's own app id wins; only an empty one falls back to ADShow's lookup for this target.
     */
    private String resolveAppId() {
        if (CommonUtils.isEmpty(slot.getAppId()))
            return ADShow.getInstance().getAppId(activity, 8, target, 1);
        else
            return slot.getAppId();
    }

    /**
     * A new instance is made by each initAd, but as an inner class every instance reads the
     * wrapper's current fields, such as posId, rewardVideo and autoShow.
     */
    class RewardVideoEventListener implements RewardVideoADListener {
        @Override
        public void onADLoad() {
            adLoaded = true;
            if (isReport)
                Reporter.reportImpression(activity, 1, 8, posId);

            // With autoShow the ad is shown before the listener hears onSuccess.
            if (autoShow && rewardVideo != null && activity != null) {
                rewardVideo.showAD();
                reportShow();
            }

            if (listener != null)
                listener.onSuccess();
        }

        @Override
        public void onVideoCached() {
            videoCached = true;
        }

        @Override
        public void onADShow() {
            Logger.debug("ad", "激励广告显示");
        }

        @Override
        public void onADExpose() {
            Logger.debug("ad", "激励广告曝光");
        }

        @Override
        public void onReward() {
            Logger.info("ad", "激励广告激励发放");
            // The reward reaches the listener only while rewardVideo and activity are non-null.
            if (rewardVideo != null && activity != null) {
                if (listener != null)
                    listener.onReward();
            }
        }

        @Override
        public void onADClick() {
            if (isReport)
                Reporter.reportError(activity, 1, 8, posId);
        }

        @Override
        public void onVideoComplete() {
            Logger.debug("ad", "激励广告播放完成");
        }

        @Override
        public void onADClose() {
            if (rewardVideo != null && activity != null) {
                if (listener != null)
                    listener.onClose();
            }
        }

        @Override
        public void onError(AdError adError) {
            // Looked up before posId changes. Example with [a, b, c]: a fails and b loads; b fails
            // and c loads; c fails with no next id, so the error is logged, reported and sent to
            // the listener.
            String nextId = nextPosId();
            // The SDK may call back without an error object; the report and listener still get one.
            if (adError == null)
                adError = new AdError(-1, "曝光错误");

            if (TextUtils.isEmpty(nextId)) {
                Exception e;
                if (adError == null)
                    e = new Exception("曝光错误");
                else
                    e = new Exception(adError.getErrorCode() + "," + adError.getErrorMsg());

                Logger.error("ad", "adreward.onADError", e);
                reportError(adError.getErrorMsg());

                // The listener hears of a load failure only once, after the last id in the list
                // has failed.
                if (rewardVideo != null && activity != null) {
                    if (listener != null)
                        listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
                }
            } else {
                Exception e;
                if (adError == null)
                    e = new Exception("曝光错误,next:" + posId);
                else
                    e = new Exception(adError.getErrorCode() + "," + adError.getErrorMsg() + ",next:" + posId);

                Logger.error("ad", "adreward.onADError", e);
                reportError(adError.getErrorMsg());
                // Must come before initAd, which reads posId as the position id.
                posId = nextId;
                initAd();
            }
        }
    }
}
