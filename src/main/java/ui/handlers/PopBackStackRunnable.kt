package ui.handlers

import com.talbeza.android.publus.bookshelf.activity.BookshelvesActivity

/**
 * When run, asks the bookshelves activity's fragment manager to pop its back stack; popBackStack
 * only queues the pop.
 */
class PopBackStackRunnable(
    val activity: BookshelvesActivity
) : Runnable {
    override fun run() {
        activity.supportFragmentManager.popBackStack()
    }
}
