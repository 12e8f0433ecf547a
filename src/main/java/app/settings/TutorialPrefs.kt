/*
 * Keeps a single tutorial-passed flag in the same package-named preferences file that the viewer
 * settings use; it reads false until markTutorialPassed stores true, and nothing here clears it.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import app.epub.viewer.TutorialStore
import com.talbeza.android.publus.epub.EpubViewerActivity

class TutorialPrefs(context: EpubViewerActivity) : TutorialStore {
    private val prefs: SharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    override fun isTutorialPassed(): Boolean =
            prefs.getBoolean("HAS_TUTORIAL_PASSED", false)

    override fun markTutorialPassed() {
        // apply updates the in-memory value at once and writes it to disk in the background.
        prefs.edit().putBoolean("HAS_TUTORIAL_PASSED", true).apply()
    }

}
