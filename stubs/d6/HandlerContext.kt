// Stand-in for kotlinx-coroutines-android's HandlerDispatcher (d6.b_2) and HandlerContext (d6.a_2),
// which app/mainthread/MainHandlerFactory keeps in a field: a dispatcher bound to a Handler.
package d6

import android.os.Handler

/**
 * Neither class dispatches anything here; kotlinx-coroutines-android's HandlerContext posts each
 * dispatched block to its Handler.
 */
abstract class b_2

class a_2(val handler: Handler) : b_2()
