/*
 * Resumes a coroutine continuation with a result by dispatching it, queueing it, or running it
 * inline. For a DirectContinuation, failures are wrapped first. The result is then either handed
 * to the dispatcher or run on the calling thread's event loop, which is created and stored in a
 * thread-local on first use. An inline run checks job cancellation, swaps the thread-context value
 * around the delegate's resume, and drains queued work before releasing the loop.
 */
package app.core;

import app.continuations.DirectContinuation;
import app.continuations.ThreadContexts;
import app.dispatch.Dispatcher;
import app.dispatch.EventLoop;
import app.dispatch.FailedResult;
import app.dispatch.JobHandle;
import app.dispatch.LocalEventLoop;
import app.dispatch.ThreadEventLoop;
import app.dispatch.UndispatchedCompletion;
import app.dispatch.UndispatchedSupport;

import java.util.concurrent.CancellationException;

import jp.omni7.sevennet_br.R;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import app.marker.NamedMarker;

public final class CoroutineResumer {
  public static final int[] ASPECT_RATIO_ATTRS = {R.attr.aspectRatio};
  public static final int[] COVER_ATTRS = {R.attr.coverColor, R.attr.withCover};
  public static final int[] LINK_ATTRS = {R.attr.domain, R.attr.path, R.attr.protocol};
  public static final int[] TEXT_ATTRS = {R.attr.hint, R.attr.text, R.attr.textSize};
  /**
   * Single shared NamedMarker instance labelled UNDEFINED, usable as a sentinel value.
   */
  public static final NamedMarker UNDEFINED_VALUE = new NamedMarker("UNDEFINED");

  public static void resumeDirectly(Continuation continuation, Object result) {
    if (continuation instanceof DirectContinuation) {
      DirectContinuation direct = (DirectContinuation) continuation;
      // Result.Failure is the boxed form of a failed kotlin Result; any other object counts as a
      // success value and is passed on unchanged.
      Throwable failure = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
      // Wrap into a failure holder when the result carries an exception.
      Object state;
      if (failure == null) {
        state = result;
      } else {
        state = new FailedResult(failure);
      }
      Dispatcher dispatcher = direct.dispatcher;
      direct.getContext();
      if (dispatcher.isDispatchNeeded()) {
        // Capture the state and dispatch through the normal scheduling path.
        direct.pendingState = state;
        // The same state and mode pair is set before enqueueing below, so both deferred paths
        // leave the continuation in the same shape.
        direct.resumeMode = 1;
        direct.dispatcher.dispatch(direct.getContext(), direct);
      } else {
        // Run the continuation on the current thread's event loop instead of scheduling async.
        ThreadLocal<EventLoop> localLoop = LocalEventLoop.threadLocal;
        EventLoop eventLoop = localLoop.get();
        if (eventLoop == null) {
          // The first inline resume on a thread creates its loop, and later calls on that thread
          // reuse it.
          eventLoop = new ThreadEventLoop(Thread.currentThread());
          localLoop.set(eventLoop);
        }
        long count = eventLoop.useCount;
        // When the loop is already running such work, queue the continuation instead of nesting.
        if ((count >= 4294967296L ? 1 : 0) != 0) {
          direct.pendingState = state;
          direct.resumeMode = 1;
          eventLoop.enqueue(direct);
        } else {
          // Adding 1L << 32 marks this run; from 0 the count becomes 4294967296. Every exit below,
          // normal or thrown, reaches decrementUseCount.
          eventLoop.useCount = 4294967296L + count;
          try {
            // A cancelled job must unwind the continuation rather than continue.
            JobHandle job = direct.getContext()
                .get(JobHandle.Key.KEY);
            boolean cancelled;
            if (job != null && !job.isActive()) {
              CancellationException cancellation = job.getCancellationException();
              // The pending state is passed to cancelResult before the continuation is resumed
              // with the cancellation failure, and the delegate is then skipped.
              direct.cancelResult(state, cancellation);
              direct.resumeWith(ResultKt.createFailure(cancellation));
              cancelled = true;
            } else {
              cancelled = false;
            }
            if (!cancelled) {
              Continuation delegate = direct.delegate;
              Object stateValue = direct.countOrElement;
              CoroutineContext delegateContext = delegate.getContext();
              Object oldValue = ThreadContexts.update(delegateContext, stateValue);
              UndispatchedCompletion undelivered;
              // NO_ELEMENTS means no value was swapped, so no undispatched completion is looked up
              // and the finally block restores unconditionally.
              if (oldValue != ThreadContexts.NO_ELEMENTS) {
                undelivered = UndispatchedSupport.updateCompletion(delegate, delegateContext, oldValue);
              } else {
                undelivered = null;
              }
              try {
                direct.delegate.resumeWith(result);
                Unit unit = Unit.INSTANCE;
                // Restore the thread-context value even when resume throws.
              } finally {
                // If an undispatched completion was found, the old value is restored only when its
                // clearThreadContext returns true.
                if (undelivered == null || undelivered.clearThreadContext()) {
                  ThreadContexts.restore(delegateContext, oldValue);
                }
              }
            }
            // Drain any continuations queued while this one ran.
            while (eventLoop.processNext())
              ;
          } catch (Throwable t) {
            try {
              direct.handleFatalException(t, null);
            } catch (Throwable suppressed) {
              // The loop is released before rethrowing, so a failing fatal handler does not leave
              // it marked busy.
              eventLoop.decrementUseCount();
              throw suppressed;
            }
          }
          eventLoop.decrementUseCount();
        }
      }
    } else {
      // Non-direct continuations fall back to the standard resume.
      continuation.resumeWith(result);
    }
  }
}
