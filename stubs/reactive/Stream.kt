// Stand-in for RxJava 1's Observable.OnSubscribe under a renamed name (reactive.Stream.Source, as
// app/data/realm/EventRecordTask implements it): an Action1 called with the subscriber.
package reactive

interface Stream {
    /**
     * Gets an untyped argument, not the Subscriber that OnSubscribe receives.
     */
    fun interface Source : rx.functions.Action1<Any?>
}
