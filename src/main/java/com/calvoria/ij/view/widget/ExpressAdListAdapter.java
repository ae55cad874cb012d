/*
 * Mixes ready-made ad views into a caller-supplied list for a ListView-style adapter. setItems
 * hands over the list, and addExpressAds inserts each ad view into that same list at its map key.
 * From then on, any element that is a View is treated as an ad row. getView sends ad rows to
 * createExpressView, which detaches and renders the view, and sends all other rows to the
 * subclass's getDataView. removeItem removes an element by position and refreshes the list.
 */
package com.calvoria.ij.view.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calvoria.ij.util.AdItemType;
import com.qq.e.ads.nativ.NativeExpressADView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ExpressAdListAdapter extends BaseAdapter {
    private Context context;

    // 列表元素集合
    private List items = new ArrayList();

    // key 广告所在位置的position;value 广告
    private Map<Integer, View> expressAds;

    public ExpressAdListAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List items) {
        this.items = items;
    }

    /**
     * Keys are indices into the growing list, applied in the map's key order, so each insertion
     * shifts later elements: with items [a, b, c] and ads {1: X, 2: Y} taken in that order, the
     * list becomes [a, X, Y, b, c]. A key equal to the current size fails the bound check, so an
     * ad can't be appended at the end. On an empty list the earlier map is kept and only a refresh
     * happens.
     */
    public void addExpressAds(Map<Integer, View> ads) {

        if (items == null || items.size() == 0) {
            // 列表为空，不添加广告
            notifyDataSetChanged();
            return;
        }
        this.expressAds = ads;

        if (this .expressAds != null) {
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
        // Answers from the map last passed to addExpressAds, not from the current list, so later
        // insertions or removals are not reflected here.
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

    /**
     * Returns the number of AdItemType constants, which keeps every ordinal from getItemViewType
     * below the count as the list view requires.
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
        // The type integer is turned back into the enum by ordinal; ad rows ignore convertView and
        // return the stored ad view itself.
        AdItemType type = AdItemType.values()[getItemViewType(position)];
        if (type == AdItemType.TYPE_AD) {
            return createExpressView(position);
        }

        return getDataView(position, convertView, parent);
    }

    /**
     * 生成广告视图
     * @param position position
     * @return 广告视图
     */
    private View createExpressView(int position) {

        View view = (View) items.get(position);
        // A view can have only one parent, so the ad is detached from the row it last sat in
        // before the list view attaches it again.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        // render runs on every getView for this row, not only the first.
        if (view instanceof NativeExpressADView) {
            ((NativeExpressADView) view).render();
        }

        return view;
    }

    /**
     * 删除某个广告
     * @param position position
     * @param adView 广告视图
     */
    public void removeItem(int position, View adView) {
        items.remove(position);
        notifyDataSetChanged();
    }

    public abstract View getDataView(int position, View convertView, ViewGroup parent);
}
