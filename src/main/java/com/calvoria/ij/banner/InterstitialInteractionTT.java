/*
 * Loads one interstitial ad through the ad SDK's interaction-ad API and shows it either as soon as
 * it loads or on a later show() call. The constructor stores its arguments in inherited fields,
 * checks for a stored app id, creates the SDK loader and schedules loadAd() 100 ms later.
 * InteractionLoadListener receives the result, keeps the ad, attaches click, dismiss and download
 * callbacks, and notifies the ADListener. The downloading flag is shared: DownloadStatusListener
 * sets it from download progress, and the click callback reads it to decide on a toast.
 */
package com.calvoria.ij.banner;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTInteractionAd;
import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AInterstitial;
import com.calvoria.ij.util.CommonUtils;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.util.Reporter;

/**
 * 插屏广告
 * 
 */
public class InterstitialInteractionTT extends AInterstitial {

	/**
	 * Created in the constructor; loadAd() does nothing while it is null.
	 */
	private TTAdNative adNative;
	/**
	 * Position code from PlatformConfig, passed to the SDK slot and to every report call.
	 */
	private String codeId = "";

	/**
	 * Ad from the last successful load; show() displays nothing until this is set.
	 */
	private TTInteractionAd interactionAd;
	private int adCount = 1;
	/**
	 * True while a download started from the ad is running; idle, pause, failure and finish events
	 * reset it.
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
	public InterstitialInteractionTT(final Activity activity, boolean autoShow, String target, ADListener listener, PlatformConfig platform) {

		// Runs before any field is assigned, so it can only clear a container that the superclass
		// set up.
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
		// when a listener is present to receive it.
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
	 * the listener's onError. The load itself runs 100 ms later on the Looper of the calling
	 * thread, which new Handler() requires.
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
	 * Asks for a square image whose side is the screen's short dimension minus 100 px. For
	 * example, a portrait screen 1080 px wide gives 980 x 980, and an orientation that is neither
	 * portrait nor landscape keeps 600 x 600.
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
		builder.setCodeId(codeId);
		return builder.build();
	}


	/**
	 * The result arrives asynchronously in InteractionLoadListener. A dead activity, or any other
	 * exception here, is only logged and not rethrown, and checkActivity has already told the
	 * listener.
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
				if (isReport) Reporter.reportEvent(activity, 2, 7, codeId);
				adNative.loadInteractionAd(buildAdSlot(), new InteractionLoadListener());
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
		// Nothing happens if the activity is gone or no ad has loaded yet; the display and its
		// report run on the UI thread.
		final Activity act = activity;
		if (CommonUtils.isActivityAlive(act)) {
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (interactionAd != null) {
						interactionAd.showInteractionAd(activity);
						if (isReport)
							Reporter.reportClick(activity, 2, 7, codeId);
					}
				}
			});
		}
	}

	/**
	 * Only the inherited container is released; interactionAd stays set, so show() can still
	 * display it after closeAd().
	 */
	private void clearAd() {
		if (container != null) {
			container.removeAllViews();
			container = null;
		}
	}

	/**
	 * On a dead activity, notifies the listener, logs, and then throws a checked Exception with no
	 * throws clause, so callers that do not catch it pass it on.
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
		// T is inferred as RuntimeException at the call site, so the compiler accepts the checked
		// exception. The cast is erased, so the original object is thrown unchanged, and no value
		// is ever returned.
		throw (T) thrown;
	}


	class InteractionLoadListener implements TTAdNative.InteractionAdListener {

		@Override
		public void onError(final int code, final String message) {
			// Forwards the SDK's code and message to the listener unchanged, after logging and an
			// optional report.
			Logger.error("ad", "adinterstitialTT.onNoAD", new Exception(code + "," + message));
			if (isReport) {
				Reporter.reportWithCode(activity, 2, 7, codeId, message);
			}
			if (listener != null) {
				listener.onError(new ADError(code, message));
			}
		}

		@Override
		public void onInteractionAdLoad(TTInteractionAd ad) {
			// Stored before show() can be triggered below by autoShow, so that show() finds the
			// ad.
			interactionAd = ad;
			if (isReport)
				Reporter.reportImpression(activity, 2, 7, codeId);

			ad.setAdInteractionListener(new TTInteractionAd.AdInteractionListener() {
				@Override
				public void onAdClicked() {
					if (interactionAd != null) {
						// For download ads, a click during a running download only adds a toast.
						if (interactionAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
							if (downloading) {
								CommonUtils.showToast(activity, "正在努力下载，请稍候");
							}
						}
						if (isReport) {
							Reporter.reportError(activity, 2, 7, codeId);
						}
					}
				}

				@Override
				public void onAdShow() {
				}

				@Override
				public void onAdDismiss() {
					if (listener != null) {
						listener.onClose();
					}
					try {
						clearAd();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// Only ads whose click starts an app download get the progress listener.
			if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
				ad.setDownloadListener(new DownloadStatusListener());
			}
			// onSuccess fires before an automatic show, so the listener hears of the load before
			// the ad appears.
			if (listener != null) {
				listener.onSuccess();
			}
			if (autoShow) {
				show();
			}
		}
	}

	/**
	 * After the first progress event, later progress events show a different toast text.
	 */
	class DownloadStatusListener implements TTAppDownloadListener {
		@Override
		public void onIdle() {
			downloading = false;
		}

		@Override
		public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
			if (!downloading) {
				downloading = true;
				CommonUtils.showToast(activity, "下载中...");
			} else {
				CommonUtils.showToast(activity, "正在努力下载，请稍候");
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

	/**
	 * Unlike DownloadStatusListener, repeated progress events show no toast.
	 */
	class DefaultDownloadListener implements TTAppDownloadListener {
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
		public void onInstalled(String fileName, String appName) {
		}

		@Override
		public void onDownloadFinished(long totalBytes, String fileName, String appName) {
			CommonUtils.showToast(activity, "下载完成");
			downloading = false;
		}
	}


}
