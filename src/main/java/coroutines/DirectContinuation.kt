package coroutines

import kotlin.coroutines.Continuation

/**
 * A continuation that is resumed on its dispatcher; only its type is used here.
 */
abstract class DirectContinuation<in T> : Continuation<T>
