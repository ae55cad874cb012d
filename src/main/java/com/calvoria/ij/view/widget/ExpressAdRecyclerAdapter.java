/*
 * Mixes ready-made ad views into a caller-supplied list for a RecyclerView. addExpressAds inserts
 * each ad view into that list at its map key, and getItemViewType treats any View element as an
 * ad. Ad rows get a ContainerViewHolder around a fresh FrameLayout, which receives the ad view in
 * bindExpressHolder. Other rows go to the subclass's createDataViewHolder and bindDataViewHolder.
 * removeItem drops an element by position and notifies both the removal and a rebind.
 */
package com.calvoria.ij.view.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calvoria.ij.util.AdItemType;
import com.qq.e.ads.nativ.NativeExpressADView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ExpressAdRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    // 列表元素集合
    private List items = new ArrayList();

    // key 广告所在位置的index; value 广告视图
    private Map<Integer, View> expressAds;

    public ExpressAdRecyclerAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List items) {
        this.items = items;
    }

    /**
     * Keys are indices into the growing list, applied in the map's key order, so earlier
     * insertions shift later elements. An index equal to the current size is rejected. On an empty
     * list only a refresh happens and the previous map is kept.
     */
    public void addExpressAds(Map<Integer, View> ads) {

        if (items == null || items.size() == 0) {
            // 列表为空，不添加广告
            notifyDataSetChanged();
            return;
        }
        this.expressAds = ads;

        if (this.expressAds != null) {
            for (int position : expressAds.keySet()) {
                if (position >= 0 && position < items.size() && expressAds.get(position) != null) {
                    // 确保位置非法的广告不添加
                    // 确保position位置上一定有广告 非广告的混入在添加广告集合时
                    items.add(position, expressAds.get(position));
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
        // Answers from the map last passed to addExpressAds, not from the current list contents.
        if (expressAds == null) {
            return false;
        }

        return expressAds.get(position) != null;
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof View) {
            return AdItemType.TYPE_AD.ordinal();
        }

        return AdItemType.TYPE_DATA.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is an AdItemType ordinal from getItemViewType; ad containers are built with the
        // adapter's context and are not inflated from a layout.
        AdItemType type = AdItemType.values()[viewType];
        if (type == AdItemType.TYPE_AD) {
            return new ContainerViewHolder(new FrameLayout(context));
        }

        return createDataViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch goes by holder class rather than by the position's view type, so a data holder
        // must not be a ContainerViewHolder.
        if (holder instanceof ContainerViewHolder) {
            bindExpressHolder((ContainerViewHolder) holder, position);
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
    private void bindExpressHolder(ContainerViewHolder holder, int position) {
        View view = (View) items.get(position);
        // Holders are recycled, so the container may still hold the ad from an earlier position
        // and is cleared first. The ad is also detached from any other container, because a view
        // may have only one parent.
        holder.container.removeAllViews();
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        holder.container.addView(view);

        // render runs on every bind of this row.
        if (view instanceof NativeExpressADView) {
            ((NativeExpressADView) view).render();
        }
    }

    /**
     * 删除某个广告
     * @param position position
     * @param adView 广告视图
     */
    public void removeItem(int position, View adView) {
        // notifyItemRemoved lets the list animate the single removal before the range update.
        items.remove(position);
        notifyItemRemoved(position);
        // This rebinds every remaining row after the removal.
        notifyItemRangeChanged(0, items.size());
    }

    public abstract RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent);

    public abstract void bindDataViewHolder(RecyclerView.ViewHolder holder, int position);

    /**
     * Its itemView must be a FrameLayout, as onCreateViewHolder supplies; the cast is stored so
     * binds can add and remove children.
     */
    class ContainerViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout container;

        public ContainerViewHolder(View itemView) {
            super(itemView);
            container = (FrameLayout)itemView;
        }
    }
}
