// Stand-in for com.codewaves.stickyheadergrid.StickyHeaderGridLayoutManager (StickyHeaderGrid, not served here): a
// grid where each section header takes a full row, reporting the section at the top as the sticky one.
package com.codewaves.stickyheadergrid;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class StickyHeaderGridLayoutManager extends GridLayoutManager {

    public enum HeaderState {
        NORMAL,
        STICKY,
        PUSHED
    }

    public interface HeaderStateChangeListener {
        void onHeaderStateChanged(int section, View headerView, HeaderState state, int pushOffset);
    }

    private StickyHeaderGridAdapter adapter;
    private HeaderStateChangeListener headerStateChangeListener;
    private int headerBottomOverlapMargin;
    private int stickySection = -1;

    public StickyHeaderGridLayoutManager(int spanCount) {
        super(null, spanCount);
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                boolean header = adapter != null && position >= 0 && position < adapter.getItemCount()
                        && adapter.getItemViewType(position) == StickyHeaderGridAdapter.TYPE_HEADER;
                return header ? getSpanCount() : 1;
            }
        });
    }

    /** Kept for the API; this stand-in draws no floating header, so the overlap does not change the layout. */
    public void setHeaderBottomOverlapMargin(int bottomMargin) {
        headerBottomOverlapMargin = bottomMargin;
    }

    public void setHeaderStateChangeListener(HeaderStateChangeListener listener) {
        headerStateChangeListener = listener;
        stickySection = -1;
    }

    /** Puts the position at the top (a section jump shows its header first), not just anywhere on screen. */
    @Override
    public void scrollToPosition(int position) {
        scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        setAdapter(view.getAdapter());
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        super.onAdapterChanged(oldAdapter, newAdapter);
        setAdapter(newAdapter);
    }

    @Override
    public void onItemsChanged(RecyclerView recyclerView) {
        super.onItemsChanged(recyclerView);
        stickySection = -1;
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        updateStickySection();
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        updateStickySection();
        return scrolled;
    }

    private void setAdapter(RecyclerView.Adapter newAdapter) {
        adapter = newAdapter instanceof StickyHeaderGridAdapter ? (StickyHeaderGridAdapter) newAdapter : null;
        stickySection = -1;
    }

    /** Calls the listener when the section of the first visible position differs from the one last reported. */
    private void updateStickySection() {
        if (adapter == null || headerStateChangeListener == null) {
            return;
        }
        int first = findFirstVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION || first >= adapter.getItemCount()) {
            return;
        }
        int section = adapter.getAdapterPositionSection(first);
        if (section != stickySection) {
            stickySection = section;
            View headerView = findViewByPosition(adapter.getSectionHeaderPosition(section));
            headerStateChangeListener.onHeaderStateChanged(section, headerView, HeaderState.STICKY, 0);
        }
    }
}
