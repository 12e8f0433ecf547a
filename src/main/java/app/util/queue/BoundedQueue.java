/*
 * Base for a fixed-capacity queue over an atomic reference array whose length is a power of two,
 * so an index is turned into a slot by masking.
 */
package app.util.queue;

import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public abstract class BoundedQueue<E> extends AbstractQueue<E> {
  public final int mask;
  public final AtomicReferenceArray<E> buffer;
  public BoundedQueue(int i) {
    // Round the capacity up to a power of two.
    int capacity = 1 << (32 - Integer.numberOfLeadingZeros(i - 1));
    this.mask = capacity - 1;
    this.buffer = new AtomicReferenceArray<E>(capacity);
  }
  @Override public final Iterator<E> iterator() {
    throw new UnsupportedOperationException();
  }
  @Override public final void clear() {
    // Polls until a null comes back, then checks isEmpty again in case items were added while
    // draining.
    do {
      while (((SpscArrayQueue)this).poll() != null)
        ;
    } while (!isEmpty());
  }
}
