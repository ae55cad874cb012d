/*
 * Shows caller-supplied data rows in a RecyclerView with native ads mixed in. setAds inserts the
 * ads into the shared item list, and onCreateViewHolder gives ad rows an empty FrameLayout holder.
 * bindAdHolder fills that holder with a freshly built ad view on every bind, while the subclass
 * creates and binds data holders. setItems must come before setAds, because setAds inserts into
 * that list and returns early when it is empty. The ad map records ad positions for hasAd,
 * onListScrolled, pauseVideos and destroyAds, and pauseVideos fills playingAds for resumeVideos to
 * restart.
 */
package com.calvoria.ij.view.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calvoria.ij.util.AdItemType;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.v.view.AdNative1Image2Text;
import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.calvoria.ij.v.view.AdNative3Image;
import com.qq.e.ads.nativ.NativeMediaADData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 自渲染广告的RecyclerView适配器
 */
public abstract class NativeMediaRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds data rows and, after setAds, the ad objects too; getItemViewType tells them apart with
     * an instanceof check on NativeMediaADData.
     */
    private List items = new ArrayList();
    //被暂停的视频类型广告
    private List<NativeMediaADData> playingAds;
    //广告数据源
    private Map<Integer, NativeMediaADData> adMap;
    //展示广告时是否同时展示关闭按钮
    private boolean showClose;
    //视频类型广告是否自动播放
    private boolean autoPlay;
    private Context context;

    public NativeMediaRecyclerAdapter(Context context) {
        this.context = context;
    }

    /**
     * 外部设置原始数据列表（非广告）
     */
    public void setItems(List items) {
        // Keeps the caller's list object itself, so setAds and removeItem later change that same
        // list.
        this.items = items;
    }

    /**
     * 处理RecyclerView滚动事件。如果有视频类型的广告，则需要在滚动过程中回调onScroll方法
     *
     * @param view 用于回调onScroll的宿主容器
     */
    public void onListScrolled(View view) {
        if (view == null || !(view instanceof RecyclerView)) {
            return;
        }

        RecyclerView recyclerView = (RecyclerView) view;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // With a LinearLayoutManager, or a subclass of it, only ads whose key lies in the visible
        // range get onScroll; with any other layout manager every loaded video ad gets it,
        // wherever it sits.
        if(layoutManager instanceof LinearLayoutManager){
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager)layoutManager;
            int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
            int lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
            if (adMap != null) {
                for (int key : adMap.keySet()) {
                    NativeMediaADData e = adMap.get(key);
                    if (key >= firstVisiblePosition && key <= lastVisiblePosition &&
                            e != null && e.isVideoAD() && e.isVideoLoaded()) {
                        e.onScroll(key, recyclerView);
                    }
                }
            }
        }else {
            if (adMap != null) {
                for (int key : adMap.keySet()) {
                    NativeMediaADData e = adMap.get(key);
                    if (e != null && e.isVideoAD() && e.isVideoLoaded()) {
                        e.onScroll(key, recyclerView);
                    }
                }
            }
        }
    }

    /**
     * 传入广告数据
     */
    public void setAds(Map<Integer, NativeMediaADData> adMap, boolean showClose, boolean autoPlay) {
        this.showClose = showClose;
        this.autoPlay = autoPlay;

        // With no data rows the new map is not stored, so hasAd, pauseVideos and destroyAds keep
        // seeing any earlier map.
        if (items == null || items.size() == 0) {
            this.notifyDataSetChanged();
            return;
        }

        this.adMap = adMap;

        if (this.adMap == null) {
            return;
        }

        // Starts at 1 and preloading stops once it passes 3, so at most three pattern-type-2 ads
        // are preloaded here; with five such ads only the first three in map iteration order are.
        int playCnt = 1;

        for (int key : this.adMap.keySet()) {
            // The bound is the current size, which grows by one with each insert; with 3 data
            // rows, key 3 passes only if an ad was already inserted before it. Each insert shifts
            // later rows down by one.
            if(key >= 0 && key < items.size() && this.adMap.get(key) != null) {
                items.add(key, this.adMap.get(key));

                if (this.adMap.get(key).getAdPatternType() == 2
                        && playCnt <= 3) {
                    this.adMap.get(key).preLoadVideo();
                    playCnt++;
                }
            }
        }

        this.notifyDataSetChanged();
    }

    /**
     * 恢复播放之前被暂停的视频广告
     */
    public void resumeVideos() {
        // Replays the ads recorded by the last pauseVideos; the list is kept, so a second call
        // plays them again.
        if (playingAds != null && playingAds.size() > 0) {
            for (NativeMediaADData ad : playingAds) {
                if (ad != null) {
                    ad.play();
                }
            }
        }
    }

    /**
     * 暂停正在播放中的视频广告，并记录下来以便恢复播放
     */
    public void pauseVideos() {
        if (adMap != null) {
            Iterator<Integer> it = adMap.keySet().iterator();
            int key = -1;
            NativeMediaADData e = null;
            // A fresh list on each call, so resumeVideos restarts only the ads this pause stopped.
            playingAds = new ArrayList();
            while (it.hasNext()) {
                key = it.next();
                e = adMap.get(key);
                // Only pattern-type-2 ads that report playing are stopped and recorded.
                if (e != null && e.getAdPatternType() == 2 && e.isPlaying()) {
                    e.stop();
                    playingAds.add(e);
                }
            }
        }
    }

    /**
     * 销毁广告对象，回收广告占用的资源
     */
    public void destroyAds() {
        if (adMap != null) {
            for (NativeMediaADData e : adMap.values()) {
                if (e != null) {
                    e.destroy();
                }
            }
        }
    }

    /**
     * @param position 从下标0开始
     * @return true - 该位置是广告; false - 该位置是原始数据
     */
    public boolean hasAd(int position) {
        // Answers from the ad map, not from items, so a position whose ad row was closed still
        // reports true.
        if (adMap != null && adMap.get(position) != null) {
            return true;
        }

        return false;
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof NativeMediaADData) {
            return AdItemType.TYPE_AD.ordinal();
        }

        return AdItemType.TYPE_DATA.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Ad holders start as an empty frame; their content is built in bindAdHolder because one
        // holder is reused for different ad rows.
        if (AdItemType.values()[viewType] == AdItemType.TYPE_AD) {
            return new AdViewHolder(new FrameLayout(context));
        }

        return createDataViewHolder(parent);
    }

    /**
     * 生成数据项ViewHolder
     */
    public abstract RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on holder class; only the ad view type creates an AdViewHolder, so this
        // matches getItemViewType.
        if (holder instanceof AdViewHolder) {
            bindAdHolder((AdViewHolder) holder, position);
        } else {
            bindDataViewHolder(holder, position);
        }
    }

    /**
     * 绑定数据项ViewHolder
     */
    public abstract void bindDataViewHolder(RecyclerView.ViewHolder holder, int position);

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    class AdViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout frame;
        public AdViewHolder(View itemView) {
            super(itemView);
            // The cast requires the item view to be a FrameLayout, as onCreateViewHolder supplies.
            frame = (FrameLayout)itemView;
        }
    }

    class AdClickListener implements View.OnClickListener {
        private NativeMediaADData ad;

        private AdClickListener(NativeMediaADData ad) {
            this.ad = ad;
        }

        @Override
        public void onClick(View view) {
            if (ad != null) {
                // Forwards the click, with the clicked view, to the ad object.
                ad.onClicked(view);
            }
        }
    }

    private void bindAdHolder(AdViewHolder holder, int position) {
        try {
            // A recycled holder still carries the previous ad's view; clearing first keeps exactly
            // one ad view in the frame.
            holder.frame.removeAllViews();
            // The cast relies on this holder being bound only at positions that getItemViewType
            // marks as ads; failures are logged by the catch below and the frame stays empty.
            NativeMediaADData ad = (NativeMediaADData)items.get(position);
            ViewGroup view = null;
            if (ad.getAdPatternType() == 3) {
                AdNative3Image v = new AdNative3Image(context);
                v.setText(ad.getDesc());
                v.setTitle(ad.getTitle());
                v.setImages(ad.getImgList());
                v.closeButton.setVisibility(showClose ? View.VISIBLE : View.GONE);
                // The tag is the row position at bind time; removeListener reads it back to know
                // which row to drop.
                v.closeButton.setTag(Integer.valueOf(position));
                v.closeButton.setOnClickListener(showClose ? removeListener : null);
                view = v;
            } else if (ad.getAdPatternType() == 2
                    || ad.getAdPatternType() == 1) {
                AdNative2Image2Text v = new AdNative2Image2Text(context);
                v.setTitle(ad.getTitle());
                v.setText(ad.getDesc());
                v.setMediaImage(ad.getImgUrl());
                v.setLogoImage(ad.getIconUrl());
                // Pattern types 1 and 2 both start with the large image shown and the media view
                // hidden; for type 2, playback is handed to playVideo below.
                v.mediaView.setVisibility(View.GONE);
                v.bigImageView.setVisibility(View.VISIBLE);
                v.closeButton.setVisibility(showClose ? View.VISIBLE : View.GONE);
                v.closeButton.setTag(Integer.valueOf(position));
                v.closeButton.setOnClickListener(showClose ? removeListener : null);
                view = v;
            } else if (ad.getAdPatternType() == 4) {
                AdNative1Image2Text v = new AdNative1Image2Text(context);
                v.setLogoImage(ad.getIconUrl());
                v.setTitle(ad.getTitle());
                v.setText(ad.getDesc());
                v.closeButton.setVisibility(showClose ? View.VISIBLE : View.GONE);
                v.closeButton.setTag(Integer.valueOf(position));
                v.closeButton.setOnClickListener(showClose ? removeListener : null);
                view = v;
            }

            if (view != null) {
                // The ad view is attached to the frame before exposure is reported, and exposure
                // is reported again on every bind.
                holder.frame.addView(view);
                ad.onExposured(view);
                view.setOnClickListener(new AdClickListener(ad));
                if (ad.getAdPatternType() == 2) {
                    // A loaded video is handed to the view to play; otherwise a preload starts so
                    // a later bind of this row can play it.
                    if (ad.isVideoLoaded()) {
                        //视频已加载，交给视图处理播放
                        ((AdNative2Image2Text) view).playVideo(ad, autoPlay, false, autoPlay);
                    } else {
                        ad.preLoadVideo();
                    }
                }
            } else {
                Logger.error("NativeMediaRecyclerAdapter", "生成视图失败", new Exception("不支持的类型:" + ad.getAdPatternType()));
            }
        } catch (Exception ex) {
            Logger.error("NativeMediaRecyclerAdapter", "生成视图失败", ex);
        }
    }

    /**
     * 监听广告上的关闭按钮点击，点击后将从列表中移除该广告
     */
    private View.OnClickListener removeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                try {
                    // The cast unboxes the Integer tag; a tag of another type throws and is caught
                    // here, leaving the list unchanged.
                    int position = (int)view.getTag();
                    removeItem(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 在列表中移除广告，并更新列表
     *
     * @param position 移除的广告在列表中的位置
     */
    private void removeItem(int position) {
        // Positions outside the list are ignored; the ad leaves items but stays in adMap.
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            notifyItemRemoved(position);
            // Removal shifts every later row up by one while their close-button tags still hold
            // old positions; rebinding the whole range rebuilds those rows with current tags.
            // Closing row 2 of 6 leaves 5 rows, and the ad that was at 4 is rebound with tag 3.
            notifyItemRangeChanged(0, items.size());
        }
    }
}
