/*
 * Shows a gallery list read from the local `MapPlan` table and refreshes it from the server.
 * `onViewCreated` wires the list, adapter and swipe-to-refresh, then calls `reloadData` to show
 * stored rows and `loadGalleryItems` to request fresh data. A successful fetch calls `reloadData`
 * again. `getDataFromDb` fills `items` on the IO dispatcher, then toggles the empty label and
 * pushes the list into the adapter on the main scope. View lookups are cached and the cache is
 * cleared on pause and when the view is destroyed.
 */
package app.ui.screens

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapters.GalleryAdapter
import app.auth.ResponseListener
import app.base.BaseFragment
import app.model.Content
import app.model.Story
import app.sync.ApiClient2
import app.sync.AppUtils
import app.sync.ApiClient.ApiResponse
import app.ui.decoration.SpacingDecoration
import app.util.dpToPx
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.GalleryDetailActivity

class GalleryFragment : BaseFragment() {
    private var adapter: GalleryAdapter? = null
    private var transitionOptions: ActivityOptionsCompat? = null
    private var items: ArrayList<Content>? = null
    private var viewsCache: HashMap<Int, View?>? = null

    /**
     * The cursor is read on `Dispatchers.IO`. The view work after `withContext` runs back in
     * `lifecycleScope`'s main context.
     */
    override fun getDataFromDb(): Job = lifecycleScope.launch {
        withContext(Dispatchers.IO) {
            val cursor =
                MKApp.instance!!.dataStorage.readableDatabase.rawQuery(
                    "SELECT id, title, photo FROM MapPlan ORDER BY position",
                    null
                )
            // On an empty result `moveToFirst` leaves the cursor after the last row, so the loop
            // adds nothing and `items` becomes an empty list.
            cursor.moveToFirst()
            val list = ArrayList<Content>()
            while (!cursor.isAfterLast) {
                list.add(Story().apply {
                    id = cursor.getInt(0)
                    title = AppUtils.nullToEmpty(cursor.getString(1))
                    photo = cursor.getString(2)
                    // Each row becomes a `Story` whose `type` is fixed at 1. A null title is
                    // turned into text by `AppUtils.nullToEmpty`.
                    type = 1
                })
                cursor.moveToNext()
            }
            cursor.close()
            items = list
        }

        // Only a non-null list of size zero shows the empty label. While `items` is still null the
        // label stays invisible.
        if (items?.size == 0) {
            findCachedView( R.id.empty)?.visibility = View.VISIBLE
        } else {
            findCachedView( R.id.empty)?.visibility = View.INVISIBLE
        }

        // The adapter may have been built while `items` was null, so the new list is assigned and
        // the whole adapter is refreshed.
        adapter?.let {
            it.items = items
            it.notifyDataSetChanged()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(
            R.layout.fragment_gallery,
            container,
            false
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewsCache?.clear()
    }

    /**
     * Clearing here means the next lookup searches the view tree again.
     */
    override fun onPauseHook() {
        viewsCache?.clear()
    }

    /**
     * Same memoizing lookup as in the other screens. It returns null until the view exists, and a
     * stored null is searched for again on the next call.
     */
    fun findCachedView(id: Int): View? {
        if (viewsCache == null) {
            viewsCache = HashMap()
        }
        var view = viewsCache!![id]
        if (view == null) {
            val rootView = this.view ?: return null
            view = rootView.findViewById<View>(id)
            viewsCache!![id] = view
        }

        return view
    }

    private fun loadGalleryItems() {
        (findCachedView( R.id.swipeRefreshLayoutGallery) as SwipeRefreshLayout?)?.isRefreshing = true

        // The call is kept in `pendingRequest` and set back to null in both callbacks. The refresh
        // spinner is turned off on success and on error alike.
        pendingRequest = ApiClient2(activity).fetchMapPlans(object : ResponseListener<JSONObject> {
            override fun onSuccess(response: JSONObject?) {
                val json = response as JSONObject?
                pendingRequest = null
                (findCachedView( R.id.swipeRefreshLayoutGallery) as SwipeRefreshLayout?)?.isRefreshing = false


                // Data is reloaded only while the fragment is attached and the response is
                // non-null.
                if (activity != null && json != null) {
                    reloadData()
                }
            }

            override fun onError(error: ApiResponse) {
                pendingRequest = null
                (findCachedView( R.id.swipeRefreshLayoutGallery) as SwipeRefreshLayout?)?.isRefreshing = false
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The list needs the fixed-size flag, a vertical layout manager and an 8 dp spacing
        // decoration before the adapter is attached.
        val listView = findCachedView( R.id.listViewGallery) as RecyclerView
        listView.setHasFixedSize(true)
        (findCachedView( R.id.listViewGallery) as RecyclerView).layoutManager = LinearLayoutManager(context)
        (findCachedView( R.id.listViewGallery) as RecyclerView).addItemDecoration(SpacingDecoration(dpToPx(8)));

        findCachedView( R.id.empty)?.let {
            (it as TextView).setText(R.string.empty)
        }

        adapter = GalleryAdapter(items, object : GalleryAdapter.GalleryClickListener {
            override fun onItemClick(view: View?, position: Int) {
                // Taps at a position at or past the list size, or any tap while `items` is null,
                // are ignored.
                if ((items?.size ?: 0) <= position) {
                    return
                }

                val intent = Intent(
                        activity,
                        GalleryDetailActivity::class.java
                )
                intent.putExtra("position", position)
                // The whole list and the tapped index are passed, so the detail screen can start
                // at that entry.
                intent.putExtra("items", items)

                // The tapped row's `imageViewGallery` is the shared element under the name
                // `gallery`.
                transitionOptions =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(
                                requireActivity(),
                                view?.findViewById<View>(R.id.imageViewGallery)!!,
                                "gallery"
                        )
                startActivity(intent, transitionOptions?.toBundle())
            }
        }, View.OnClickListener { view ->
            shareImage(
                    context,
                    view.tag as? String,
                    view.getTag(1234512345) as? String == "save"
            )
        }, false)
        listView.adapter = adapter

        (findCachedView( R.id.swipeRefreshLayoutGallery) as SwipeRefreshLayout).setColorSchemeColors(*intArrayOf(appPrefs?.accentColor
                ?: Color.BLACK))
        (findCachedView( R.id.swipeRefreshLayoutGallery) as SwipeRefreshLayout).setOnRefreshListener {
            loadGalleryItems()
        }

        // Stored rows are shown first, then a network refresh is started, and its success triggers
        // a second `reloadData`.
        reloadData()
        loadGalleryItems()
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
