// Stand-in for RxJava 1's Observable.OnSubscribe and Subscriber under renamed names
// (stream.Source.SubscribeAction, stream.StreamSubscriber, as app/data/realm/SeriesDeleteCallback uses them).
package stream

interface Source {
    /**
     * Takes a bare T, not a Subscriber as OnSubscribe does.
     */
    fun interface SubscribeAction<T> : rx.functions.Action1<T>
}

typealias StreamSubscriber = rx.Subscriber<Any?>
