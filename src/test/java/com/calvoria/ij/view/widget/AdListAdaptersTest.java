/*
 * Tests six ad list adapters, three for ListView and three for RecyclerView, covering native,
 * media and express ads. Each adapter is wrapped in a host whose own rows are the strings in rows.
 * The factory methods subclass each adapter with the host's row code, at places two ads at
 * positions 1 and 3, and layout measures a tall list so that every row is created at once. shown
 * reads each row's label and close presses an ad's close button. The tests compare the labels with
 * the expected mix of host rows and ads after showing, clicking, closing, removing and giving the
 * list again.
 */
package com.calvoria.ij.view.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvoria.ij.R;
import com.calvoria.ij.v.view.AdNativeViewsTest;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeMediaADData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

/** A host list of rows "r0".."r3" with ads put at positions 1 and 3, as a host app joins the adapters. */
@RunWith(RobolectricTestRunner.class)
public class AdListAdaptersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;
    private String image;
    /**
     * The host's data. setAgain mutates it and resetRows puts it back, so it holds r0 to r3
     * whenever an adapter is first filled.
     */
    private final List<Object> rows = new ArrayList<>(Arrays.asList("r0", "r1", "r2", "r3"));
    /**
     * Views passed to onClicked by ads made with ad, in click order.
     */
    private final List<View> clicks = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        image = AdNativeViewsTest.png(tmp.newFile("ad.png"));
    }

    private NativeADDataRef ad(int pattern, String title) {
        // The same local image is used for both single images and for each of the three list
        // images. onClicked is overridden to record the clicked view.
        return new NativeADDataRef(pattern, title, "desc", image, image, Arrays.asList(image, image, image), false, 0) {
            @Override
            public void onClicked(View view) {
                clicks.add(view);
            }
        };
    }

    private NativeMediaADData media(int pattern, String title) {
        // Media counterpart of ad, using the same images and no click override.
        return new NativeMediaADData(pattern, title, "desc", image, image, Arrays.asList(image, image, image), false, 0, 15000);
    }

    /**
     * Keys are indexes in the combined list. With four host rows, ads at 1 and 3 give r0, first,
     * r1, second, r2, r3. TreeMap keeps the keys in ascending order.
     */
    private static <T> Map<Integer, T> at(T first, T second) {
        Map<Integer, T> ads = new TreeMap<>();
        ads.put(1, first);
        ads.put(3, second);
        return ads;
    }

    /** The host's own row: it reuses the view it is handed back, as ListView hosts do. */
    private View dataRow(int position, View convertView) {
        // convertView is cast to TextView, so only host rows may be handed back here. position
        // indexes rows directly, so the adapter must pass host positions with the ads already
        // subtracted; for example, the row after the first ad must arrive as 1 to read r1.
        TextView row = convertView == null ? new TextView(activity) : (TextView) convertView;
        row.setText((String) rows.get(position));
        return row;
    }

    private RecyclerView.ViewHolder dataHolder() {
        // An anonymous subclass is needed because ViewHolder is abstract. Its TextView gets its
        // text later, in bindData.
        return new RecyclerView.ViewHolder(new TextView(activity)) {
        };
    }

    private void bindData(RecyclerView.ViewHolder holder, int position) {
        // Reuses dataRow on the holder's view, so both list kinds label host rows the same way.
        dataRow(position, holder.itemView);
    }

    private NativeAdListAdapter nativeList() {
        // The host supplies only getDataView. Ad rows come from the adapter itself, as the card
        // titles in shown prove.
        return new NativeAdListAdapter(activity) {
            @Override
            public View getDataView(int position, View convertView, ViewGroup parent) {
                return dataRow(position, convertView);
            }
        };
    }

    private NativeMediaListAdapter mediaList() {
        return new NativeMediaListAdapter(activity) {
            @Override
            public View getDataView(int position, View convertView, ViewGroup parent) {
                return dataRow(position, convertView);
            }
        };
    }

    private ExpressAdListAdapter expressList() {
        return new ExpressAdListAdapter(activity) {
            @Override
            public View getDataView(int position, View convertView, ViewGroup parent) {
                return dataRow(position, convertView);
            }
        };
    }

    private NativeAdRecyclerAdapter nativeRecycler() {
        return new NativeAdRecyclerAdapter(activity) {
            @Override
            public RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent) {
                return dataHolder();
            }

            @Override
            public void bindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
                bindData(holder, position);
            }
        };
    }

    private NativeMediaRecyclerAdapter mediaRecycler() {
        return new NativeMediaRecyclerAdapter(activity) {
            @Override
            public RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent) {
                return dataHolder();
            }

            @Override
            public void bindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
                bindData(holder, position);
            }
        };
    }

    private ExpressAdRecyclerAdapter expressRecycler() {
        return new ExpressAdRecyclerAdapter(activity) {
            @Override
            public RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent) {
                return dataHolder();
            }

            @Override
            public void bindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
                bindData(holder, position);
            }
        };
    }

    /**
     * Idles first so that posted work finishes, then forces an exact 1080x20000 pass. That height
     * is enough for every row of these short lists to be laid out as a child.
     */
    private static void layout(ViewGroup list) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    private ListView listOf(ListAdapter adapter) {
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        layout(list);
        return list;
    }

    private RecyclerView recyclerOf(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(activity);
        // Without an item animator, removed rows leave the RecyclerView's children at once instead
        // of lingering during an animation, which would upset the child indexes the tests read.
        list.setItemAnimator(null);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        layout(list);
        return list;
    }

    /** Each row's text: the host's row, an ad card's title, or "express" for an express ad. */
    private static List<String> shown(ViewGroup list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows that are not TextViews start as "express". If a row holds any of the three card
            // title ids, that title's text replaces the label, so a card row reads as its ad
            // title.
            String label = row instanceof TextView ? ((TextView) row).getText().toString() : "express";
            for (int id : new int[]{R.id.n1_t2_title, R.id.n2_t2_title, R.id.n3_title}) {
                if (row.findViewById(id) != null) label = ((TextView) row.findViewById(id)).getText().toString();
            }
            labels.add(label);
        }
        return labels;
    }

    /** Clicks the close button of the card in the given row, then lets the list lay out again. */
    private static void close(ViewGroup list, int position) {
        View row = list.getChildAt(position);
        // Only the button ids present in the row are clicked. A host row has none of them, so
        // closing a host row does nothing.
        for (int id : new int[]{R.id.n1_t2_btn, R.id.n2_t2_btn, R.id.n3_btn}) {
            if (row.findViewById(id) != null) row.findViewById(id).performClick();
        }
        layout(list);
    }

    /**
     * The host adds a row to the list it gave before and gives that list again, as on a refresh;
     * then it empties the adapter and gives the list once more. Both times the rows are shown.
     */
    private void setAgain(List<String> expected, ViewGroup list, Consumer<List<Object>> setItems, Runnable notifyChanged) {
        // After r4 is added and the list is given again, the ads must stay at 1 and 3 and r4 must
        // appear last, with no ad dropped or duplicated.
        rows.add("r4");
        setItems.accept(rows);
        notifyChanged.run();
        layout(list);
        assertEquals(expected, shown(list));
        // Passing null empties the adapter. Giving rows back afterwards must show the same mix,
        // ads included.
        setItems.accept(null);
        notifyChanged.run();
        layout(list);
        setItems.accept(rows);
        notifyChanged.run();
        layout(list);
        assertEquals(expected, shown(list));
    }

    /** The host's list as it was at the start, for the next adapter. */
    private void resetRows() {
        // rows is final and shared with earlier adapters, so it is refilled in place.
        rows.clear();
        rows.addAll(Arrays.asList("r0", "r1", "r2", "r3"));
    }

    @Test
    public void nativeListAdapterShowsAdsAmongRowsAndClosesThem() {
        NativeAdListAdapter adapter = nativeList();
        adapter.setItems(rows);
        // Ads are added after setItems and before the list is first laid out.
        adapter.addAds(at(ad(3, "A"), ad(4, "B")), true);
        ListView list = listOf(adapter);
        assertEquals(Arrays.asList("r0", "A", "r1", "B", "r2", "r3"), shown(list));

        // Clicking the ad row at index 3 passes that row view itself to the ad's onClicked.
        list.getChildAt(3).performClick();
        assertEquals(list.getChildAt(3), clicks.get(0));
        // Closing A removes its row and shifts B up to index 2, while the host rows keep their
        // order.
        close(list, 1);
        assertEquals(Arrays.asList("r0", "r1", "B", "r2", "r3"), shown(list));
    }

    @Test
    public void nativeRecyclerAdapterShowsAdsAmongRowsAndClosesThem() {
        NativeAdRecyclerAdapter adapter = nativeRecycler();
        adapter.setItems(rows);
        // The recycler adapter is given patterns 2 and 3, where the ListView adapter got 3 and 4.
        adapter.addAds(at(ad(2, "A"), ad(3, "B")), true);
        RecyclerView list = recyclerOf(adapter);
        assertEquals(Arrays.asList("r0", "A", "r1", "B", "r2", "r3"), shown(list));

        close(list, 1);
        assertEquals(Arrays.asList("r0", "r1", "B", "r2", "r3"), shown(list));
        // After the first close, B sits at index 2, so the second close targets index 2, not 3.
        close(list, 2);
        assertEquals(Arrays.asList("r0", "r1", "r2", "r3"), shown(list));
    }

    @Test
    public void mediaListAdapterPlaysVideoAdsAmongRowsAndClosesThem() {
        NativeMediaADData video = media(2, "V");
        NativeMediaListAdapter adapter = mediaList();
        adapter.setItems(rows);
        // setAds takes two flags. mediaAdaptersPlayVideosOnlyWhenAskedTo sets the last one to
        // false to keep the videos from playing.
        adapter.setAds(at(video, media(4, "B")), true, true);
        ListView list = listOf(adapter);
        assertEquals(Arrays.asList("r0", "V", "r1", "B", "r2", "r3"), shown(list));
        assertTrue(video.isPlaying());
        // pauseVideos and resumeVideos take effect on the ad at once, with no relayout in between.
        adapter.pauseVideos();
        assertFalse(video.isPlaying());
        adapter.resumeVideos();
        assertTrue(video.isPlaying());

        // Closing B at index 3 leaves the video V in place.
        close(list, 3);
        assertEquals(Arrays.asList("r0", "V", "r1", "r2", "r3"), shown(list));
    }

    @Test
    public void mediaRecyclerAdapterPlaysVideoAdsAmongRowsAndClosesThem() {
        NativeMediaADData video = media(2, "V");
        NativeMediaRecyclerAdapter adapter = mediaRecycler();
        adapter.setItems(rows);
        adapter.setAds(at(video, media(3, "C")), true, true);
        RecyclerView list = recyclerOf(adapter);
        assertEquals(Arrays.asList("r0", "V", "r1", "C", "r2", "r3"), shown(list));
        assertTrue(video.isPlaying());

        close(list, 1);
        assertEquals(Arrays.asList("r0", "r1", "C", "r2", "r3"), shown(list));
    }

    @Test
    public void expressListAdapterShowsRenderedAdsAmongRowsAndRemovesThem() {
        // Two ad sizes are used: full width with automatic height, and a fixed 300 by 100.
        NativeExpressADView first = new NativeExpressADView(activity, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT));
        ExpressAdListAdapter adapter = expressList();
        adapter.setItems(rows);
        adapter.addExpressAds(at(first, new NativeExpressADView(activity, new ADSize(300, 100))));
        ListView list = listOf(adapter);
        assertEquals(Arrays.asList("r0", "express", "r1", "express", "r2", "r3"), shown(list));
        // After layout, the first express view holds exactly one child.
        assertEquals(1, first.getChildCount());

        // removeItem takes the ad's index in the combined list together with its view. The list
        // needs another layout pass before the change shows.
        adapter.removeItem(1, first);
        layout(list);
        assertEquals(Arrays.asList("r0", "r1", "express", "r2", "r3"), shown(list));
    }

    @Test
    public void expressRecyclerAdapterShowsRenderedAdsAmongRowsAndRemovesThem() {
        NativeExpressADView first = new NativeExpressADView(activity, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT));
        ExpressAdRecyclerAdapter adapter = expressRecycler();
        adapter.setItems(rows);
        adapter.addExpressAds(at(first, new NativeExpressADView(activity, new ADSize(300, 100))));
        RecyclerView list = recyclerOf(adapter);
        assertEquals(Arrays.asList("r0", "express", "r1", "express", "r2", "r3"), shown(list));
        assertEquals(1, first.getChildCount());

        adapter.removeItem(1, first);
        layout(list);
        assertEquals(Arrays.asList("r0", "r1", "express", "r2", "r3"), shown(list));
    }

    @Test
    public void adaptersKeepTheHostsListWhenItIsGivenAgain() {
        // Expected rows once r4 is added: the ads stay at 1 and 3 and the new host row comes last.
        List<String> cards = Arrays.asList("r0", "A", "r1", "B", "r2", "r3", "r4");
        List<String> express = Arrays.asList("r0", "express", "r1", "express", "r2", "r3", "r4");

        NativeAdListAdapter nativeList = nativeList();
        nativeList.setItems(rows);
        nativeList.addAds(at(ad(3, "A"), ad(4, "B")), true);
        setAgain(cards, listOf(nativeList), nativeList::setItems, nativeList::notifyDataSetChanged);

        // Each adapter starts again from the four original rows, because setAgain added r4 to the
        // shared list.
        resetRows();
        NativeAdRecyclerAdapter nativeRecycler = nativeRecycler();
        nativeRecycler.setItems(rows);
        nativeRecycler.addAds(at(ad(2, "A"), ad(3, "B")), true);
        setAgain(cards, recyclerOf(nativeRecycler), nativeRecycler::setItems, nativeRecycler::notifyDataSetChanged);

        resetRows();
        NativeMediaListAdapter mediaList = mediaList();
        mediaList.setItems(rows);
        mediaList.setAds(at(media(2, "A"), media(4, "B")), true, true);
        setAgain(cards, listOf(mediaList), mediaList::setItems, mediaList::notifyDataSetChanged);

        resetRows();
        NativeMediaRecyclerAdapter mediaRecycler = mediaRecycler();
        mediaRecycler.setItems(rows);
        mediaRecycler.setAds(at(media(2, "A"), media(3, "B")), true, true);
        setAgain(cards, recyclerOf(mediaRecycler), mediaRecycler::setItems, mediaRecycler::notifyDataSetChanged);

        resetRows();
        ExpressAdListAdapter expressList = expressList();
        expressList.setItems(rows);
        expressList.addExpressAds(at(new NativeExpressADView(activity, new ADSize(300, 100)),
                new NativeExpressADView(activity, new ADSize(300, 100))));
        setAgain(express, listOf(expressList), expressList::setItems, expressList::notifyDataSetChanged);

        resetRows();
        ExpressAdRecyclerAdapter expressRecycler = expressRecycler();
        expressRecycler.setItems(rows);
        expressRecycler.addExpressAds(at(new NativeExpressADView(activity, new ADSize(300, 100)),
                new NativeExpressADView(activity, new ADSize(300, 100))));
        setAgain(express, recyclerOf(expressRecycler), expressRecycler::setItems, expressRecycler::notifyDataSetChanged);
    }

    /** An ad of a pattern the ListView adapters don't draw gets an empty row; the rows around it show. */
    @Test
    public void listAdaptersGiveAnEmptyRowToAnAdTheyCannotDraw() {
        // Pattern 5 is not drawn by the ListView adapters, so its row is laid out with zero
        // height.
        List<String> around = Arrays.asList("r0", "r1", "B", "r2", "r3");

        NativeAdListAdapter nativeList = nativeList();
        nativeList.setItems(rows);
        nativeList.addAds(at(ad(5, "X"), ad(4, "B")), true);
        ListView list = listOf(nativeList);
        assertEquals(0, list.getChildAt(1).getHeight());
        List<String> shown = shown(list);
        // The zero-height row's label is dropped, whatever it reads. The rest must match the host
        // rows and B, in order.
        shown.remove(1);
        assertEquals(around, shown);

        resetRows();
        NativeMediaListAdapter mediaList = mediaList();
        mediaList.setItems(rows);
        mediaList.setAds(at(media(5, "X"), media(4, "B")), true, true);
        list = listOf(mediaList);
        assertEquals(0, list.getChildAt(1).getHeight());
        shown = shown(list);
        shown.remove(1);
        assertEquals(around, shown);
    }

    /** A host that turns autoplay off gets its video ads shown, not playing. */
    @Test
    public void mediaAdaptersPlayVideosOnlyWhenAskedTo() {
        NativeMediaADData inList = media(2, "V");
        NativeMediaListAdapter mediaList = mediaList();
        mediaList.setItems(rows);
        // With the last flag false, the video ad is still listed at its place but is not playing.
        mediaList.setAds(at(inList, media(4, "B")), true, false);
        assertEquals(Arrays.asList("r0", "V", "r1", "B", "r2", "r3"), shown(listOf(mediaList)));
        assertFalse(inList.isPlaying());

        resetRows();
        NativeMediaADData inRecycler = media(2, "V");
        NativeMediaRecyclerAdapter mediaRecycler = mediaRecycler();
        mediaRecycler.setItems(rows);
        mediaRecycler.setAds(at(inRecycler, media(3, "C")), true, false);
        // The same check is made for the recycler adapter, whose second ad uses pattern 3.
        assertEquals(Arrays.asList("r0", "V", "r1", "C", "r2", "r3"), shown(recyclerOf(mediaRecycler)));
        assertFalse(inRecycler.isPlaying());
    }
}
