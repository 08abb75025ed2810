/*
 * Shows a gallery screen: albums first, then photos and videos, in one RecyclerView that joins two
 * adapters with a ConcatAdapter. onViewCreated builds both adapters over the fragment's own photos
 * and albums lists. It also routes taps to album, detail, video or web-player screens, and shows
 * an upload button only to admins or users allowed to upload. When the screen transition ends and
 * no items were handed in through newInstance, it calls reloadData and asks the server for new
 * photos through refreshGallery. getDataFromDb reads the local database off the main thread,
 * replaces both list fields, pushes them into the adapters and reapplies the layout chosen by the
 * stored "galleryListType" preference.
 */
package app.ui.screens

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.auth.ResponseListener
import app.auth.UserService
import app.adapters.AlbumListAdapter
import app.adapters.GalleryAdapter
import app.base.BaseFragment
import app.model.Banner
import app.model.Content
import app.sync.ApiClient
import app.util.AppUtils
import app.sync.AppUtils as StringUtils
import app.ui.decoration.SpacingDecoration
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.GalleryAlbumActivity
import pl.elnobex.mkonferencja.activities.GalleryDetailActivity
import pl.elnobex.mkonferencja.activities.VideoActivity
import pl.elnobex.mkonferencja.activities.VideoWebActivity
import pl.elnobex.mkonferencja.admin.AdminGalleryActivity

class GalleryFragment2 : BaseFragment() {
    /**
     * List shown by photoAdapter. newInstance may supply it. getDataFromDb replaces it with a new
     * list and hands that list to the adapter through setItems. The click listener reads this
     * field at tap time.
     */
    var photos: ArrayList<Content>? = null
    var albums: ArrayList<Content>? = null
    /**
     * Set in onViewCreated when newInstance received items. In that case onTransitionFinished
     * loads nothing and pull-to-refresh is disabled.
     */
    var photosPreloaded = false
    private var galleryMenuItem: MenuItem? = null
    private var photoAdapter: GalleryAdapter? = null
    private var albumAdapter: AlbumListAdapter? = null
    /**
     * Registered in onViewCreated; whatever result the launched screen returns, refreshGallery
     * runs.
     */
    private var adminLauncher: ActivityResultLauncher<Intent>? = null
    private var transitionOptions: ActivityOptionsCompat? = null


    /**
     * Loads only for a fragment that was not preloaded, and fades in the list that onViewCreated
     * left at alpha 0.
     */
    override fun onTransitionFinished(fromTransition: Boolean) {
        if (!photosPreloaded) {
            reloadData()
            AppUtils.fadeIn(requireView().findViewById(R.id.listViewGallery), 500, 0)
            refreshGallery()
        }
    }

    /**
     * The locals start as the current fields, so the albums stay unchanged unless albumId is -2.
     * The query runs on the IO dispatcher, and the fields are assigned back after withContext
     * returns, on the lifecycleScope's main dispatcher, before any view is touched.
     */
    override fun getDataFromDb() : Job {
        return lifecycleScope.launch {
            var loadedAlbums = albums
            var loadedPhotos = photos
            withContext(Dispatchers.IO) {
                val app = MKApp.instance!!
                val db = app.dataStorage.readableDatabase

                // With the default -2, albums are loaded and photos come from album 0. For
                // example, albumId 5 queries photoAlbum = 5 and leaves albums as they were, which
                // after onViewCreated is an empty list.
                if (albumId == -2) {
                    val tempAlbums = (app.dataStorage.loadAlbumPhotos())
                    loadedAlbums = tempAlbums
                }

                val selectSQL = ("SELECT id, title, photo, video, photoOriginal FROM Photo WHERE photoAlbum = ? ORDER BY id DESC")
                val selectionArgs = arrayOf<String?>((if (albumId == -2) 0 else albumId).toString())

                val cursor: Cursor = db.rawQuery(selectSQL, selectionArgs)
                // On an empty result, isAfterLast is true right away, so the loop is skipped and
                // tempPhotos stays empty.
                cursor.moveToFirst()
                val tempPhotos = ArrayList<Content>()

                while (!cursor.isAfterLast()) {
                    // Every row becomes a Banner of type 0. photo, video and photoOriginal are
                    // stored exactly as read, so they may be null.
                    val item = Banner()
                    item.id = cursor.getInt(0)
                    item.title = StringUtils.nullToEmpty(cursor.getString(1))
                    item.photo = cursor.getString(2)
                    item.video = cursor.getString(3)
                    item.photoOriginal = cursor.getString(4)
                    item.type = 0
                    tempPhotos.add(item)
                    cursor.moveToNext()
                }

                cursor.close()
                loadedPhotos = tempPhotos;
            }
            albums = loadedAlbums
            photos = loadedPhotos

            // The empty text shows only when both lists exist and are empty. If either is null, or
            // either has items, it is hidden.
            if (photos?.size == 0 && albums?.size == 0) {
                val emptyView = view?.findViewById<TextView>(R.id.empty)
                if (emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE)
                }
            } else {
                val emptyView = view?.findViewById<TextView>(R.id.empty)
                if (emptyView != null) {
                    emptyView.setVisibility(View.INVISIBLE)
                }
            }

            // Each adapter gets the new list object, because the fields now point to lists other
            // than the ones the adapters were built with.
            albumAdapter?.let {
                it.setItems(albums)
                it.notifyDataSetChanged()
            }

            photoAdapter?.let {
                it.setItems(photos)
                it.notifyDataSetChanged()
            }

            // Also notifies the ConcatAdapter that wraps both child adapters.
            view?.findViewById<RecyclerView>(R.id.listViewGallery)?.adapter?.notifyDataSetChanged()

            // Rebuilds the layout manager so its mode matches the stored preference after the data
            // changes.
            val useList = appPrefs?.prefs?.getBoolean("galleryListType", false) ?: false
            updateLayoutManager(useList)
        }
    }


    /**
     * The toggle icon starts from the stored preference; onOptionsItemSelected flips it
     * afterwards.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_gallery, menu)
        galleryMenuItem = menu.findItem(R.id.nav_gallery)

        val useList = appPrefs?.prefs?.getBoolean("galleryListType", false) ?: false

        if (useList) {
            galleryMenuItem?.setIcon(R.drawable.ic_gallery_list)
        } else {
            galleryMenuItem?.setIcon(R.drawable.ic_gallery_grid)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_gallery, container, false)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true)
        return view
    }

    /**
     * Starts the spinner, fetches photos from the server and stops the spinner on success or
     * error. pendingRequest holds the request until either callback clears it.
     */
    fun refreshGallery() {
        val t = view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutGallery)
        if (t != null) {
            // Posting sets the spinner after the layout's current pass. The runnable looks the
            // view up again because the fragment view may be gone by the time it runs.
            t.post(object : Runnable {
                override fun run() {
                    val t = view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutGallery)
                    if (t != null) {
                        t.setRefreshing(true)
                    }
                }
            })
        }

        pendingRequest = appStore.fetchPhotos(object : ResponseListener<JSONObject> {
            override fun onSuccess(data: JSONObject?) {
                val json = data as JSONObject?
                pendingRequest = null
                // Only a non-null response triggers reloadData; a null one just stops the spinner.
                if (json != null) {
                    reloadData()
                }
                val t = view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutGallery)
                if (t != null) {
                    t.isRefreshing = false
                }
            }

            override fun onError(error: ApiClient.ApiResponse) {
                pendingRequest = null
                val t = view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutGallery)
                if (t != null) {
                    t.isRefreshing = false
                }
            }
        })
    }

    /**
     * The default -2 loads the album list plus album 0's photos; any other value loads only that
     * album's photos.
     */
    var albumId: Int = -2

    /**
     * When true, it uses a two-column grid where each album row spans both columns and each photo
     * takes one. When false, it uses a single-column linear list. Example: with 3 albums,
     * positions 0 to 2 span 2 and position 3 spans 1. This works because the ConcatAdapter places
     * the albums first.
     */
    fun updateLayoutManager(listMode: Boolean) {
        if (listMode) {
            val layoutManager = GridLayoutManager(context, 2)
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (position < (albums?.size ?: 0)) {
                        2 // albums take the full row
                    } else {
                        1 // photos fill one column each
                    }
                }
            }
            view?.findViewById<RecyclerView>(R.id.listViewGallery)?.layoutManager = layoutManager
        } else {
            view?.findViewById<RecyclerView>(R.id.listViewGallery)?.layoutManager = LinearLayoutManager(context)
        }
    }

    companion object {
        /**
         * JvmOverloads lets Java callers pass zero, one or both arguments. Passing non-null items
         * makes onViewCreated mark the fragment as preloaded.
         */
        @JvmOverloads
        fun newInstance(albumId: Int = -2, items: ArrayList<Content>? = null): GalleryFragment2 {
            val fr = GalleryFragment2()
            fr.albumId = albumId
            fr.photos = items

            return fr
        }
    }

    /**
     * Flips the photo adapter's mode, stores it, and updates the layout and icon. If photoAdapter
     * is null, false is stored. Returning false leaves the item open to other handlers.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.nav_gallery) {
            photoAdapter?.let {
                it.listMode = !it.listMode
            }

            appPrefs?.prefs?.putBoolean("galleryListType", photoAdapter?.listMode ?: false)

            updateLayoutManager(photoAdapter?.listMode ?: false)

            if (photoAdapter?.listMode == true) {
                galleryMenuItem?.setIcon(R.drawable.ic_gallery_list)
            } else {
                galleryMenuItem?.setIcon(R.drawable.ic_gallery_grid)
            }
        }

        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Registered once per view creation; any return from AdminGalleryActivity reloads from the
        // server.
        adminLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), {
            refreshGallery()
        })

        val listView = view.findViewById<RecyclerView>(R.id.listViewGallery)
        listView.setHasFixedSize(true)

        listView.addItemDecoration(
            SpacingDecoration(
                AppUtils.dp(8),
                AppUtils.dp(8),
                AppUtils.dp(8),
                AppUtils.dp(8)
            )
        )

        // Kept invisible until onTransitionFinished fades it in. A preloaded list is shown at once
        // below.
        listView.alpha = 0f

        view.findViewById<TextView?>(R.id.empty)?.setText(R.string.empty_gallery)

        // A null list becomes an empty one the adapter can hold; a non-null list means items came
        // through newInstance.
        if (photos == null) {
            photos = ArrayList<Content>()
        } else {
            listView.alpha = 1f
            photosPreloaded = true
        }

        // A fresh empty list each time the view is created. getDataFromDb fills it only when
        // albumId is -2.
        albums = ArrayList()
        albumAdapter = AlbumListAdapter(albums!!) { item ->
            if (activity != null) {
                val intent = Intent(requireActivity(), GalleryAlbumActivity::class.java)
                intent.putExtra("albumId", item.id)
                intent.putExtra("title", item.title)
                startActivity(intent, null)
                activity?.overridePendingTransition(
                    R.anim.slide_in_right,
                    R.anim.slide_from_center_to_left
                )
            }
        }
        val useList = appPrefs?.prefs?.getBoolean("galleryListType", false) ?: false

        // Positions at or beyond the current size of photos are ignored, because the field may
        // have been replaced since the adapter bound the row.
        photoAdapter = GalleryAdapter(photos!!, object : GalleryAdapter.GalleryClickListener {
            override fun onItemClick(view: View?, position: Int) {
                if ((photos?.size ?: 0) <= position) {
                    return
                }

                val item: Content? = photos!![position]
                if (!AppUtils.isEmpty(item!!.video)) {
                    var url: String = item.video
                    if (url.contains("vimeo")) {
                        if (activity != null) {
                            val intent = Intent(requireActivity(), VideoWebActivity::class.java)
                            url = url.replace(
                                "https://vimeo.com/",
                                "https://player.vimeo.com/video/"
                            )
                            // %% yields a literal %, so the iframe fills 100% of the web view.
                            val html =
                                String.format(
                                    "<iframe src=\"%s\" width=\"100%%\" height=\"100%%\" frameborder=\"0\" allow=\"autoplay; fullscreen\" allowfullscreen></iframe>",
                                    url
                                )

                            intent.putExtra("data", html)
                            startActivity(intent, null)
                            activity?.overridePendingTransition(
                                R.anim.slide_in_right,
                                R.anim.slide_from_center_to_left
                            )
                        }
                    } else if (url.contains("youtu")) {
                        AppUtils.openYoutubeVideo(this@GalleryFragment2, url)
                    } else {
                        if (activity != null) {
                            val intent = Intent(requireActivity(), VideoActivity::class.java)
                            intent.putExtra("url", url)
                            startActivity(intent, null)
                            activity?.overridePendingTransition(
                                R.anim.slide_in_right,
                                R.anim.slide_from_center_to_left
                            )
                        }
                    }
                } else {
                    // Images open the detail screen with the whole list and the tapped position.
                    // The shared element named "gallery" is the tapped row's imageViewGallery; the
                    // view here is the click parameter, not the fragment view.
                    val intent = Intent(activity, GalleryDetailActivity::class.java)
                    intent.putExtra("position", position)
                    intent.putExtra("items", photos)

                    transitionOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        requireActivity(),
                        view?.findViewById<View>(R.id.imageViewGallery)!!,
                        "gallery"
                    )
                    startActivity(intent, transitionOptions?.toBundle())
                }
            }
        }, object : View.OnClickListener {
            // The image path comes from the view's tag, and sharing switches to save-only when the
            // extra tag key holds "save".
            override fun onClick(v: View) {
                val imagePath = v.tag as? String
                val saveOnly = (v.getTag(1234512345) as? String) == "save"

                shareImage(context, imagePath, saveOnly)
            }
        }, useList)

        // Albums come before photos, which is the order updateLayoutManager's span lookup relies
        // on.
        listView?.adapter = ConcatAdapter(albumAdapter!!, photoAdapter!!)

        val fabNewMessage = view.findViewById<FloatingActionButton>(R.id.fabNewPhoto)

        if (fabNewMessage != null) {
            val mc = MKApp.instance!!.appConfig
            // Uses the configured accent colour, or the accent2 resource when there is no config.
            val tc = mc?.accentColor ?: ContextCompat.getColor(MKApp.instance!!, R.color.accent2)
            AppUtils.tint(fabNewMessage, tc)
        }

        val t = view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutGallery)
        if (t != null) {
            val mc = MKApp.instance!!.appConfig
            val tc = mc?.accentColor ?: ContextCompat.getColor(MKApp.instance!!, R.color.accent2)
            t.setColorSchemeColors(tc)
        }

        // Applies the stored mode before any data arrives, so the first frame uses the right
        // layout.
        updateLayoutManager(useList)

        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutGallery)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    refreshGallery()
                }
            })

        val fab = view.findViewById<FloatingActionButton>(R.id.fabNewPhoto)
        // Only admins or users allowed to upload see the button, and a tap still requires login.
        // Admins open type 0 and other users type 1, both for this albumId.
        if (UserService.isAdmin() || (appPrefs?.userCanUploadPhoto ?: false)) {
            fab?.show()
            fab?.setOnClickListener {
                val us = UserService(context)
                if (!us.isLoggedIn()) {
                    AppUtils.showMessage(this@GalleryFragment2, getString(R.string.alert_chat_must_be_login))
                } else {
                    adminLauncher?.let { l ->
                        val intent = Intent(requireContext(), AdminGalleryActivity::class.java)

                        if (UserService.isAdmin()) {
                            intent.putExtra("type", 0)
                            intent.putExtra("albumId", albumId)
                        } else {
                            intent.putExtra("albumId", albumId)
                            intent.putExtra("type", 1)
                        }

                        l.launch(intent, null)
                    }

                    // Runs after the launch request, so the slide animation applies to the new
                    // screen.
                    activity?.overridePendingTransition(
                        R.anim.slide_in_right,
                        R.anim.slide_from_center_to_left
                    )
                }
            }
        } else {
            fab?.hide()
        }

        // A preloaded list is read-only: the upload button and pull-to-refresh are turned off even
        // if the permission check showed the button.
        if (photosPreloaded) {
            fab?.hide()
            view.findViewById<SwipeRefreshLayout?>(R.id.swipeRefreshLayoutGallery)?.isEnabled = (false)
        }
    }
}
