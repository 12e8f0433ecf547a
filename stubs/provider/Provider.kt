// Stand-in for firebase-components' deferred-provider pieces (Provider, OptionalProvider's handler)
// merged into app/data/realm/BackendTask.
package provider

fun interface Provider {
    fun get(): Any?
}

fun interface ProviderHandler {
    fun handle(provider: Provider)
}

/** The handler in place until the real one is set: it ignores providers (they are kept as pending). */
class PlaceholderHandler : ProviderHandler {
    override fun handle(provider: Provider) {}
}
