// Stand-in for RxJava 1's rx.Observer under a renamed name, untyped (app.async.subscriber.Subscriber):
// onComplete = onCompleted.
package app.async.subscriber;

public interface Subscriber extends rx.Observer<Object> {
    default void onComplete() { onCompleted(); }
}
