/*
 * A process-wide holder of a single active flag, reached through getInstance.
 */
package app.rental.expiry

/**
 * Whether the session may sync: set false on logout or an auth failure, true again once the
 * session is set up. Writers and readers lock on the one instance.
 */
class SessionState private constructor() {
    /**
     * JvmField exposes the flag to Java as a plain field. It starts false.
     */
    @JvmField
    var active = false

    companion object {
        private val instance = SessionState()

        @JvmStatic
        fun getInstance(): SessionState = instance
    }
}
