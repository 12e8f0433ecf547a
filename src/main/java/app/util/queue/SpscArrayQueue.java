/*
 * Single-producer, single-consumer queue. The producer writes a slot and then advances
 * producerIndex; the consumer reads a slot, clears it to null and then advances consumerIndex. A
 * null slot means empty to the consumer and free to the producer. Indices grow without bound and
 * are masked into the buffer. Updates use lazySet with no compare-and-set, so the queue relies on
 * one producing thread and one consuming thread.
 */
package app.util.queue;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class SpscArrayQueue<E> extends BoundedQueue<E> {
  /**
   * Cap on the look-ahead step, read from a system property with a default of 4096.
   */
  public static final Integer MAX_LOOKAHEAD_STEP =
      Integer.getInteger("jctools.spsc.max.lookahead.step", 4096);
  public final AtomicLong producerIndex = new AtomicLong();
  public final AtomicLong consumerIndex = new AtomicLong();
  public long producerLimit;
  public final int lookAhead;
  @Override
  public final boolean isEmpty() {
    return this.producerIndex.get() == this.consumerIndex.get();
  }
  @Override
  public final boolean offer(E e) {
    AtomicReferenceArray<E> buffer;
    int mask;
    long lookAheadIndex;
    int index;
    if (e == null) {
      throw new NullPointerException("Null is not a valid element");
    } else {
      buffer = this.buffer;
      mask = this.mask;
      long producer = this.producerIndex.get();
      index = ((int) producer) & mask;
      // Check a slot further ahead so the full-queue check is only needed once per look-ahead step.
      if (producer >= this.producerLimit) {
        // Example: with i = 16 the look-ahead is 4, so offer at producer 0 checks slot 4; if that
        // slot is empty, the limit becomes 4 and the next offers skip the check.
        lookAheadIndex = ((long) this.lookAhead) + producer;
        if (buffer.get(((int) lookAheadIndex) & mask) == null) {
          this.producerLimit = lookAheadIndex;
        } else if (buffer.get(index) != null) {
          return false;
        }
      }
      // The element is stored before the index advances, so isEmpty and size never count a slot
      // that has not been written yet.
      buffer.lazySet(index, e);
      this.producerIndex.lazySet(producer + 1);
      return true;
    }
  }
  @Override
  public final E poll() {
    AtomicReferenceArray<E> buffer = this.buffer;
    long index = this.consumerIndex.get();
    int offset = ((int) index) & this.mask;
    E e = buffer.get(offset);
    if (e == null) {
      return null;
    }
    // The slot is cleared before the index advances, so the producer sees it as free.
    buffer.lazySet(offset, null);
    this.consumerIndex.lazySet(1 + index);
    return e;
  }
  @Override
  public final E peek() {
    // Returns null when the head slot is empty.
    return buffer.get(mask & (int)consumerIndex.get());
  }
  public SpscArrayQueue(int i) {
    super(i);
    this.lookAhead = Math.min(i / 4, MAX_LOOKAHEAD_STEP);
  }
  @Override
  public final int size() {
    // Retry until the consumer index is stable around the producer read.
    long before = consumerIndex.get();
    while (true) {
      long producer = producerIndex.get();
      long after = consumerIndex.get();
      if (before == after) {
        // The producer value read between two equal consumer reads gives a consistent count.
        return (int) (producer - after);
      }
      before = after;
    }
  }
}
