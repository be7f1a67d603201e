// Stand-in for com.codewaves.stickyheadergrid.StickyHeaderGridAdapter (StickyHeaderGrid, not served here): a
// RecyclerView adapter of sections, each a header followed by its items.
package com.codewaves.stickyheadergrid;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Caches in headerPositions the adapter position of each section's header, plus the total count.
 * sections() rebuilds this cache when it is null or the section count has changed, and the
 * observer clears it on any insert, remove, move or full change. Every position lookup, the item
 * count, the view type and binding read from this cache, and a binary search finds the section
 * that holds a position. For example, two sections with 2 and 0 items give [0, 3, 4], so position
 * 2 is item 1 of section 0 and the count is 4.
 */
public abstract class StickyHeaderGridAdapter extends RecyclerView.Adapter<StickyHeaderGridAdapter.ViewHolder> {

    static final int TYPE_HEADER = 0;
    static final int TYPE_ITEM = 1;

    /** Adapter position of each section's header; the last entry is the item count. Null when stale. */
    private int[] headerPositions;

    public StickyHeaderGridAdapter() {
        // notifyDataSetChanged() and the range notifications are final, so a change is seen through an observer.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headerPositions = null;
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                headerPositions = null;
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                headerPositions = null;
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                headerPositions = null;
            }
        });
    }

    public abstract int getSectionCount();

    public abstract int getSectionItemCount(int section);

    public abstract HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType);

    public abstract ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType);

    public abstract void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int section);

    public abstract void onBindItemViewHolder(ItemViewHolder viewHolder, int section, int offset);

    private int[] sections() {
        if (headerPositions == null || headerPositions.length != getSectionCount() + 1) {
            int count = getSectionCount();
            int[] positions = new int[count + 1];
            int position = 0;
            for (int section = 0; section < count; section++) {
                positions[section] = position;
                position += 1 + getSectionItemCount(section);
            }
            positions[count] = position;
            headerPositions = positions;
        }
        return headerPositions;
    }

    /** Recomputes the sections and notifies that the whole data set changed. */
    public void notifyAllSectionsDataSetChanged() {
        headerPositions = null;
        notifyDataSetChanged();
    }

    public void notifySectionItemChanged(int section, int offset) {
        notifyItemChanged(getSectionItemPosition(section, offset));
    }

    /** Adapter position of a section's header. */
    public int getSectionHeaderPosition(int section) {
        int[] positions = sections();
        if (section < 0 || section >= positions.length - 1) {
            throw new IndexOutOfBoundsException("section " + section + " of " + (positions.length - 1));
        }
        return positions[section];
    }

    /** Adapter position of the item at the given offset in a section. */
    public int getSectionItemPosition(int section, int offset) {
        int header = getSectionHeaderPosition(section);
        int itemCount = sections()[section + 1] - header - 1;
        if (offset < 0 || offset >= itemCount) {
            throw new IndexOutOfBoundsException("offset " + offset + " of " + itemCount + " in section " + section);
        }
        return header + 1 + offset;
    }

    /** The section that holds the given adapter position (its header or one of its items). */
    public int getAdapterPositionSection(int position) {
        int[] positions = sections();
        int low = 0;
        int high = positions.length - 2;
        while (low < high) {
            int middle = (low + high + 1) >>> 1;
            if (positions[middle] <= position) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        return low;
    }

    @Override
    public int getItemCount() {
        int[] positions = sections();
        return positions[positions.length - 1];
    }

    @Override
    public int getItemViewType(int position) {
        return sections()[getAdapterPositionSection(position)] == position ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Always passes 0 as the header or item type, so a subclass gets a single header layout
        // and a single item layout.
        return viewType == TYPE_HEADER ? onCreateHeaderViewHolder(parent, 0) : onCreateItemViewHolder(parent, 0);
    }

    @Override
    public final void onBindViewHolder(ViewHolder holder, int position) {
        int section = getAdapterPositionSection(position);
        int header = sections()[section];
        if (position == header) {
            onBindHeaderViewHolder((HeaderViewHolder) holder, section);
        } else {
            onBindItemViewHolder((ItemViewHolder) holder, section, position - header - 1);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ItemViewHolder extends ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }
}
