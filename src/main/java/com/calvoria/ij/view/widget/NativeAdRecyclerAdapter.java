/*
 * Builds ad rows for a RecyclerView from ad data objects mixed into a caller-supplied list. addAds
 * inserts each NativeADDataRef at its map key and records whether ads show a close button, and
 * getItemViewType treats every such element as an ad. Ad rows get an AdViewHolder around a fresh
 * FrameLayout. On each bind, bindAdViewHolder fills it with a new layout chosen by pattern type,
 * reports exposure and wires clicks to AdClickListener; other rows go to the subclass's
 * createDataViewHolder and bindDataViewHolder. A close click reaches dislikeListener, which
 * removes the element at the tag's position and rebinds the rest.
 */
package com.calvoria.ij.view.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calvoria.ij.util.AdItemType;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.v.view.AdNative1Image2Text;
import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.calvoria.ij.v.view.AdNative3Image;
import com.qq.e.ads.nativ.NativeADDataRef;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class NativeAdRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;

    // 列表元素集合
    private List items = new ArrayList();

    // key 广告所在位置的position;value 广告
    private Map<Integer, NativeADDataRef> adsByPosition;

    /**
     * Set by every addAds call, even on an empty list, and read at bind time, so a change applies
     * to rows bound afterwards.
     */
    private boolean showClose;

    public NativeAdRecyclerAdapter(Context context) {
        this.context = context;
    }

    /**
     * The caller's list itself is kept, not a copy, and the list set earlier is left as it is.
     */
    public void setItems(List items) {
        this.items = items;
    }

    /**
     * Keys are indices into the growing list, taken in the map's key order, so each insertion
     * shifts later elements: items [a, b] with ads {1: P} become [a, P, b]. A key equal to the
     * current size is rejected. An empty list leaves both the list and the stored map unchanged
     * and sends no refresh.
     */
    public void addAds(Map<Integer, NativeADDataRef> ads, boolean showClose) {
        this.showClose = showClose;
        if (items == null || items.size() == 0) {
            // 列表为空，不添加广告
            return;
        }
        this.adsByPosition = ads;

        if (this.adsByPosition != null) {
            for (int position : adsByPosition.keySet()) {
                if (position >= 0 && position < items.size() && adsByPosition.get(position) != null) {
                    // 确保位置非法的广告不添加
                    // 确保position位置上一定有广告 非广告的混入在添加广告集合时
                    items.add(position, adsByPosition.get(position));
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * 某个位置是不是一个广告
     * @param position position
     * @return 是否有广告
     */
    public boolean hasAdAt(int position) {
        // Answers from the map last passed to addAds, not from the current list contents.
        if (adsByPosition == null) {
            return false;
        }

        return adsByPosition.get(position) != null;
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof NativeADDataRef) {
            return AdItemType.TYPE_AD.ordinal();
        }

        return AdItemType.TYPE_DATA.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is an AdItemType ordinal from getItemViewType; the ad container is a plain
        // FrameLayout made with the adapter's context.
        AdItemType type = AdItemType.values()[viewType];
        if (type == AdItemType.TYPE_AD) {
            return new AdViewHolder(new FrameLayout(context));
        }

        return createDataViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch goes by holder class rather than by the position's view type.
        if (holder instanceof AdViewHolder) {
            bindAdViewHolder((AdViewHolder) holder, position);
        } else {
            bindDataViewHolder(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * 绑定广告视图
     * @param holder ViewHolder
     * @param position position
     */
    private void bindAdViewHolder(AdViewHolder holder, int position) {
        try {
            // If the element isn't a NativeADDataRef, this cast throws before the container is
            // cleared, so the container keeps whatever it showed before.
            NativeADDataRef ref = (NativeADDataRef) items.get(position);
            // Holders are recycled, so the previous ad layout is dropped before a new one is
            // built; a layout is never reused across binds.
            holder.container.removeAllViews();

            ViewGroup view = null;
            // Pattern type 3 selects the multi-image layout, 1 or 2 the big-image layout with
            // icon, and 4 the icon-only layout; any other type leaves view null.
            if (ref.getAdPatternType() == 3) {
                AdNative3Image v = new AdNative3Image(context);
                // 广告文案
                v.setText(ref.getDesc());

                // 广告标题
                v.setTitle(ref.getTitle());

                // 多图地址
                v.setImages(ref.getImgList());

                // 是否展示关闭按钮
                v.closeButton.setVisibility(showClose ? View.VISIBLE : View.GONE);
                // The tag holds this bind's position for dislikeListener; the
                // notifyItemRangeChanged in removeItem rebinds rows so these tags follow the
                // shifted positions.
                v.closeButton.setTag(position);
                v.closeButton.setOnClickListener(showClose ? dislikeListener : null);

                view = v;
            } else if (ref.getAdPatternType() == 1 || ref.getAdPatternType() == 2) {
                AdNative2Image2Text v = new AdNative2Image2Text(context);

                // 广告标题
                v.setTitle(ref.getTitle());

                // 详细广告描述
                v.setText(ref.getDesc());

                // 广告大图地址
                v.setBigImage(ref.getImgUrl());

                // 广告图标地址
                v.setLogoImage(ref.getIconUrl());

                // 隐藏视频视图，显示大图
                v.mediaView.setVisibility(View.GONE);
                v.bigImageView.setVisibility(View.VISIBLE);

                // 是否展示关闭按钮
                v.closeButton.setVisibility(showClose ? View.VISIBLE : View.GONE);
                v.closeButton.setTag(position);
                v.closeButton.setOnClickListener(showClose ? dislikeListener : null);

                view = v;
            } else if (ref.getAdPatternType() == 4) {
                AdNative1Image2Text v = new AdNative1Image2Text(context);

                // 广告图标地址
                v.setLogoImage(ref.getIconUrl());

                // 广告标题
                v.setTitle(ref.getTitle());

                // 详细广告描述
                v.setText(ref.getDesc());

                // 是否展示关闭按钮
                v.closeButton.setVisibility(showClose ? View.VISIBLE : View.GONE);
                v.closeButton.setTag(position);
                v.closeButton.setOnClickListener(showClose ? dislikeListener : null);

                view = v;
            }

            // The layout is added to the container before exposure is reported, and exposure is
            // reported on every bind of this row. With an unsupported type the container stays
            // empty.
            if (view != null) {
                holder.container.addView(view);
                ref.onExposured(view);
                view.setOnClickListener(new AdClickListener(ref));
            } else {
                Logger.error("NativeCustomRecyclerAdapter", "生成视图失败", new Exception("不支持的类型:" + ref.getAdPatternType()));
            }
        } catch (Exception e) {
            Logger.error("NativeCustomRecyclerAdapter", "生成视图失败", e);
        }
    }

    public abstract RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent);

    public abstract void bindDataViewHolder(RecyclerView.ViewHolder holder, int position);

    class AdViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout container;

        public AdViewHolder(View itemView) {
            super(itemView);
            container = (FrameLayout) itemView;
        }
    }

    /**
     * Forwards a click on the ad layout to its data object, passing the clicked view.
     */
    class AdClickListener implements View.OnClickListener {
        private NativeADDataRef ref;

        private AdClickListener(NativeADDataRef ref) {
            this.ref = ref;
        }

        @Override
        public void onClick(View v) {
            if (this.ref != null) {
                ref.onClicked(v);
            }
        }
    }

    /**
     * Shared by every close button. The tag is unboxed to the position, and a failed cast or
     * removal is only printed.
     */
    private View.OnClickListener dislikeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                try {
                    int position = (int) view.getTag();
                    removeItem(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    };

    /**
     * 删除某个广告
     * @param position position
     */
    private void removeItem(int position) {
        // Positions outside the list are ignored, so a tag beyond the end after earlier removals
        // does nothing.
        if (position < 0 || position >= items.size()) {
            return;
        }

        items.remove(position);
        // notifyItemRemoved lets the list animate the single removal.
        notifyItemRemoved(position);
        // This rebinds every remaining row so that close-button tags get new positions.
        notifyItemRangeChanged(0, items.size());
    }
}
