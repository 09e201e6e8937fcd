package app.util.queue;

import java.util.concurrent.ArrayBlockingQueue;

public final class BoundedQueue<T>
{
    private final ArrayBlockingQueue<T> queue;
    private final int capacity;

    /**
     * The backing queue needs a capacity of at least 1, so a capacity of 0 or less still gets one
     * slot.
     */
    public BoundedQueue(int capacity)
    {
        this.capacity = Math.max(1, capacity);
        this.queue = new ArrayBlockingQueue<T>(Math.max(1, capacity));
    }

    public final synchronized void push(T item)
    {
        // When full, the oldest entry is dropped so the newest always fits.
        if(this.queue.size() ==this.capacity)
        {
            this.queue.poll(); // Removes the element at the head of the queue if it is full
        }
        this.queue.offer(item); // Inserts the element to the tail of the queue
    }
}
