/*
 * Loads one native ad through the ad SDK, builds a view for it from one of three layouts chosen by
 * the ad's image mode, and shows that view in a modal dialog. The constructor stores its
 * arguments, checks for a stored app id, creates the SDK loader and schedules loadAd() 100 ms
 * later. NativeLoadListener hands the loaded list to addAd(), which fills the inherited container,
 * adds a close button, registers the view for clicks and calls show() when autoShow is set.
 * showDialog() puts the container into a new dialog. clearAd() drops the ad, container and dialog
 * together, so any reload or close also removes what is on screen.
 */
package com.calvoria.ij.banner;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AInterstitial;
import com.calvoria.ij.util.CommonUtils;
import com.calvoria.ij.util.DeviceInfo;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.util.Reporter;
import com.calvoria.ij.v.view.AdNative1Image2Text;
import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.calvoria.ij.v.view.AdNative3Image;
import com.qq.e.ads.nativ.ADSize;

import java.util.ArrayList;
import java.util.List;

/*
 * 网盟漂浮自渲染
 */
public class InterstitialNativeTT extends AInterstitial {

	/**
	 * Created in the constructor; loadAd() does nothing while it is null.
	 */
	private TTAdNative adNative;
	private String codeId = "";

	private TTNativeAd nativeAd;
	private int adCount = 1;
	/**
	 * Dialog that currently hosts the container; it is replaced on each show and dismissed by
	 * clearAd().
	 */
	private Dialog dialog;
	/**
	 * Shared by AppDownloadListener, which sets it, and the click callback, which reads it to
	 * choose a toast.
	 */
	private boolean downloading = false;

	/**
	 * 构造插屏广告界面
	 *
	 * @param activity
	 *            应用上下文
	 * @param autoShow
	 *            是否自动回调show()方法展示广告
	 * @param target
	 * @param listener
	 *            广告回调监听器
	 * @param platform 平台配置信息
	 */
	public InterstitialNativeTT(final Activity activity, boolean autoShow, String target, ADListener listener, PlatformConfig platform) {
		// No field is set yet, so this can only clear state that the superclass left behind.
		try {
			clearAd();
		} catch (Exception e) {
			Logger.error("ad", "initInterstitialTT.destory", e);
		}

		this.slot = platform;
		this.activity = activity;
		this.autoShow = autoShow;
		this.listener = listener;
		this.target = target;

		// A missing or empty "APPID1" preference stops construction with error code -1, but only
		// when a listener is present.
		if (activity != null) {
			String appID = PreferenceManager.getDefaultSharedPreferences(activity).getString("APPID1", "");
			if (CommonUtils.isEmpty(appID)) {
				if (this.listener != null) {
					this.listener.onError(new ADError(-1, "网盟AppId空"));
					return;
				}
			}
		}

		isReport = ADShow.isRt(activity);
		adNative = TTAdSdk.getAdManager().createAdNative(activity);
		this.codeId = platform.getPositionCode();
		// 加一点时延再加载广告
		prepareAndLoad();
	}

	/**
	 * The activity check runs synchronously, so a dead activity makes the constructor throw after
	 * onError. The load runs 100 ms later on the calling thread's Looper.
	 */
	private void prepareAndLoad() {
		clearAd();
		checkActivity();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				loadAd();
			}
		}, 100);
	}

	/**
	 * Asks for a square image of the screen's short side minus 100 px. For example, a portrait
	 * width of 1080 px gives 980 x 980, and any other orientation keeps 600 x 600.
	 */
	private AdSlot buildAdSlot() {
		DisplayMetrics dm = new DisplayMetrics();
		int width = 600;
		int height = 600;
		if (activity != null) {
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			final int orientation = activity.getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				width = dm.heightPixels - 100;
				height = width;
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				width = dm.widthPixels - 100;
				height = width;
			}
		}
		AdSlot.Builder builder = new AdSlot.Builder().setSupportDeepLink(true).setImageAcceptedSize(width, height).setAdCount(adCount);

		builder.setNativeAdType(AdSlot.TYPE_INTERACTION_AD);
		builder.setCodeId(codeId);
		return builder.build();
	}

	/**
	 * Returns the ad width in dp as the screen's short side minus 30, with wrap-content height.
	 * For example, a portrait screen of 1080 px at density 2.75 gives (int)(392.7 + 0.5) = 393, so
	 * 363 dp; with no activity the width is 340 - 30 = 310.
	 */
	private ADSize getAdSize() {
		int width = 340;
		int height = FrameLayout.LayoutParams.WRAP_CONTENT;
		if (activity != null) {
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			// 按屏幕方向取短边的dp宽度
			final int orientation = activity.getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				width = (int) (dm.heightPixels / dm.density + 0.5f);
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				width = (int) (dm.widthPixels / dm.density + 0.5f);
			}
		}
		return new ADSize(width - 30, height);
	}

	/**
	 * Synchronized so that overlapping load results build the shared container one at a time. An
	 * empty list makes get(0) throw inside the try, which is only logged, and the listener is not
	 * called.
	 */
	private synchronized void addAd(List<TTNativeAd> ads) {
		try {
			checkActivity();
			if (isReport) {
				Reporter.reportImpression(activity, 2, 12, codeId);
			}
			// A container left from an earlier load is reused and emptied instead of being
			// recreated.
			if (container == null) {
				FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				layoutParam.gravity = Gravity.CENTER;
				container = new FrameLayout(activity);
			}
			if (container != null && container.getChildCount() > 0) {
				container.removeAllViews();
			}

			TTNativeAd ad = null;
			nativeAd = null;
			// Only the first ad is rendered; adCount asks the SDK for one.
			nativeAd = ads.get(0);
			ViewGroup v = null;

			if (container != null) {
				if (nativeAd != null) {
					ad = nativeAd;
					List<TTImage> imageList = ad.getImageList();

					// Group-image ads get the three-image layout with every valid image URL.
					// Small-image ads get the one-image layout, and all others get the big-image
					// layout; both of those take only the first valid image. Each layout hides its
					// own close button because a shared one is added below.
					if (ad.getImageMode() == TTAdConstant.IMAGE_MODE_GROUP_IMG) {
						AdNative3Image v3 = new AdNative3Image(activity);
						List<String> imageUrls = new ArrayList<String>();
						for (TTImage image : imageList) {
							if (image != null && image.isValid()) {
								imageUrls.add(image.getImageUrl());
							}
						}
						v3.setText(ad.getDescription());
						v3.setTitle(ad.getTitle());
						v3.setImages(imageUrls);
						v3.setLogoImage(ad.getAdLogo());
						v3.closeButton.setVisibility(View.GONE);

						v = v3;
					} else if (ad.getImageMode() == TTAdConstant.IMAGE_MODE_SMALL_IMG) {
						AdNative1Image2Text v1 = new AdNative1Image2Text(activity);
						for (TTImage image : imageList) {
							if (image != null && image.isValid()) {
								v1.setBigImage(image.getImageUrl());
								break;
							}
						}
						v1.setLogoImage(ad.getAdLogo());
						v1.setTitle(ad.getTitle());
						v1.setText(ad.getDescription());
						v1.closeButton.setVisibility(View.GONE);

						v = v1;
					} else {
						AdNative2Image2Text v2 = new AdNative2Image2Text(activity);
						v2.setTitle(ad.getTitle());
						v2.setText(ad.getDescription());
						for (TTImage image : imageList) {
							if (image != null && image.isValid()) {
								v2.setBigImage(image.getImageUrl());
								break;
							}
						}
						v2.setLogoImage(ad.getAdLogo());
						// The big-image layout shows the static image in place of its media view.
						v2.mediaView.setVisibility(View.GONE);
						v2.bigImageView.setVisibility(View.VISIBLE);
						v2.closeButton.setVisibility(View.GONE);

						v = v2;
					}

					if (v != null) {
						// 有可能是图文、大图等等任何一种视图
						if (container != null && container.getChildCount() > 0) {
							container.removeAllViews();
						}

						// Added last, the close button sits above the layout's other children, and
						// its click tears everything down.
						TextView closeBtn = addCloseButton(v);
						closeBtn.setOnClickListener(new CloseClickListener(v));

						ViewGroup.LayoutParams lp = buildLayoutParams();
						container.addView(v, lp);

						v.setBackgroundResource(android.R.color.white);

						// Download ads need the activity and a progress listener; other
						// interaction types need neither.
						switch (ad.getInteractionType()) {
						case TTAdConstant.INTERACTION_TYPE_DOWNLOAD:
							//绑定下载监听
							ad.setActivityForDownloadApp(activity);
							ad.setDownloadListener(new AppDownloadListener());
							break;
						default:
							break;
						}

						//可以被点击的view
						List<View> clickViewList = new ArrayList<>();
						clickViewList.add(v);

						//触发创意广告的view
						List<View> creativeViewList = new ArrayList<>();
						creativeViewList.add(v);

						ad.registerViewForInteraction(v, clickViewList, creativeViewList,  new TTNativeAd.AdInteractionListener() {
							@Override
							public void onAdClicked(View view, TTNativeAd ad) {
								if (ad != null) {
									// For download ads, a click during a running download only
									// adds a toast.
									if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
										if (downloading) {
											CommonUtils.showToast(activity, "正在努力下载，请稍候");
										}
									}
									if (isReport) {
										Reporter.reportError(activity, 2, 12, codeId);
									}
								}
							}

							@Override
							public void onAdCreativeClick(View view, TTNativeAd ad) {
							}

							@Override
							public void onAdShow(TTNativeAd ad) {
							}
						});
						// 显示对话框
						if (autoShow) show();
					} else {
						Logger.info("ad", "不支持的原生广告类型：" + ad.getImageMode());
					}

				}
				// onSuccess is reported whenever a listener and loader exist, even if the first
				// list entry was null.
				if (this.listener != null && this.adNative != null) {
					this.listener.onSuccess();
				}

			} else {
				if (this.listener != null && this.adNative != null) {
					this.listener.onError(new ADError(-1, "广告容器为null"));
				}
				try {
					clearAd();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

		} catch (Exception e) {
			Logger.error("ad", "addAd", e);
		}
	}

	/**
	 * Converts the dp width from getAdSize() to pixels with DeviceInfo.dpToPx. The two ADSize
	 * constants map to match-parent and wrap-content, and the height always wraps content.
	 */
	private ViewGroup.LayoutParams buildLayoutParams() {
		int width = getAdSize().getWidth();

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		if (width == ADSize.FULL_WIDTH) {
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		} else if (width == ADSize.AUTO_HEIGHT) {
			lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else if (width > 0) {
			lp.width = DeviceInfo.dpToPx(activity, width);
		}
		lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		return lp;
	}

	/**
	 * clearAd() also dismisses any dialog on screen and drops the previous ad before the new
	 * request. The result arrives in NativeLoadListener.
	 */
	@Override
	public void loadAd() {
		try {
			clearAd();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			checkActivity();
			if (adNative != null) {
				if (isReport) Reporter.reportEvent(activity, 2, 12, codeId);
				adNative.loadNativeAd(buildAdSlot(), new NativeLoadListener());
			}
		} catch (Exception e) {
			Logger.error("ad", "AInterstitialTT.loadAd", e);
		}
	}

	/**
	 * 销毁广告对象
	 */
	@Override
	public void closeAd() {
		try {
			clearAd();
		} catch (Exception e) {
			Logger.error("ad", "closeAd", e);
		}
	}

	/**
	 * 展示广告
	 */
	@Override
	public void show() {
		showAsPopupWindow();
	}

	/**
	 * 以窗口形式展示插屏广告
	 */
	@Override
	public void showAsPopupWindow() {
		// Nothing happens if the activity is gone; the dialog is built on the UI thread.
		final Activity act = activity;
		if (CommonUtils.isActivityAlive(act)) {
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showDialog();
				}
			});
		}
	}

	/**
	 * Depends on the container that addAd() built, with no clearAd() since then. Each call builds
	 * a new dialog, and any one still showing is dismissed first.
	 */
	private void showDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// The dismissed dialog still holds the container, which can have only one parent.
		if (container.getParent() != null) ((ViewGroup) container.getParent()).removeView(container);
		dialog = new Dialog(activity);
		// Back presses and outside touches do not close the dialog; it closes through the close
		// button or clearAd().
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.show();

		dialog.setContentView(container);

		// Both branches dim what lies behind to half strength; older platforms need the flag and
		// attributes set by hand.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog.getWindow().setDimAmount(0.5f);
		} else {
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.dimAmount = 0.5f;
			dialog.getWindow().setAttributes(lp);
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		// A transparent window leaves only the ad view's white background visible.
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		if (isReport)
			Reporter.reportClick(activity, 2, 12, codeId);
	}

	/**
	 * Drops the ad, empties and releases the container, and dismisses and releases the dialog. The
	 * downloading flag is left as it is.
	 */
	private void clearAd() {
		nativeAd = null;

		if (container != null) {
			container.removeAllViews();
			container = null;
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}

	/**
	 * On a dead activity, notifies the listener, logs, and throws a checked Exception with no
	 * throws clause.
	 */
	private void checkActivity() {
		if (!CommonUtils.isActivityAlive(activity)) {
			if (this.listener != null) {
				this.listener.onError(new ADError(-1, "Activity is not running"));
			}
			Exception ex = new Exception("Activity is not running");
			Logger.error("ad", "adinterstitialTT.precondition", ex);
			throw sneakyThrow(ex);
		}
	}

	// 不声明受检异常而将其原样抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site; the erased cast throws the original
		// exception object unchanged.
		throw (T) thrown;
	}

	/**
	 * Attached to the close button that addAd() adds on top of the ad view.
	 */
	class CloseClickListener implements View.OnClickListener {

		private ViewGroup group;

		private CloseClickListener(ViewGroup group) {
			this.group = group;
		}

		@Override
		public void onClick(View v) {
			// onClose is sent before teardown; if clearAd() throws, it is tried once more, and a
			// second failure is only printed.
			if (listener != null) {
				listener.onClose();
			}
			// 关闭直接销毁
			try {
				clearAd();
			} catch (Exception e1) {
				Logger.error("ad", "adnativecustomTT.closedClick", e1);
				try {
					clearAd();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds a 30 dp round button with a white cross on a translucent black oval, placed 2 dp from
	 * the top and right edges of the ad view. The caller attaches its click listener.
	 */
	private TextView addCloseButton(ViewGroup parent) {
		TextView closeBtn = new TextView(activity);
		closeBtn.setTextColor(Color.WHITE);
		closeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		closeBtn.setText("╳");
		closeBtn.setGravity(Gravity.CENTER);

		GradientDrawable cancelBg = new GradientDrawable();
		cancelBg.setShape(GradientDrawable.OVAL);
		cancelBg.setColor(Color.parseColor("#4D000000"));
		cancelBg.setCornerRadius(DeviceInfo.dpToPx(activity, 15.0f));

		// setBackground exists only from API 16; older platforms use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			closeBtn.setBackground(cancelBg);
		} else {
			closeBtn.setBackgroundDrawable(cancelBg);
		}
		int size = DeviceInfo.dpToPx(activity, 30.0f);
		int margin = DeviceInfo.dpToPx(activity, 2.0f);
		FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(size, size);
		closeParams.gravity = Gravity.TOP | Gravity.RIGHT;
		closeParams.topMargin = margin;
		closeParams.rightMargin = margin;
		parent.addView(closeBtn, closeParams);
		return closeBtn;
	}

	class NativeLoadListener implements TTAdNative.NativeAdListener {

		@Override
		public void onError(final int code, final String message) {
			Logger.error("ad", "adinterstitialTT.onNoAD无原生自渲染。", new Exception(code + message));
			if (isReport) {
				Reporter.reportWithCode(activity, 2, 12, codeId, message);
			}
			// Posted to the Handler of the thread delivering this callback, so the listener hears
			// of the failure after this method returns.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onError(new ADError(code, message));
					}
				}
			});
		}

		@Override
		public void onNativeAdLoad(List<TTNativeAd> ads) {
			// The whole list goes to addAd(), which uses only its first entry.
			addAd(ads);
		}
	}

	/**
	 * Only the first progress event of a download shows a toast; pause, failure and finish show
	 * one each and reset the flag.
	 */
	class AppDownloadListener implements TTAppDownloadListener {
		@Override
		public void onIdle() {
			downloading = false;
		}

		@Override
		public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
			if (!downloading) {
				downloading = true;
				CommonUtils.showToast(activity, "下载中...");
			}
		}

		@Override
		public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
			CommonUtils.showToast(activity, "下载暂停");
			downloading = false;
		}

		@Override
		public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
			CommonUtils.showToast(activity, "下载失败");
			downloading = false;
		}

		@Override
		public void onDownloadFinished(long totalBytes, String fileName, String appName) {
			CommonUtils.showToast(activity, "下载完成");
			downloading = false;
		}

		@Override
		public void onInstalled(String fileName, String appName) {
		}
	}

}
