/*
 * Loads a reward video through the SDK for a slot whose position code may list several ids joined
 * by "-", retrying in rounds. A failed load moves on to the next id at once. After the last id, it
 * waits 20 seconds on retryHandler, and retryRunnable starts a new round from the first id. Once
 * retryCount has reached 3, the next failure goes to the listener. loadAd resets the round count
 * and must reach onSuccess before showAd will show anything; an error after a successful load goes
 * straight to the listener.
 */
package com.calvoria.ij.banner;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ARewardNative;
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

public class RewardVideoRetryAd extends ARewardNative {
    private RewardVideoAD rewardVideo;
    private String posId = "";
    /**
     * Round number, 1 after loadAd; only retryRunnable adds to it, and failures while it is below
     * 3 move on to the next id or schedule another round.
     */
    private int retryCount = 1;
    private Handler retryHandler = new Handler();
    /**
     * 20,000 ms between the end of one round and the start of the next.
     */
    private long retryDelay = 20 * 1000;
    /**
     * Set true by onADLoad and cleared by loadAd; it also decides whether onError retries or
     * reports at once.
     */
    private boolean adLoaded;
    private long loadTime;
    private List<String> posIdList;

    private String actionKey;
    private int orientation = -1;

    private RewardVideoRetryAd() {
    }

    /**
     * Unlike RewardVideoAdWrapper, this constructor never loads; the first load comes from the
     * caller's loadAd.
     */
    public RewardVideoRetryAd(Activity activity, String target, ADRewardListener listener, PlatformConfig slot) {
        this.slot = slot;
        this.activity = activity;
        this.listener = listener;
        this.target = target;

        checkActivity();

        isReport = ADShow.isRt(activity);
    }

    @Override
    public void loadAd() {
        // Drops any round still pending from an earlier cycle before the activity check, so an
        // early return below cannot leave an old retry to fire.
        retryHandler.removeCallbacks(retryRunnable);

        if (!CommonUtils.isActivityAlive(activity)) {
            if (listener != null)
                listener.onError(new ADError(-1, "Activity is not running"));

            return;
        }

        adLoaded = false;
        retryCount = 1;
        retryHandler.removeCallbacks(retryRunnable);

        // Restarts from the first id of the position code; an empty code leaves posId empty and
        // posIdList null.
        parsePosIds(activity);
        rewardVideo = new RewardVideoAD(activity, resolveAppId(), posId, new RewardVideoRetryListener());

        if (isReport)
            Reporter.reportEvent(activity, 1, 8, posId);

        rewardVideo.loadAD();
    }

    @Override
    public boolean showAd() {
        if (!CommonUtils.isActivityAlive(activity)) {
            Exception e = new Exception("Activity is not running");
            Logger.error("ad", "adrewardnative.show", e);
            return false;
        }

        // False for no loaded ad, one already shown, or one within a second of its elapsedRealtime
        // expiry; the caller must call loadAd again to get another.
        if (!adLoaded || rewardVideo == null || rewardVideo.hasShown() ||
                SystemClock.elapsedRealtime() >= rewardVideo.getExpireTimestamp() - 1000)
            return false;

        // adLoaded stays true after this, so a second call is refused only through hasShown.
        rewardVideo.showAD();

        if (isReport)
            Reporter.reportClick(activity, 1, 8, posId);

        return true;
    }

    @Override
    public Date getExpireTimestamp() {
        if (!adLoaded || rewardVideo == null)
            return null;

        // Converts the SDK's elapsedRealtime expiry to wall-clock time: with elapsedRealtime at
        // 100,000 ms and expiry at 1,900,000 ms, the date is now plus 1,800,000 ms.
        return new Date(System.currentTimeMillis() + rewardVideo.getExpireTimestamp() - SystemClock.elapsedRealtime());
    }

    @SneakyThrows
    private void checkActivity() {
        if (!CommonUtils.isActivityAlive(activity)) {
            if (listener != null)
                listener.onError(new ADError(-1, "Activity is not running"));

            Exception e = new Exception("Activity is not running");
            Logger.error("ad", "adrewardnative.precondition", e);
            throw e;
        }
    }

    /**
     * Unlike the version in RewardVideoAdWrapper, this moves posId itself and sets it empty when
     * no next id exists; onError takes the empty value to mean the round is over. Example: [a, b]
     * with posId a gives b, and with posId b gives empty.
     */
    private void nextPosId() {
        if (TextUtils.isEmpty(posId) || posIdList == null) {
            posId = "";
            return;
        }

        int idx = posIdList.indexOf(posId);
        if (idx >= 0 && idx < posIdList.size() - 1) {
            posId = posIdList.get(idx + 1);
        } else
            posId = "";
    }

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
     * Each load builds a new instance, but as an inner class every instance reads and changes the
     * outer fields such as posId, retryCount and rewardVideo.
     */
    class RewardVideoRetryListener implements RewardVideoADListener {
        @Override
        public void onADLoad() {
            adLoaded = true;
            // Cancels a round that may still be queued, so a late retry cannot replace the ad that
            // just loaded.
            retryHandler.removeCallbacks(retryRunnable);

            if (isReport)
                Reporter.reportImpression(activity, 1, 8, posId);

            if (listener != null)
                listener.onSuccess();
        }

        @Override
        public void onVideoCached() {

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
            if (listener != null)
                listener.onReward();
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
            if (listener != null)
                listener.onClose();
        }

        @Override
        public void onError(AdError adError) {
            // The SDK may call back without an error object; the report and listener still get one.
            if (adError == null)
                adError = new AdError(-1, "曝光错误");
            if (isReport)
                Reporter.reportWithCode(activity, 1, 8, posId, adError.getErrorMsg());

            // After a successful load, errors are final and reach the listener with no retry.
            if (adLoaded) {
                Exception e;
                if (adError == null)
                    e = new Exception("曝光错误");
                else
                    e = new Exception(adError.getErrorCode() + "," + adError.getErrorMsg());

                Logger.error("ad", "adrewardnative.onADError", e);
                if (listener != null)
                    listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            } else {
                // Example with [a, b] in round 1: a fails and b is loaded at once; b fails,
                // nextPosId empties posId, a new round is queued and posId goes back to a.
                if (retryCount < 3) {
                    nextPosId();
                    if (TextUtils.isEmpty(posId)) {
                        // no further position id: retry later starting from the first one
                        retryHandler.removeCallbacks(retryRunnable);
                        retryHandler.postDelayed(retryRunnable, retryDelay);
                        // posId goes back to the first ID, and nextPosId advances from there on
                        // the next failure. retryRunnable loads a new rewardVideo for it.
                        if (posIdList != null && posIdList.size() > 0)
                            posId = posIdList.get(0);

                        return;
                    }

                    adLoaded = false;
                    retryHandler.removeCallbacks(retryRunnable);

                    Exception e = new Exception(adError.getErrorCode() + "," + adError.getErrorMsg() + " next:" + posId);

                    Logger.error("ad", "adrewardnative.onADError", e);

                    // Fallback within the round: a new RewardVideoAD and listener for the next id,
                    // reported as a new request, while retryCount stays the same.
                    rewardVideo = new RewardVideoAD(activity, resolveAppId(), posId, new RewardVideoRetryListener());

                    if (isReport)
                        Reporter.reportEvent(activity, 1, 8, posId);

                    rewardVideo.loadAD();
                } else {
                    // Reached on the first failure once retryCount is 3. Example with [a, b]:
                    // round 1 tries a then b, round 2 after 20 s tries a then b, and in round 3
                    // the failure of a lands here, so b is not tried again.
                    Exception e = new Exception(adError.getErrorCode() + "," + adError.getErrorMsg());

                    Logger.error("ad", "adrewardnative.onADError", e);

                    // Cancels any round still queued so no load starts after the listener has been
                    // told of the failure.
                    retryHandler.removeCallbacks(retryRunnable);
                    if (listener != null)
                        listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
                }
            }
        }
    }

    /**
     * Counts a new round and loads a new rewardVideo for posId. It does nothing when none exists or
     * the activity is gone.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (CommonUtils.isActivityAlive(activity)) {
                if (rewardVideo != null) {
                    // retryCount rises only here, so it counts rounds rather than single loads.
                    retryCount++;
                    Logger.info("ad", "rewardLoadCount:" + retryCount);
                    if (isReport)
                        Reporter.reportEvent(activity, 1, 8, posId);
                    // A new RewardVideoAD is built rather than reloading the failed one; posId was
                    // set back to the first id when this run was scheduled.
                    rewardVideo = new RewardVideoAD(activity, resolveAppId(), posId, new RewardVideoRetryListener());
                    rewardVideo.loadAD();
                }
            } else {
                Logger.info("ad", "no invalid activiy");
            }
        }
    };
}
