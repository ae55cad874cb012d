/*
 * Full-screen activity that shows one native media ad, found by an intent key, and reports the
 * outcome to a reward listener. onCreate takes the ad and listener from the shared holder and
 * registers a receiver on that key. onStart builds the ad view once, moves its countdown and close
 * controls into the black root layout, and adds a volume toggle and, for app ads, a download bar.
 * It then starts or preloads the video. Play completion marks the reward, and a resume restarts
 * the ad only before that point. The close control or onDestroy release the ad, holder and
 * receiver.
 */
package com.calvoria.ij.v.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calvoria.ij.util.AdHolder;
import com.calvoria.ij.util.CommonUtils;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.util.ResourceIds;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeMediaPasterListener;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.view.widget.RoundRelativeLayout;
import com.qq.e.ads.nativ.NativeMediaADData;

public class AdVideoActivity extends Activity {
    private final String TAG = AdVideoActivity.class.getSimpleName();

    private RelativeLayout rootLayout;

    /**
     * Null unless the ad is an app ad and createAdBar finished without throwing; made visible only
     * 3 s after playback starts.
     */
    private RoundRelativeLayout adBar;
    private AdNativePasterView pasterView = null;
    /**
     * Set only inside createAdBar; the status receiver checks it for null before writing status
     * text.
     */
    private TextView downloadButton;

    private AppStatusReceiver statusReceiver;

    private NativeMediaADData nativeAd;
    private ADRewardListener rewardListener;
    private String adKey;

    /**
     * Starts true; each volume tap flips it and passes the new value to the ad.
     */
    private boolean volumeOn = true;

    private TextView volumeButton;
    private ImageView volumeIcon;
    private RelativeLayout volumeLayout;

    /**
     * Set by onPlayComplete; while true, onResume skips resuming the ad, and startVideo clears it
     * again.
     */
    private boolean rewarded =false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView; the platform throws if content is
        // already set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootLayout = new RelativeLayout(this);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setBackgroundColor(Color.parseColor("#000000"));
        setContentView(rootLayout, params);

        // The same key selects the ad holder, serves as the only broadcast action this activity
        // listens for, and is handed back through removeHolder in onDestroy.
        adKey = getIntent().getStringExtra("key");
        Object ad = ADShow.getInstance().getHolder(adKey);
        // Without a holder both nativeAd and rewardListener stay null, so onStart just finishes
        // with no callback.
        if (ad != null){
            AdHolder holder = (AdHolder) ad;
            nativeAd = holder.nativeAd;
            rewardListener = holder.rewardListener;
        }

        statusReceiver = new AppStatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(adKey);
        // The receiver lives as long as the activity and is unregistered in onDestroy.
        registerReceiver(statusReceiver, filter);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // finish is called before the error is reported, and nothing else is built.
        if (this.nativeAd == null) {
            finish();
            if (rewardListener != null) {
                rewardListener.onError(new ADError(-1, "无视频数据"));
            }
            return;
        }
        // The guard makes the build run once; a later onStart after a stop and start reuses the
        // existing views.
        if (this.pasterView == null) {
            // Type 3 shows the image list and types 1 and 2 a single cover image, with the media
            // view hidden in both. Any other type leaves pasterView null: onClose is reported and
            // the activity finishes.
            if (this.nativeAd.getAdPatternType() == 3) {
                AdNative3I view = new AdNative3I(this);
                view.setImages(nativeAd.getImgList());
                view.mediaView.setVisibility(View.GONE);
                view.imageRow.setVisibility(View.VISIBLE);

                view.closeView.setOnClickListener(new CloseClickListener(view, nativeAd));
                pasterView = view;
            } else if (this.nativeAd.getAdPatternType() == 1 || this.nativeAd.getAdPatternType() == 2) {
                AdNative2I2T view = new AdNative2I2T(this);
                view.setMediaImage(nativeAd.getImgUrl());
                view.mediaView.setVisibility(View.GONE);
                view.coverView.setVisibility(View.VISIBLE);
                view.closeView.setOnClickListener(new CloseClickListener(view, nativeAd));
                pasterView = view;
            }
            if (pasterView != null) {

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

                rootLayout.addView(pasterView, layoutParams);
                // The countdown and close views start inside pasterView's layout, and a view can
                // have only one parent. Each one is detached before rootLayout adds it, or addView
                // would throw.
                ViewGroup parent = (ViewGroup) pasterView.countdownView.getParent();
                parent.removeView(pasterView.countdownView);
                RelativeLayout.LayoutParams timelayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Example: 10 dp at density 3 gives 30 px, applied on all four sides of the
                // top-right countdown.
                int margin = dpToPx(this, 10f);
                timelayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                timelayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                timelayoutParams.setMargins(margin, margin, margin, margin);
                try {
                    rootLayout.addView(pasterView.countdownView, timelayoutParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                parent = (ViewGroup) pasterView.closeView.getParent();
                parent.removeView(pasterView.closeView);
                // The close control is a 28 dp square pinned 10 dp from the top-left, opposite the
                // countdown.
                RelativeLayout.LayoutParams cllayoutParams = new RelativeLayout.LayoutParams(dpToPx(this, 28f), dpToPx(this, 28f));
                cllayoutParams.topMargin = dpToPx(this, 10f);
                cllayoutParams.leftMargin = dpToPx(this, 10f);
                cllayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                cllayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                try {
                    rootLayout.addView(pasterView.closeView, cllayoutParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                volumeLayout = new RelativeLayout(this);
                RelativeLayout.LayoutParams volumeLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                volumeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // The volume group is anchored by the countdown's id, so it sits just left of it
                // along the top edge.
                volumeLayoutParam.addRule(RelativeLayout.LEFT_OF, pasterView.countdownView.getId());
                volumeLayoutParam.topMargin = dpToPx(this, 5f);
                rootLayout.addView(volumeLayout, volumeLayoutParam);

                RelativeLayout.LayoutParams volumeButtonParams = new RelativeLayout.LayoutParams(dpToPx(this, 40f), dpToPx(this, 30f));
                volumeButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                volumeButton = new TextView(this);
                volumeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                volumeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap flips volumeOn, applies it to the ad and swaps the drawable to
                        // match. If the drawable lookup throws, the icon is hidden and a text
                        // label is shown instead.
                        if (nativeAd != null) {
                            volumeOn = !volumeOn;
                            nativeAd.setVolumeOn(volumeOn);
                            try {
                                volumeIcon.setBackgroundResource(volumeOn ? AdVideoActivity.this.getDrawableId("gdt_ic_volume_off") : AdVideoActivity.this.getDrawableId("gdt_ic_volume_on"));
                                volumeIcon.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                volumeIcon.setVisibility(View.GONE);
                                volumeButton.setText(volumeOn ? "关" : "开");
                            }
                        }
                    }
                });
                // setBackground exists from API 16; older devices fall back to
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    volumeButton.setBackground(createVolumeBackground());
                } else {
                    volumeButton.setBackgroundDrawable(createVolumeBackground());
                }
                volumeLayout.addView(volumeButton, volumeButtonParams);

                //volume icon
                volumeIcon = new ImageView(this);
                // This uses the same fallback as the click handler: without the drawable, the icon
                // is hidden and the button shows text.
                try {
                    volumeIcon.setBackgroundResource(getDrawableId("gdt_ic_volume_off"));
                } catch (Exception e) {
                    e.printStackTrace();
                    volumeIcon.setVisibility(View.GONE);
                    volumeButton.setText("关");
                }
                RelativeLayout.LayoutParams viconLayoutParams = new RelativeLayout.LayoutParams(dpToPx(this, 23f), dpToPx(this, 20f));
                viconLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                volumeLayout.addView(volumeIcon, viconLayoutParams);
                // App ads get the bar, which takes the clicks; for other ads the whole paster view
                // forwards them. If createAdBar throws, adBar is reset to null, so no bar is
                // revealed and no click listener is set on the paster view.
                if (this.nativeAd.isAPP()) {
                    try {
                        createAdBar();
                    } catch (Exception e) {
                        e.printStackTrace();
                        adBar = null;
                    }
                } else {
                    pasterView.setOnClickListener(new AdClickListener(nativeAd));
                }
                pasterView.setMediaViewLayoutParams(getResources().getConfiguration().orientation);
                // Exposure is reported only after the paster view has been added to rootLayout.
                nativeAd.onExposured(pasterView);
                // pattern type 2 is the video ad
                if (this.nativeAd.getAdPatternType() != 2) {
                    // For non-video types the close delay is 5, and the volume controls are hidden
                    // with INVISIBLE, so they keep their space.
                    this.pasterView.setDelayShowClosed(5);
                    volumeButton.setVisibility(View.INVISIBLE);
                    volumeIcon.setVisibility(View.INVISIBLE);
                } else {
                    this.pasterView.setDelayShowClosed(-1);
                    // If the video is not loaded yet, a preload is requested instead. A later
                    // broadcast on adKey without an appstatus extra then calls startVideo.
                    if (this.nativeAd.isVideoLoaded()) {
                        startVideo();
                    } else {
                        this.nativeAd.preLoadVideo();
                    }
                }
            } else {
                // An unsupported pattern type is reported as a close, not as an error.
                if (rewardListener != null) {
                    rewardListener.onClose();
                }
                finish();
            }
        }
    }

    private void createAdBar() {
        RoundRelativeLayout adBar = new RoundRelativeLayout(this);

        adBar.setBackgroundColor(Color.parseColor("#ccffffff"));
        ImageView appIcon = new ImageView(this);
        appIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        // The ids come from resource names so that the RelativeLayout rules below can point at the
        // icon, button and title.
        appIcon.setId(getViewId("n1_t2_img"));
        int spacing = dpToPx(this, 15f);
        int iconSize = dpToPx(this, 64f);
        RelativeLayout.LayoutParams appiconLayoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        appiconLayoutParams.setMargins(spacing, spacing, dpToPx(this, 10f), spacing);
        appiconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        appiconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        adBar.addView(appIcon, appiconLayoutParams);

        downloadButton = new TextView(this);
        downloadButton.setId(getViewId(("n1_t2_btn")));
        downloadButton.setTextColor(Color.WHITE);
        downloadButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        downloadButton.setText("下载");
        downloadButton.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            downloadButton.setBackground(createDownloadBackground());
        } else {
            downloadButton.setBackgroundDrawable(createDownloadBackground());
        }

        RelativeLayout.LayoutParams downloadLayoutParams = new RelativeLayout.LayoutParams(dpToPx(this, 70f), dpToPx(this, 30f));
        downloadLayoutParams.setMargins(0, 0, dpToPx(this, 10f), 0);
        downloadLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        downloadLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        adBar.addView(downloadButton, downloadLayoutParams);

        TextView appName = new TextView(this);
        appName.setText(nativeAd.getTitle());
        appName.setId(getViewId("n1_t2_title"));
        appName.setTextColor(Color.BLACK);
        appName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        appName.setMaxLines(1);
        appName.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams appNameLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The title is top-aligned with the icon and placed between icon and download button, on
        // one line with an end ellipsis.
        appNameLayoutParams.addRule(RelativeLayout.ALIGN_TOP, getViewId("n1_t2_img"));
        appNameLayoutParams.addRule(RelativeLayout.RIGHT_OF, getViewId("n1_t2_img"));
        appNameLayoutParams.addRule(RelativeLayout.LEFT_OF, getViewId("n1_t2_btn"));
        appNameLayoutParams.setMargins(0, 0, 0, 0);
        adBar.addView(appName, appNameLayoutParams);

        TextView appAbstract = new TextView(this);
        appAbstract.setText(nativeAd.getDesc());
        appAbstract.setId(getViewId("n1_t2_desc"));
        appAbstract.setTextColor(Color.BLACK);
        appAbstract.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        appAbstract.setMaxLines(2);
        appAbstract.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams appAbstractlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The description is left-aligned with the title and bottom-aligned with the icon, with at
        // most two lines.
        appAbstractlp.addRule(RelativeLayout.ALIGN_LEFT, getViewId("n1_t2_title"));
        appAbstractlp.addRule(RelativeLayout.ALIGN_BOTTOM, getViewId("n1_t2_img"));
        appAbstractlp.addRule(RelativeLayout.LEFT_OF, getViewId("n1_t2_btn"));
        appAbstractlp.setMargins(0, 0, 0, dpToPx(this, 2f));
        adBar.addView(appAbstract, appAbstractlp);

        this.adBar = adBar;
        // The 340 px fallback stays only when the orientation is neither landscape nor portrait.
        int screenWidth = 340;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int orientation = getResources().getConfiguration().orientation;
        // Landscape uses the display height and portrait uses its width. Example at 1080 px wide
        // and density 3: spacing is 45 px and the icon is 192 px. The bar is then 1080 - 90 = 990
        // px wide and 90 + 192 = 282 px tall.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth = dm.heightPixels;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            screenWidth = dm.widthPixels;
        }
        RelativeLayout.LayoutParams barLayoutParams = new RelativeLayout.LayoutParams(screenWidth - spacing * 2, spacing * 2 + iconSize);
        // The bar is anchored bottom-right with 15 dp right and bottom margins; in portrait that
        // leaves a 15 dp gap on each side.
        barLayoutParams.setMargins(0, 0, spacing, spacing);
        barLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        barLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rootLayout.addView(adBar, barLayoutParams);
        // The bar starts INVISIBLE; onPlayStart reveals it 3 s later.
        adBar.setVisibility(View.INVISIBLE);
        adBar.setClickable(true);
        adBar.setOnClickListener(new AdClickListener(nativeAd));
        AQuery imgAq = new AQuery(this);
        try {
            // AQuery loads the icon URL into the view with that id, skipping the memory cache and
            // using the file cache. A failure only loses the icon.
            imgAq.find(getViewId("n1_t2_img")).image(nativeAd.getIconUrl(), false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startVideo() {
        // startVideo can get here only through the receiver: before onStart has built a view, or
        // after an unsupported type.
        if (this.pasterView == null) {
            if (rewardListener != null) {
                rewardListener.onError(new ADError(-1, "播放视频失败"));
            }
            finish();
            return;
        }
        this.volumeButton.setVisibility(View.VISIBLE);
        // Cleared so that this playback can earn the reward and be resumed in onResume until then.
        rewarded = false;
        // Not muted: the video starts with sound, as volumeOn and the volume icon say.
        this.pasterView.setNativeAd(nativeAd, true, false, false, new ADNativeMediaPasterListener() {
            @Override
            public void onError(ADError error) {
                if (rewardListener != null) {
                    rewardListener.onError(error);
                }
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onPlayStart() {
                // The check skips scheduling once the bar is visible, and the runnable checks
                // adBar for null again before showing it.
                if (adBar != null && adBar.getVisibility() != View.VISIBLE) {
                    // new Handler() binds to the calling thread's looper, so this callback has to
                    // arrive on a looper thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (adBar != null) {
                                adBar.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 3000);
                }
            }

            @Override
            public void onPlayStop() {
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onPlayComplete() {
                // This is the only place the reward is granted; the listener hears of it before
                // rewarded is set.
                if (rewardListener != null) {
                    rewardListener.onReward();
                }
                rewarded = true;
            }

            @Override
            public void onPlayError(ADError error) {
                if (rewardListener != null) {
                    rewardListener.onError(error);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // After a completed reward, the ad's resume is skipped.
        if (nativeAd != null && !rewarded) {
            nativeAd.resume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (nativeAd != null) {
            // Playback is stopped on every pause, whether or not the video has finished.
            nativeAd.stop();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        // The holder is removed even if the ad was never found. The ad is destroyed here unless
        // destroyAndFinish already did that and nulled the field.
        ADShow.getInstance().removeHolder(adKey);
        if (nativeAd != null){
            nativeAd.destroy();
        }
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
        if (nativeAd != null) {
            nativeAd.onConfigurationChanged(newConfig);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * Synchronized; it nulls nativeAd after destroying it, so onDestroy's null check skips a
     * second destroy. An exception from destroy is logged, and finish still runs.
     */
    private synchronized void destroyAndFinish() {
        if (nativeAd != null) {
            try {
                nativeAd.destroy();
            } catch (Exception e) {
                Logger.error(TAG, "destroy", e);
            }
            nativeAd = null;
        }
        finish();
    }

    protected int getDrawableId(String name) {
        return ResourceIds.getInstance(this).getDrawableId(name);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. Example: 28 dp at density 2.75
     * gives 77 + 0.5 = 77.5, which casts to 77.
     */
    protected static int dpToPx(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (dp * metrics.density + 0.5f);
    }

    protected GradientDrawable createVolumeBackground() {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        // Half-transparent black, with a corner radius larger than half the 30 dp button height.
        shape.setColor(Color.parseColor("#80000000"));
        shape.setCornerRadius(dpToPx(this, 45.0f));
        return shape;
    }

    private int getViewId(String idStr) {
        return ResourceIds.getInstance(this).getViewId(idStr);
    }

    private GradientDrawable createDownloadBackground() {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(Color.parseColor("#ff097fff"));
        shape.setCornerRadius(dpToPx(this, 15.0f));
        return shape;
    }

    /**
     * Each click reports onClose to the activity's listener, rewarded or not, then destroys the ad
     * and finishes the activity.
     */
    class CloseClickListener implements View.OnClickListener {
        private ViewGroup container;
        private NativeMediaADData nativeAd;

        private CloseClickListener(ViewGroup container, NativeMediaADData nativeAd) {
            this.container = container;
            this.nativeAd = nativeAd;
        }
        @Override
        public void onClick(View v) {
            if (rewardListener != null) {
                rewardListener.onClose();
            }
            destroyAndFinish();
        }
    }

    /**
     * Keeps its own ad reference from construction, so it does not depend on the activity's
     * nativeAd field, which destroyAndFinish nulls.
     */
    class AdClickListener implements View.OnClickListener {
        private NativeMediaADData nativeAd;

        private AdClickListener(NativeMediaADData nativeAd) {
            this.nativeAd = nativeAd;
        }

        @Override
        public void onClick(View view) {
            if (nativeAd != null) {
                this.nativeAd.onClicked(view);
            }
        }
    }

    /**
     * Both kinds of broadcast arrive on the adKey action. With an appstatus extra, the download
     * button is relabelled through CommonUtils.getStatusText; without one, the video is started.
     */
    class AppStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.hasExtra("appstatus")) {
                int appStatus = intent.getIntExtra("appstatus", 0);
                // Still null when no ad bar was built, for example for non-app ads.
                if (AdVideoActivity.this.downloadButton != null) {
                    AdVideoActivity.this.downloadButton.setText(CommonUtils.getStatusText(appStatus));
                }
            } else {
                AdVideoActivity.this.startVideo();
            }
        }
    }
}
