/*
 * One shared single-thread executor: queued deletions run in submission order, never two at once.
 */
package seriesdeletion

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs series deletions one after another on their own thread.
 */
object SeriesDeletion {
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
}
