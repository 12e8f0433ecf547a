/*
 * Hosts a two-page bookshelf pager with tabs, a search bar and an editor toolbar, and relays
 * search and selection state to its child pages. onCreateView builds the pager, tabs, search view,
 * toolbar listeners and animations, and the methods that touch these lateinit fields need it to
 * have run first. setEditable switches search mode: it notifies each child ActionController, hides
 * the tabs, animates the search bar and locks swiping. Content callbacks reach the pager's page
 * only when that page is an AllContentsFragment.
 */
package app.bookshelf.series

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.bookshelf.ui.ActionController
import app.bookshelf.ui.SelectableItem
import app.core.FragmentUtils
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.publus.bookshelf.widget.LockableViewPager
import com.talbeza.android.publus.bookshelf.widget.PublusSearchView
import com.google.android.material.tabs.TabLayout
import jp.omni7.sevennet_br.R
import ui.handlers.BackClickListener
import ui.handlers.ToolbarClickListener

class BookshelfFragment() : SlideEditorFragment(), SelectableItem
{
    // ------------------------ Member variables ------------------------

    lateinit var fromOutsideToTop: Animation // Animation to trigger when showing the search box:
    lateinit var fromTopToOutside: Animation // Animation to trigger when hiding the search box:
    private lateinit var searchView: PublusSearchView
    lateinit var tab: TabLayout
    /**
     * The ViewPager that animates changing the current displayed "screen" based on user swipe.
     */
    private lateinit var pager: LockableViewPager
    // setEditable compares against this to detect a real switch, and onCancel only resets child
    // controllers while it is true.
    var searchActive: Boolean = false // Whether we are in "search mode" (search box displayed or not):

    override fun setEditable(enabled: Boolean)
    {
        // True only on an actual switch, so calling setEditable(true) twice plays the animation
        // and raises the keyboard once.
        val modeChanged = searchActive != enabled
        searchActive = enabled
        childFragmentManager.fragments?.forEach {
            val controller = it as? ActionController ?: return@forEach
            if (enabled) controller.onEditorShown() else controller.onEditorHidden()
        }
        // INVISIBLE rather than GONE keeps the tab row's space while searching.
        getView()?.findViewById<TabLayout?>(R.id.bookshelves_tablayout).let {
                tabLayout ->
            tabLayout?.visibility = if (enabled) View.INVISIBLE else View.VISIBLE
        }

        getSearchView().let {
                searchView ->
            if (modeChanged) searchView.startAnimation(if (enabled) fromOutsideToTop
                                                       else fromTopToOutside)
            searchView.visibility = if (enabled) View.VISIBLE else View.GONE
            if (modeChanged && enabled)
            {
                // Focus the search box and bring up the soft keyboard
                val editText = searchView.editText
                editText.requestFocus()
                (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.showSoftInput(editText, 0)
            }
        }
        // Tabs and swiping are both locked while searching, so the shown page cannot change.
        ViewerUtils.setTabsEnabled(tab, !enabled)
        getViewPager().swipeLocked = enabled
    }

    // The enabled state reports the inherited editing flag, while the checked state reports search
    // mode.
    override fun isEnabled(): Boolean = editing
    override fun isChecked(): Boolean = searchActive
    fun getViewPager(): LockableViewPager = pager
    fun getSearchView(): PublusSearchView = searchView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        super.onCreateView(inflater, container, savedInstanceState)
        // Pages the child FragmentManager already holds are reused; new AllContentsFragment and
        // SeriesBookshelfFragment2 instances are built only when it holds none.
        val view = inflater.inflate(R.layout.fragment_bookshelves, container, false)

        // Set up the ViewPager to create individual bookshelf pages:
        val fragments: List<Fragment> = if (childFragmentManager.fragments.isNullOrEmpty()
                                            ) listOf(AllContentsFragment(),//Create bookshelf fragments
                     SeriesBookshelfFragment2()
                                            )
                                        else childFragmentManager.fragments
        // Titles match pages by index, so this list must be at least as long as the page list or
        // getPageTitle throws.
        val titles = listOf(getString(R.string.bookshelf_tab_title_all_contents),
                            getString(R.string.bookshelf_tab_title_series_list))
        pager = view.findViewById<View>(R.id.bookshelves_viewpager) as LockableViewPager
        getViewPager().adapter = BookshelfPagerAdapter(childFragmentManager, fragments, titles)
        tab = view.findViewById<View>(R.id.bookshelves_tablayout) as TabLayout
        tab.setupWithViewPager(getViewPager())
        searchView = view.findViewById<View>(R.id.bookshelves_searchbar) as PublusSearchView
        getSearchView().setOnQueryTextListener((SearchQueryListener(this)))
        editorView = (view.findViewById<View>(R.id.bookshelves_editor_container) as ViewGroup)
        editorView.findViewById<Button>(R.id.editor_select_all)?.setOnClickListener(ToolbarClickListener(this, 1))
        editorView.findViewById<Button>(R.id.editor_delete_selection)?.setOnClickListener(BackClickListener(this, 1))
        // Kind 0 makes the deselect button ask the pager's page to exit select mode.
        editorView.findViewById<Button>(R.id.editor_deselect_all)?.setOnClickListener(ActionClickListener(this, 0))

        // setEditable plays these animations, so it must not run before onCreateView has loaded
        // them.
        fromOutsideToTop = AnimationUtils.loadAnimation(context, R.anim.view_top_in)
        fromTopToOutside = AnimationUtils.loadAnimation(context, R.anim.view_top_out)
        return view
    }

    // The title is the search bar's current query text.
    override fun getTitle(): String = getSearchView().query.toString()

    // The soft keyboard is hidden on both detach and pause.
    override fun onDetach()
    {
        super.onDetach()
        FragmentUtils.hideSoftInput(this, getSearchView())
    }

    override fun onPause()
    {
        super.onPause()
        FragmentUtils.hideSoftInput(this, getSearchView())
    }

    // Search mode itself is left unchanged here; only the query and, while searching, the child
    // controllers are reset.
    override fun onCancel()
    {
        getSearchView().query = null
        if (searchActive) childFragmentManager.fragments?.forEach {
            (it as? ActionController)?.reset()
                                                }
    }

    override fun setEnabled(enabled: Boolean)
    {
        super.setEnabled(enabled)
        // context!! throws if the fragment is not attached; enabled gives a light gray indicator,
        // otherwise the accent colour.
        tab.setSelectedTabIndicatorColor(ContextCompat.getColor(
            context!!,
            if (enabled) R.color.light_gray else R.color.colorAccent
                                                                     ))
        ViewerUtils.setTabsEnabled(tab, !enabled)
        getViewPager().swipeLocked = enabled
    }

    // Resets the download of the given content on the pager's page; any page other than
    // AllContentsFragment is ignored, and the two methods below follow the same rule.
    override fun selectContent(id: Long, type: ContentType)
    {
        (ViewerUtils.findFragmentByTag(
            childFragmentManager,
            getViewPager()
        ) as? AllContentsFragment)?.resetContentDownload(id, type)
    }

    override fun deselectContent(id: Long, type: ContentType)
    {
        (ViewerUtils.findFragmentByTag(childFragmentManager, getViewPager()) as? AllContentsFragment)
            ?.refreshContent(id, type)
    }

    override fun toggleContent(id: Long, type: ContentType)
    {
        (ViewerUtils.findFragmentByTag(childFragmentManager, getViewPager()) as? AllContentsFragment)
            ?.onDownloadFinished(id, type)
    }

    // getItem hands back the supplied page instances by position rather than building new ones.
    class BookshelfPagerAdapter(fm: FragmentManager, private val fragments: List<Fragment>,
                                private val pageTitles: List<String>
    ) : FragmentPagerAdapter(
        fm
                                                                                                                  )
    {
        private var currentFragment: Fragment? = null
        override fun getCount(): Int = fragments.size
        override fun getItem(position: Int): Fragment = fragments[position]
        override fun getPageTitle(position: Int): CharSequence = pageTitles[position]
        /**
         * When the primary page changes, the old one loses its options menu and visible hint and
         * the new one gains them; swiping from page 0 to 1 turns page 0's flags off and page 1's
         * on. A non-Fragment object counts as null.
         */
        override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any)
        {
            val fragment = `object` as? Fragment
            if (fragment != currentFragment)
            {
                currentFragment?.let {
                    it.setMenuVisibility(false)
                    it.userVisibleHint = false
                }
                fragment?.let {
                    it.setMenuVisibility(true)
                    it.userVisibleHint = true
                }
                currentFragment = fragment
            }
        }
    }
}
