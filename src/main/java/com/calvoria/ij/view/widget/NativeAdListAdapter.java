/*
 * Builds ad rows for a ListView-style adapter from ad data objects mixed into a caller-supplied
 * list. addAds inserts each NativeADDataRef at its map key and records whether ads show a close
 * button, and getItemViewType then treats every such element as an ad. For an ad row, getView
 * builds a new layout in createAdView, picked by the ad's pattern type, reports exposure and wires
 * clicks to AdClickListener; other rows go to the subclass's getDataView. A close click reaches
 * dislikeListener, which removes the element at the position stored in the button's tag.
 */
package com.calvoria.ij.view.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calvoria.ij.util.AdItemType;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.v.view.AdNative1Image2Text;
import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.calvoria.ij.v.view.AdNative3Image;
import com.qq.e.ads.nativ.NativeADDataRef;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class NativeAdListAdapter extends BaseAdapter {
    private Context context;

    // 列表元素集合
    private List items = new ArrayList();

    // key 广告所在位置的position;value 广告
    private Map<Integer, NativeADDataRef> adsByPosition;

    // 是否显示广告的关闭按钮
    private boolean showClose;

    public NativeAdListAdapter(Context context) {
        this.context = context;
    }

    /**
     * The caller's list itself is kept, not a copy, and the list set earlier is left as it is.
     */
    public void setItems(List items) {
        this.items = items;
    }

    /**
     * showClose is stored even when the list is empty, but then neither the map nor the list
     * changes and no refresh is sent. Keys are indices into the growing list, applied in the map's
     * key order: with items [a, b, c] and ads {0: P, 2: Q} taken in that order, the list becomes
     * [P, a, Q, b, c].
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

    /**
     * Returns the AdItemType constant count, which bounds every ordinal from getItemViewType as
     * the list view requires.
     */
    @Override
    public int getViewTypeCount() {
        return AdItemType.values().length;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AdItemType type = AdItemType.values()[getItemViewType(position)];
        if (type == AdItemType.TYPE_AD) {
            // Ad rows are built fresh on every call and convertView is not used. The result is
            // an empty view when building fails.
            return createAdView(position);
        }

        return getDataView(position, convertView, parent);
    }

    /**
     * 生成广告视图
     * @param position position
     * @return 广告视图，失败时为空视图
     */
    private View createAdView(int position) {
        // The view stays null when the pattern type matches no branch, which leads to the logged
        // error and the empty fallback view.
        ViewGroup view = null;
        try {
            NativeADDataRef ref = (NativeADDataRef) items.get(position);
            // Pattern type 3 selects the multi-image layout, 1 or 2 the big-image layout with
            // icon, and 4 the icon-only layout; each branch sets up the close button the same way.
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
                // The tag records this row's current position for dislikeListener. Since ad rows
                // are rebuilt on each getView, the refresh after a removal gives the remaining
                // buttons up-to-date positions.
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

            // Exposure is reported every time the row is built, that is on each getView for it,
            // and the whole layout becomes the click target.
            if (view != null) {
                ref.onExposured(view);
                view.setOnClickListener(new AdClickListener(ref));
            } else {
                Logger.error("NativeCustomRecyclerAdapter", "生成视图失败", new Exception("不支持的类型:" + ref.getAdPatternType()));
            }
        } catch (Exception e) {
            // Any failure, including a non-ad element at this position, is logged and an empty
            // view is returned.
            Logger.error("NativeCustomRecyclerAdapter", "生成视图失败", e);
        }
        return view != null ? view : new View(context);
    }

    public abstract View getDataView(int position, View convertView, ViewGroup parent);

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
        // Out-of-range positions are ignored, so a tag beyond the list end does nothing. Otherwise
        // the element is removed and the whole list refreshed, which rebuilds ad rows with fresh
        // tags.
        if (position < 0 || position >= items.size()) {
            return;
        }

        items.remove(position);
        notifyDataSetChanged();
    }
}
