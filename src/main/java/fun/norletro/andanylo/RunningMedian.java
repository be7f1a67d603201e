package fun.norletro.andanylo;

import java.util.Collections;
import java.util.PriorityQueue;

// The purpose of the class is to calculate the running median of long values.
public class RunningMedian {

    /**
     * Max-heap holding the smaller half. Its top is the median when the count is odd.
     */
    private PriorityQueue<Long> lowerHalf = new PriorityQueue<>(Collections.reverseOrder());
    private PriorityQueue<Long> upperHalf = new PriorityQueue<>();

    // Add a new number to the data stream
    public void addNumber(long num) {
        // Ties go to the lower half, keeping every lower value at or below every upper value.
        if (lowerHalf.isEmpty() || num <= lowerHalf.peek()) {
            lowerHalf.offer(num);
        } else {
            upperHalf.offer(num);
        }

        // Balance the heaps so they have an equal number of elements or the lower heap has one extra
        if (lowerHalf.size() > upperHalf.size() + 1) {
            upperHalf.offer(lowerHalf.poll());
        } else if (upperHalf.size() > lowerHalf.size()) {
            lowerHalf.offer(upperHalf.poll());
        }
    }

    // Return the median of the current data stream
    public double median() {
        if (lowerHalf.isEmpty() && upperHalf.isEmpty()) {
            throw new IllegalStateException("No data available for median.");
        }

        if (lowerHalf.size() == upperHalf.size()) {
            // For {3},{5} this gives 4.0. Dividing by 2.0 keeps the half. The sum of two longs
            // near the limits can overflow.
            return (lowerHalf.peek() + upperHalf.peek()) / 2.0;
        } else {
            // The lower heap can contain one more element, return its top
            return lowerHalf.peek();
        }
    }

    public boolean hasData() {
        return !lowerHalf.isEmpty() || !upperHalf.isEmpty();
    }
}
