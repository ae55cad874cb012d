/*
 * Loads native ads through the TTAdSdk `TTAdNative` client and renders each returned ad into a
 * caller-supplied or self-created container. A constructor stores the layout settings, reads the
 * position code from the `PlatformConfig`, and schedules `loadAd` 100 ms later. The SDK answers
 * through `AdLoadListener`, whose success path hands the ad list to `showAds`. `showAds` picks a
 * view class per image mode, adds an optional close button, and registers the view for clicks. The
 * `nativeAds` list is shared state between showing, closing and `destroy`, and the `downloading`
 * flag is shared between the download callbacks and the click handler.
 */
package com.calvoria.ij.banner;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
import com.calvoria.ij.h.ADNativeCustomListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeCustom;
import com.calvoria.ij.util.CommonUtils;
import com.calvoria.ij.util.DeviceInfo;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.util.Reporter;
import com.calvoria.ij.util.ScreenUtil;
import com.calvoria.ij.v.view.AdNative1Image2Text;
import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.calvoria.ij.v.view.AdNative3Image;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class NativeCustomTT2 extends ANativeCustom {
	private String codeId = "";
	private TTAdNative adNative;
	/**
	 * Ads currently on screen; `showAds` refills it, `CloseClickListener` removes entries one by
	 * one, and `clearAds` empties it.
	 */
	private List<TTNativeAd> nativeAds = new ArrayList<>();
	private int adCount = 1;
	/**
	 * Written only by `DownloadListener` and read by the click handler, so a repeated click during
	 * an active download shows a wait toast.
	 */
	private boolean downloading = false;
	
	public NativeCustomTT2(Activity activity,int adWidth,int adHeight, ViewGroup container, boolean autoShow, boolean canClosed, int adCount,
			String target, ADNativeCustomListener listener, PlatformConfig platformConfig) {
		try {
			// Runs before any field below is assigned, so it only clears whatever this instance
			// already holds.
			destroy();
		}catch (Exception e){
			Logger.error("ad","initNativeCustomTT.destory",e);
		}
		this.slot = platformConfig;
		this.width = adWidth;
		this.height = adHeight;
		this.activity = activity;
		this.autoShow = autoShow;
		this.container = container;
		// A requested count of 0 or below, e.g. -3, becomes 1 so the SDK is always asked for at
		// least one ad.
		this.adCount = adCount <= 0 ? 1 : adCount;
		this.canClosed = canClosed;
		this.listener = listener;
		this.target = target;
		isReport = ADShow.isRt(activity);
		// The early return happens only when a listener exists to receive the error; with a null
		// listener, construction continues and a load is still attempted.
		if (activity != null
				&& CommonUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(activity).getString("APPID1", ""))
				&& this.listener != null) {
			this.listener.onError(new ADError(-1, "网盟AppId空"));
			return;
		}
		isReport = ADShow.isRt(activity);
		adNative = TTAdSdk.getAdManager().createAdNative(activity);
		bindContainer(container);
	}
	@Deprecated
	public NativeCustomTT2(Activity activity,int adWidth,int adHeight, int leftMargin,int topMargin, boolean autoShow, boolean canClosed, int adCount,
			String target, ADNativeCustomListener listener, PlatformConfig platformConfig) {
		try {
			destroy();
		}catch (Exception e){
			e.printStackTrace();
		}
		this.slot = platformConfig;
		this.width = adWidth;
		this.height = adHeight;
		this.leftMargin = leftMargin;
		this.topMargin = topMargin;
		this.activity = activity;
		this.autoShow = autoShow;
		this.adCount = adCount <= 0 ? 1 : adCount;
		this.canClosed = canClosed;
		this.listener = listener;
		this.target = target;
		isReport = ADShow.isRt(activity);
		// 没有外部容器时，创建一个加到页面上的容器
		if (this.activity != null) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = DeviceInfo.dpToPx(activity, topMargin);
			params.leftMargin = DeviceInfo.dpToPx(activity, leftMargin);
			params.gravity = Gravity.CENTER;
			container = new FrameLayout(activity);
			container.setBackgroundColor(Color.parseColor("#ffffff"));
			this.activity.addContentView(container, params);
			// Marks the container as owned here, so `destroy` detaches it from the page and
			// multi-ad layouts are wrapped in a `ScrollView`.
			isWindow = true;
		}
		if (activity != null
				&& CommonUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(activity).getString("APPID1", ""))
				&& this.listener != null) {
			this.listener.onError(new ADError(-1, "网盟AppId空"));
			return;
		}
		isReport = ADShow.isRt(activity);
		adNative = TTAdSdk.getAdManager().createAdNative(activity);
		bindContainer(container);
	}
	
	/**
	 * 读取广告位代码并绑定容器
	 */
	private void bindContainer(ViewGroup container) {
		// Must be set before `postLoad`, because `buildAdSlot` and every `Reporter` call read
		// `codeId`.
		codeId = slot.getPositionCode();
		postLoad(container);
	}
	
	/**
	 * 延迟100毫秒加载广告
	 */
	private void postLoad(ViewGroup container){
		// Outside any try block: a null activity or container throws out of the constructor, after
		// the listener has already received `onError`.
		checkPreconditions();
		// The load runs 100 ms later on the container's UI-thread queue with the count stored in
		// `adCount`.
		container.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadAd(adCount);
			}
		},100);
	}
	
	/**
	 * 加载广告
	 */
	@Override
	public void loadAd(int adCount){
		// When `autoShow` is false, the container is hidden until a caller invokes
		// `setVisible(true)`.
		if (!autoShow)
			setVisible(autoShow);
		// Stored so `buildAdSlot`, which reads the field rather than the parameter, requests this
		// many ads.
		this.adCount = adCount;
		try{
			checkPreconditions();
			if (adNative != null){
				if(isReport)
					Reporter.reportEvent(activity, 2, 5, codeId);
				// Returns immediately; results arrive later in `AdLoadListener.onNativeAdLoad` or
				// `onError`.
				adNative.loadNativeAd(buildAdSlot(), new AdLoadListener());
			}
		}catch (Exception e){
			Logger.error("ad","NativeCustomTT.loadAd",e);
		}
	}
	
	/**
	 * 构造广告初始化参数
	 */
	private AdSlot buildAdSlot() {
		// Default used when there is no activity. Example: `width` -1 gives the full screen width,
		// -2 or 0 gives screen width minus 100 px, and 300 gives `dpToPx(300)`. A height of -2 or
		// 0 keeps 600.
		int imgWidth = 600;
		int imgHeight = 600;
		if (activity != null) {
			if (width == -1)
				imgWidth = ScreenUtil.getScreenWidth(activity);
			else if (width == -2 || width == 0)
				imgWidth = ScreenUtil.getScreenWidth(activity) - 100;
			else
				imgWidth = DeviceInfo.dpToPx(activity, width);
			// 高度为-2或0时保持默认值
			if (height == -1)
				imgHeight = ScreenUtil.getScreenHeight(activity);
			else if (height != -2 && height != 0)
				imgHeight = DeviceInfo.dpToPx(activity, height);
		}
		AdSlot.Builder builder = new AdSlot.Builder()
				//是否支持deeplink
				.setSupportDeepLink(true)
				//设置图片大小
				.setImageAcceptedSize(imgWidth, imgHeight)
				//设置广告数量
				.setAdCount(adCount);
		builder.setNativeAdType(2);
		builder.setCodeId(codeId);
		return builder.build();
	}
	
	/**
	 * 展示广告
	 */
	private synchronized void showAds(List<TTNativeAd> ads) {
		// Empties `nativeAds` first, so the list reflects only this batch; both methods are
		// synchronized on this instance.
		clearAds();
		try {
			checkPreconditions();
			if(container != null && autoShow) {
				container.setVisibility(View.VISIBLE);
			}
			if (container != null && container.getChildCount() > 0)
				container.removeAllViews();
			// If the field was null, it now aliases the SDK's list; otherwise the contents are
			// copied into the existing list.
			if(nativeAds == null)
				nativeAds = ads;
			else {
				nativeAds.clear();
				nativeAds.addAll(ads);
			}
			if(isReport)
				Reporter.reportImpression(activity, 2, 5, codeId);
			if (container != null) {
				LinearLayout layout = null;
				// With two or more ads, they are stacked in a vertical `LinearLayout`. With one
				// ad, the view goes straight into the container.
				if(nativeAds.size() > 1){
					layout = new LinearLayout(activity);
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setGravity(Gravity.CENTER_HORIZONTAL);
					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					if(isWindow) {
						ScrollView scrollView = new ScrollView(activity);
						container.addView(scrollView);
						scrollView.addView(layout,params);
					}else {
						container.addView(layout,params);
					}
				}
				// Iterates the incoming list, which holds the same ads as `nativeAds` after the
				// copy above.
				for (TTNativeAd ad : ads) {
					final ViewGroup adBase;
					final List<TTImage> imageList = ad.getImageList();
					// Group-image ads get the three-image view, small-image ads get the one-image
					// view, and every other mode falls into the big-image view.
					if (ad.getImageMode() == TTAdConstant.IMAGE_MODE_GROUP_IMG) {
						// 组图
						List<String> images = new ArrayList<String>();
						for (TTImage tmpImage : imageList) {
							if (tmpImage != null && tmpImage.isValid()) {
								images.add(tmpImage.getImageUrl());
							}
						}
						AdNative3Image adn3 = new AdNative3Image(activity);
						adn3.setText(ad.getDescription());
						adn3.setTitle(ad.getTitle());
						adn3.setImages(images);
						adn3.setLogoImage(ad.getAdLogo());
						adn3.closeButton.setVisibility(View.GONE);
						adBase = adn3;
					}else if (ad.getImageMode() == TTAdConstant.IMAGE_MODE_SMALL_IMG) {
						// 1 张式
						AdNative1Image2Text adn = new AdNative1Image2Text(activity);
						// Only the first non-null valid image is used; later images are ignored.
						for (TTImage tmpImage : imageList) {
							if (tmpImage != null && tmpImage.isValid()) {
								adn.setBigImage(tmpImage.getImageUrl());
								break;
							}
						}
						adn.setLogoImage(ad.getAdLogo());
						adn.setTitle(ad.getTitle());
						adn.setText(ad.getDescription());
						adn.closeButton.setVisibility(View.GONE);
						adBase = adn;
					}else {
						// 使用的是用大小图的容器
						final AdNative2Image2Text adn2 = new AdNative2Image2Text(activity);
						adn2.setTitle(ad.getTitle());
						adn2.setText(ad.getDescription());
						for (TTImage tmpImage : imageList) {
							if (tmpImage != null && tmpImage.isValid()) {
								adn2.setBigImage(tmpImage.getImageUrl());
								break;
							}
						}
						adn2.setLogoImage(ad.getAdLogo());
						adn2.mediaView.setVisibility(View.GONE);
						adn2.bigImageView.setVisibility(View.VISIBLE);
						adn2.closeButton.setVisibility(View.GONE);
						adBase = adn2;
					}
					
					if (adBase != null) {
						if(canClosed) {
							// The button is added inside the ad view at its top-right, so closing
							// targets exactly this ad.
							TextView closeView = createCloseButton(adBase);
							closeView.setOnClickListener(new CloseClickListener(adBase, ad));
						}
						ViewGroup.LayoutParams layoutParams = createAdLayoutParams();
						if(layout == null) {
							container.addView(adBase, layoutParams);
						}else {
							layout.addView(adBase, layoutParams);
						}
						adBase.setBackgroundResource(android.R.color.white);
						// Only download-type ads get the activity and a `DownloadListener`, which
						// drives the `downloading` flag.
						switch (ad.getInteractionType()) {
							case TTAdConstant.INTERACTION_TYPE_DOWNLOAD:
								// 设置下载的回调监听
								ad.setActivityForDownloadApp(activity);
								ad.setDownloadListener(new DownloadListener());
								break;
							default:
									break;
						}
						List<View> clickViewList = new ArrayList<>();
						clickViewList.add(adBase);
						List<View> creativeViewList = new ArrayList<>();
						creativeViewList.add(adBase);
						// The whole ad view serves as both click and creative area for the SDK.
						ad.registerViewForInteraction(adBase, clickViewList, creativeViewList, new TTNativeAd.AdInteractionListener() {
							@Override
							public void onAdClicked(View view, TTNativeAd clickedAd) {
								if (clickedAd != null) {
									switch (clickedAd.getInteractionType()) {
										case TTAdConstant.INTERACTION_TYPE_DOWNLOAD:
											if(downloading)
												CommonUtils.showToast(activity, "正在努力下载，请稍候");
											break;
										default:
											break;
									}
									if (isReport)
										Reporter.reportError(activity, 2, 5, codeId);
								}
							}
							
							@Override
							public void onAdCreativeClick(View view, TTNativeAd clickedAd) {
							}
							
							@Override
							public void onAdShow(TTNativeAd shownAd) {
							
							}
						});
						if(autoShow){
							setVisible(true);
						}
					} else {
						Logger.info("ad", "不支持的原生广告类型：" + ad.getImageMode());
					}
				}
				// Called once after every ad in the batch has been placed, not once per ad.
				if (listener != null && adNative != null)
					listener.onSuccess();
			} else {
				if (listener != null && adNative != null)
					listener.onError(new ADError(-1,"广告容器为null"));
				try {
					destroy();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			Logger.error("ad", "addAd", e);
		}
	}
	
	/**
	 * Builds a 30 dp translucent black circle with a white ╳, pinned 2 dp from the top-right of
	 * `adBase`. It uses `setBackground` on API 16 and later and the older setter below that.
	 */
	private TextView createCloseButton(final ViewGroup adBase) {
		TextView closeView = new TextView(activity);
		closeView.setTextColor(Color.WHITE);
		closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
		closeView.setText("╳");
		closeView.setGravity(Gravity.CENTER);
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.OVAL);
		gd.setColor(Color.parseColor("#4D000000"));
		gd.setCornerRadius(DeviceInfo.dpToPx(activity, 15.0F));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			closeView.setBackground(gd);
		else
			closeView.setBackgroundDrawable(gd);
		int closeButtonSize = DeviceInfo.dpToPx(activity, 30.0F);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(closeButtonSize, closeButtonSize);
		layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
		layoutParams.topMargin = DeviceInfo.dpToPx(activity,2.0F);
		layoutParams.rightMargin = DeviceInfo.dpToPx(activity,2.0F);
		adBase.addView(closeView, layoutParams);
		return closeView;
	}
	
	/**
	 * Holds one ad and its view, so each close button removes only its own ad.
	 */
	class CloseClickListener implements View.OnClickListener {
		private CloseClickListener(ViewGroup adBase, TTNativeAd ad) {
			this.adBase = adBase;
			this.ad = ad;
		}
		private TTNativeAd ad;
		private ViewGroup adBase;
		private boolean closed;
		@Override
		public void onClick(View view) {
			try {
				if(adBase != null && nativeAds != null && ad != null) {
					if (listener != null) {
						// The index is taken before removal, so the listener sees the ad's
						// position in the list as it stood when clicked.
						listener.onClose(nativeAds.indexOf(ad),adBase);
					}
					// `remove` returns false when the ad is already gone, so a second click on the
					// same button does nothing further.
					if (nativeAds.remove(ad)) {
						if (nativeAds.size() == 0) {
							// Closing the last remaining ad tears down the whole container via
							// `destroy`.
							destroy();
						} else {
							ViewGroup parent = (ViewGroup) adBase.getParent();
							if (parent.getChildCount() > 0) {
								parent.removeView(adBase);
							} else {
								destroy();
							}
						}
					}
				}
			}catch (Exception e){
				// Any failure while closing falls back to a full `destroy`.
				Logger.error("ad","adnativecustomTT.closedClick",e);
				try {
					destroy();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Starts at `MATCH_PARENT` × `WRAP_CONTENT`. -1 and -2 map to the matching constants and
	 * positive values are dp. For example, a width of 0 or -5 stays `MATCH_PARENT` and a height of
	 * 0 stays `WRAP_CONTENT`.
	 */
	private ViewGroup.LayoutParams createAdLayoutParams() {
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (width == -1)
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		else if (width == -2)
			lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		else if (width > 0) {
			lp.width = DeviceInfo.dpToPx(activity,width);
		}
		if (height == -1)
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		else if (height == -2)
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		else if (height > 0) {
			lp.height = DeviceInfo.dpToPx(activity,height);
		}
		return lp;
	}
	/**
	 * 设置容器是否可见
	 */
	@Override
	public void setVisible(boolean visible) {
		// Showing the container also sends a `Reporter` event when `isReport` is set; hiding sends
		// nothing.
		if (container != null) {
			container.setVisibility(visible ? View.VISIBLE : View.GONE);
			if(visible)
				if (isReport)
					Reporter.reportClick(activity, 1, 5, codeId);
		}
	}
	
	/**
	 * 销毁广告
	 */
	@Override
	public void destroy() {
		// Child views are always removed. The container itself is detached only when this class
		// created it.
		try{
			if(container != null) {
				container.removeAllViews();
				if(isWindow) {
					ViewGroup parent = (ViewGroup) container.getParent();
					if(parent != null)
						parent.removeView(container);
				}
			}
		}catch (Exception e){
			Logger.error("ad","destory",e);
		}finally {
			// In `finally`, so the ad list is emptied even if view removal throws.
			clearAds();
		}
	}
	
	private synchronized void clearAds() {
		if (nativeAds != null) {
			try {
				for (TTNativeAd ad : nativeAds) {
					if (ad != null) {
						ad = null;
					}
				}
				nativeAds.clear();
			} catch (Exception e) {
				Logger.error("ad", "destroy", e);
			}
		}
	}
	
	@SneakyThrows
	private void checkPreconditions() {
		if (activity == null) {
			if(listener != null)
				listener.onError(new ADError(-1, "Activity不能为null"));
			// The listener is notified before the throw, so callers get `onError` even where the
			// exception is only logged.
			Exception ex = new Exception("Activity不能为null");
			Logger.error("ad", "adnativecustomTT.precondition", ex);
			throw ex;
		} else if (container == null) {
			if(listener != null)
				listener.onError(new ADError(-1, "广告位置容器不能为null"));
			Exception ex = new Exception("广告容器不能为null");
			Logger.error("ad", "adnativecustomTT.precondition", ex);
			throw ex;
		}
	}
	
	/**
	 * Logs and reports a load failure, then forwards the SDK's code and message to the listener
	 * unchanged; successful loads go to `showAds`.
	 */
	class AdLoadListener implements TTAdNative.NativeAdListener {
		@Override
		public void onError(int code, String message) {
			Logger.error("ad","adnativecustomTT.onADError",new Exception(code + message));
			if(isReport)
				Reporter.reportWithCode(activity, 2, 5, codeId, message);
			if (listener != null)
				listener.onError(new ADError(code, message));
		}
		
		@Override
		public void onNativeAdLoad(List<TTNativeAd> list) {
			showAds(list);
		}
		
	}
	
	/**
	 * Every terminal or paused state resets `downloading` to false and shows a toast; `onIdle`
	 * resets it silently.
	 */
	class DownloadListener implements TTAppDownloadListener {
		@Override
		public void onIdle() {
			downloading = false;
		}
		
		@Override
		public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
			// The toast shows only on the transition into downloading, not on every progress
			// callback.
			if (!downloading){
				downloading = true;
				CommonUtils.showToast(activity,"下载中...");
			}
		}
		
		@Override
		public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
			CommonUtils.showToast(activity,"下载暂停");
			downloading = false;
		}
		
		@Override
		public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
			CommonUtils.showToast(activity,"下载失败");
			downloading = false;
		}
		
		@Override
		public void onDownloadFinished(long totalBytes, String fileName, String appName) {
			CommonUtils.showToast(activity,"下载完成");
			downloading = false;
		}
		
		@Override
		public void onInstalled(String fileName, String appName) {
		}
	}
	
}
