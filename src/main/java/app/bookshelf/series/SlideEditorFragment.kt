/*
 * Base fragment for screens with an editor panel that slides in from the bottom. setEnabled
 * records the editing flag, animates the panel only when the flag actually flips, and shows or
 * hides it. It then tells each child implementing BookshelfActions to enter select mode or to
 * delete. On leaving edit mode, it reloads every GenericBookshelfListFragment child of each
 * SlideEditorFragment in the parent manager with its current sort key.
 */
package app.bookshelf.series

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.fragment.app.Fragment
import app.bookshelf.editor.EditorController
import app.bookshelf.ui.BookshelfActions
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.publus.bookshelf.fragment.GenericBookshelfListFragment
import jp.omni7.sevennet_br.R

abstract class SlideEditorFragment : Fragment(), EditorController {
    /**
     * editorView is not assigned here, so a subclass must set it before setEnabled runs or the
     * lateinit access throws.
     */
    protected lateinit var editorView: ViewGroup
    protected lateinit var fromOutsideToBottom: Animation
    protected lateinit var fromBottomToOutside: Animation

    abstract fun selectContent(contentId: Long, contentType: ContentType)

    abstract fun deselectContent(contentId: Long, contentType: ContentType)

    abstract fun toggleContent(contentId: Long, contentType: ContentType)

    protected var editing: Boolean = false

    override fun setEnabled(on: Boolean) {
        // stateChanged is true when on equals the current flag, so the animation plays only on a
        // real flip; going from false to true plays fromOutsideToBottom.
        val stateChanged = editing == on
        editing = on

        if (!stateChanged) {
            editorView.startAnimation(if (on) {
                fromOutsideToBottom
            } else {
                fromBottomToOutside
            })
        }

        editorView.visibility = if (on) {
            View.VISIBLE
        } else {
            View.GONE
        }

        childFragmentManager.fragments.forEach {
            (it as? BookshelfActions)?.apply {
                if (on) {
                    enterSelectMode()
                } else {
                    delete()
                }
            }
        }

        if (!on) {
            // The parent manager also holds this fragment, so its own list children are reloaded
            // together with those of other editor fragments.
            fragmentManager?.fragments?.forEach {
                if (it !is SlideEditorFragment) {
                    return@forEach
                }
                it.childFragmentManager.fragments.forEach {
                    if (it !is GenericBookshelfListFragment) {
                        return@forEach
                    }
                    it.reloadWithSortKey(it.sortKey)
                }
                return@forEach
            }
        }
    }

    override fun isEnabled() = editing


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // The animations exist only after onCreateView, so calling setEnabled earlier throws on
        // the lateinit fields.
        fromOutsideToBottom = AnimationUtils.loadAnimation(context, R.anim.view_bottom_in)
        fromBottomToOutside = AnimationUtils.loadAnimation(context, R.anim.view_bottom_out)

        return view
    }
}
