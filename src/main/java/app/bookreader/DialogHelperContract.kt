package app.bookreader

/**
 * Marks the helpers that show and dismiss dialogs on behalf of fragments (FragmentUtils).
 */
interface DialogHelperContract
