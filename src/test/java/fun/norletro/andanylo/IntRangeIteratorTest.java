/*
 * Checks range.IntRangeIterator: values from start, step by step, never past end, including ranges
 * at the int limits where adding the step once more would wrap around. values() collects at most
 * ten items, so a missed end check fails the comparison rather than looping forever.
 */
package fun.norletro.andanylo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import org.junit.Test;
import range.IntRangeIterator;

/** Start, start+step, ... up to end; empty when start is past end in the step's direction. */
public class IntRangeIteratorTest extends AppTest {

    @Test
    public void iteratesFromStartByStepUpToEnd() {
        assertEquals(List.of(1, 3, 5), values(new IntRangeIterator(1, 5, 2)));
        assertEquals(List.of(5, 3, 1), values(new IntRangeIterator(5, 1, -2)));
    }

    @Test
    public void stopsBeforePassingAnEndOffTheStepsAndNeverOverflows() {
        assertEquals(List.of(1, 3, 5), values(new IntRangeIterator(1, 6, 2)));
        assertEquals(List.of(6, 4, 2), values(new IntRangeIterator(6, 1, -2)));
        // After MAX_VALUE - 1, one more step of 2 would overflow to a negative number, so the
        // iterator must stop there.
        assertEquals(List.of(Integer.MAX_VALUE - 3, Integer.MAX_VALUE - 1),
                values(new IntRangeIterator(Integer.MAX_VALUE - 3, Integer.MAX_VALUE, 2)));
        assertEquals(List.of(Integer.MIN_VALUE + 2, Integer.MIN_VALUE),
                values(new IntRangeIterator(Integer.MIN_VALUE + 2, Integer.MIN_VALUE, -2)));
    }

    @Test
    public void isEmptyWhenStartIsPastEndAndThenThrows() {
        // A step that points away from end yields nothing.
        assertEquals(List.of(), values(new IntRangeIterator(5, 1, 1)));
        assertEquals(List.of(), values(new IntRangeIterator(1, 5, -1)));
        // The only value is 2, because 4 is past 3, so the second nextInt must throw.
        IntRangeIterator done = new IntRangeIterator(2, 3, 2);
        done.nextInt();
        assertThrows(NoSuchElementException.class, done::nextInt);
    }

    private static List<Integer> values(IntRangeIterator iterator) {
        List<Integer> values = new ArrayList<>();
        while (iterator.hasNext() && values.size() < 10) {
            values.add(iterator.nextInt());
        }
        return values;
    }
}
