/*
 * Click handler whose action depends on kind: 0 casts the target to BookshelfFragment and asks the
 * child page that ViewerUtils.findFragmentByTag finds for its pager to exit select mode; any other
 * kind finishes the target as a SettingSaveLocationActivity.
 */
package app.bookshelf.series

import android.view.View
import androidx.fragment.app.FragmentManager
import app.bookshelf.ui.BookshelfActions
import com.talbeza.android.publus.setting.SettingSaveLocationActivity

class ActionClickListener(private val target: Any, private val kind: Int) : View.OnClickListener
{
    override fun onClick(view: View)
    {
        when (kind)
        {
            0 ->
            {
                val fragment = target as BookshelfFragment
                // If that page is not a BookshelfActions the result is null, so the click does
                // nothing.
                val actions: BookshelfActions? = fragment.childFragmentManager.let {
                        fragmentManager:
                        FragmentManager
                    ->
                    ViewerUtils.findFragmentByTag(
                        fragmentManager,
                        fragment.getViewPager()
                    ) as? BookshelfActions
                }
                actions?.exitSelectMode()
            }
            else ->
                {
                    (target as SettingSaveLocationActivity).finish()
                }
        }
    }
}
