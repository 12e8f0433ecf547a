/*
 * A flag that isTutorialPassed reads and markTutorialPassed sets.
 */
package app.epub.viewer

/**
 * Keeps whether the viewer tutorial (showcase) has been passed.
 */
interface TutorialStore {
    fun isTutorialPassed(): Boolean

    fun markTutorialPassed()
}
