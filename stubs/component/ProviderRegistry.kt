// Stand-in for firebase-components' OptionalProvider state merged into app/data/realm/BackendTask.
package component

import provider.PlaceholderHandler
import provider.Provider
import provider.ProviderHandler

class ProviderRegistry {
    var handler: ProviderHandler = PlaceholderHandler()
    val pending: MutableSet<Provider> = HashSet()
}
