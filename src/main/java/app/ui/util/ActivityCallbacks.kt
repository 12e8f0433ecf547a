/*
 * Lets stop hooks declare an ordering priority.
 */
package app.ui.util

/**
 * Hooks run when an activity stops, in order of priority.
 */
interface ActivityCallbacks {
    fun onStop()

    fun priority(): Int
}
