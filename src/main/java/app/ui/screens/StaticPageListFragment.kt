/*
 * Lists the pages of a page group. When one is tapped, it adds a StaticPageFragment for that page
 * into the given container and puts it on the back stack. The fields pages, title, viewType,
 * pageId and containerId are read in onViewCreated and on each tap, and most are passed on to the
 * detail fragment. Views are found through a cache that is cleared on pause and when the view is
 * destroyed.
 */
package app.ui.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.adapters.PageAdapter
import app.base.BaseFragment
import org.json.JSONArray
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp

class StaticPageListFragment : BaseFragment() {
    var pages: JSONArray? = null
    var title: String? = null
    var viewType: Int = 0
    var pageId: Int = 0
    var containerId: Int = 0
    var viewCache: HashMap<Int, View?>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_static_page_list, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache?.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val groupPages = pages
        val app = MKApp.instance!!
        val appConfig = app.appConfig
        // The loaded config's primary colour is used, else the resource colour.
        val primary = if (appConfig != null) appConfig.primaryColor else ContextCompat.getColor(app, R.color.primary)

        val adapter = PageAdapter(groupPages, primary) { page ->
            val pageId = page?.optInt("id") ?: 0
            val fm = this.getActivity()?.getSupportFragmentManager()
            val tx = fm?.beginTransaction()
            tx?.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_out_left)

            if (tx != null) {
                val fragment = StaticPageFragment()
                fragment.title = title
                // The group page's id, under which the pages are cached; the tapped page goes in
                // selectedPageId.
                fragment.pageId = this.pageId
                fragment.pages = null
                fragment.viewType = viewType
                fragment.containerId = containerId
                fragment.selectedPageId = pageId
                fragment.isGroup = true
                // Using add rather than replace keeps this list underneath, and the page
                // back-stack entry lets Back remove the detail fragment.
                tx.add(containerId, fragment)
            }

            tx?.addToBackStack("page")
            tx?.commit()
        }

        val recycler = getCachedView(R.id.recyclerViewPages) as RecyclerView
        recycler.addLinearSpaceDecoration()
        val recycler2 = getCachedView(R.id.recyclerViewPages) as RecyclerView
        recycler2.setAdapter(adapter)
    }

    override fun onPauseHook() {
        viewCache?.clear()
    }

    /**
     * Creates the cache on first use. A null entry is a miss: a view that is not found is stored
     * as null and searched again on the next call. With no root view, null is returned and nothing
     * is stored.
     */
    fun getCachedView(id: Int): View? {
        val cache: HashMap<Int, View?> = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        var v = cache.get(id)
        if (v == null) {
            val root = getView()
            if (root != null) {
                v = root.findViewById<View?>(id)
                cache.put(id, v)
            }
        }
        return v
    }
}
