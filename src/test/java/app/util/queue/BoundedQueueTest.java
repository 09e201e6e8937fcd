/*
 * Checks that BoundedQueue keeps only its newest elements once full, by pushing past its capacity
 * and then reading the private backing queue through reflection.
 */
package app.util.queue;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BoundedQueueTest
{
    /** BoundedQueue has no read API; its backing queue is read through reflection. */
    static List<Object> contents(final BoundedQueue<?> queue) throws Exception
    {
        // The name must match the private field; if the field is renamed, this lookup throws
        // NoSuchFieldException.
        final Field field = BoundedQueue.class.getDeclaredField("queue");
        field.setAccessible(true);
        // Copying into an ArrayList lets the test compare iteration order against List.of using
        // list equality.
        return new ArrayList<>((Collection<?>) field.get(queue));
    }

    @Test
    public void dropsTheOldestWhenFull() throws Exception
    {
        final BoundedQueue<Integer> queue = new BoundedQueue<>(3);
        for (int i = 1; i <= 5; i++)
            queue.push(i);
        // With capacity 3, pushing 4 evicts 1 and pushing 5 evicts 2, which leaves 3, 4 and 5.
        assertEquals(List.of(3, 4, 5), contents(queue));
    }

    @Test
    public void capacityBelowOneKeepsOnlyTheNewest() throws Exception
    {
        // Capacity 0 still holds one element: "b" replaces "a".
        final BoundedQueue<String> queue = new BoundedQueue<>(0);
        queue.push("a");
        queue.push("b");
        assertEquals(List.of("b"), contents(queue));
    }
}
