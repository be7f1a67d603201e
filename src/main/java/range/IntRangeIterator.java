package range;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

/**
 * Yields start, start+step, ... stopping after end; end is reached only when (end-start) is a
 * multiple of step.
 */
public final class IntRangeIterator extends IntIterator {
    public IntRangeIterator(int start, int end, int step) {
        this.step=step;
        this.end=end;

        final boolean forward=step>0;
        // Empty when start is past end in the step's direction, e.g. (5,1,1).
        this.hasMore= forward? start<=end : start>=end;
        this.next=!hasMore?end:start;
    }
    @Override
    public int nextInt(){
        int value=this.next;
        // Reaching end, or the last value before a step would pass it, clears hasMore instead of
        // stepping past it, so next never overflows beyond end.
        if(value==end || (step>0 ? (long)end-value<step : (long)end-value>step)){
            if(!hasMore)
                throw new NoSuchElementException();
            hasMore=false;
        }
        else
            this.next+=step;
        return value;
    }
    @Override
    public boolean hasNext() {
        return hasMore;
    }
    private final int step;
    private final int end;
    private int next;
    private boolean hasMore;

}
