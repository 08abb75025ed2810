/*
 * Shows a wall of user posts as a scrollable list and lets the user write a post with an optional
 * photo or video, like, open, delete or report posts, and search or sort the list. Posts reach the
 * screen by two paths: refreshWall asks the repository to fetch from the server, and getDataFromDb
 * (an override of a BaseFragment hook) reads the local Room table on the IO dispatcher and hands
 * the result to the adapter on the main thread. reloadData is called whenever the local list must
 * be rebuilt, for example after a search change or a returned result. Views are found through
 * findCachedView, whose map is emptied on pause and when the view is destroyed. While the fragment
 * is attached, a local "refresh-wall" broadcast starts a server refresh, and the companion flag
 * wallVisible records whether the fragment is attached and resumed.
 */
package app.ui.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapters.WallAdapter
import app.auth.ResponseListener
import app.auth.UserService
import app.base.BaseFragment
import app.base.HorizontalProgressDialog
import app.listeners.NoOpAction
import app.dialog.SendMessageDialog
import app.extensions.animatePulse
import app.extensions.hideKeyboard
import app.extensions.showAlertDialog
import app.extensions.showNotice
import app.extensions.showSnackbar
import app.model.Banner
import app.model.UserProfile
import app.model.WallMessage
import app.sync.ApiClient.ApiResponse
import app.photo.PhotoPicker
import app.store.tasks.WallRepository
import app.ui.decoration.SpacingDecoration
import app.util.AppUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.GalleryDetailActivity
import pl.elnobex.mkonferencja.activities.ProfileActivity
import pl.elnobex.mkonferencja.activities.VideoActivity
import pl.elnobex.mkonferencja.activities.WallMessageActivity
import pl.elnobex.mkonferencja.fragments.NavigationDrawerFragment
import pl.elnobex.mkonferencja.manager.PushMessagingService
import pl.elnobex.mkonferencja.view.RichEditText
import java.io.File
import java.util.HashMap
import java.util.Locale

class WallFragment : BaseFragment() {
    
    /**
     * Posts currently shown. getDataFromDb replaces it with a new list and passes it to the
     * adapter, and every click handler looks up wallMessages by adapter position, so the two must
     * stay in step.
     */
    var wallMessages: ArrayList<WallMessage>? = ArrayList()

    var wallAdapter: WallAdapter? = null
    var wallRepository: WallRepository? = null
    /**
     * Picks the ORDER BY in getDataFromDb: 0 createdAt, 1 updatedAt, 2 commentsCount, any other
     * value likesCount, each descending. onViewCreated resets it to 0.
     */
    var sortOrder = 0
    /**
     * Guards against a second submit while a post is in flight. WallSendListener returns early
     * while it is true and sets it just before posting.
     */
    var sending = false
    /**
     * One-shot flag read when getDataFromDb finishes. That run scrolls to position 0 and clears
     * the flag, whether or not it scrolled.
     */
    var scrollToTop = false
    var currentUser: UserProfile? = null
    var sessionManager: UserService? = null
    /**
     * Set by the picker callbacks. An image path alone makes a photo post; a video post sets both
     * paths, with the image serving as its thumbnail.
     */
    var attachmentImagePath: String? = null
    var attachmentVideoPath: String? = null
    var mediaPicker: PhotoPicker? = null
    var selectedMessage: WallMessage? = null
    var progressDialog2: HorizontalProgressDialog? = null
    /**
     * Map from view id to the view found for it. It is created lazily by findCachedView.
     */
    var viewCache: HashMap<Int, View?>? = null
    var notificationMenuItem: MenuItem? = null
    /**
     * Raw SearchView text. getDataFromDb wraps it in LIKE wildcards and lowercases it.
     */
    var searchText = ""

    /**
     * Hides every item the menu already holds before inflating the wall menu, so only the wall's
     * own items show while this fragment supplies the menu.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        var hasNotifications = false
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            item.isVisible = false
        }
        inflater.inflate(R.menu.menu_wall, menu)
        notificationMenuItem = menu.findItem(R.id.nav_notifi)
        val prefs = getAppPrefs()
        // The icon shows "active" only when prefs exist and wall notifications are enabled for the
        // current account slug. Missing prefs show the "off" icon.
        if (prefs != null && prefs.isWallEnabled(MKApp.instance!!.accountInfo.slug)) {
            hasNotifications = true
        }
        if (hasNotifications) {
            notificationMenuItem?.setIcon(R.drawable.ic_notifications_active)
        } else {
            notificationMenuItem?.setIcon(R.drawable.ic_notifications_off)
        }
        val searchView = menu.findItem(R.id.nav_search)?.actionView as? SearchView
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            // Each keystroke rebuilds the list from the local database, not the server. Returning
            // false leaves the SearchView's default handling in place.
            override fun onQueryTextChange(newText: String): Boolean {
                searchText = newText
                reloadData()
                return false
            }
        })
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The picker is given fixed temporary file names. Its callbacks drive a horizontal
        // progress dialog while media is prepared and then fill the attachment preview and the two
        // attachment paths.
        mediaPicker = PhotoPicker.Companion.createForFragment(this@WallFragment, "wall_temp.jpeg", "wall_temp.mp4", callback = object : PhotoPicker.PickerCallback {
            override fun onStart() {
                val progressDialog = getString(R.string.in_progress)
                progressDialog2 = HorizontalProgressDialog()
                progressDialog2!!.message = progressDialog
                progressDialog2!!.buttonText = null
                progressDialog2!!.listener = NoOpListener()
                progressDialog2!!.setCancelable(false)
                // DialogFragment.show commits a fragment transaction and can throw after the host
                // state is saved. The exception is ignored, so picking continues without the
                // dialog.
                try {
                    progressDialog2?.show(childFragmentManager, "ProgressDialog")
                } catch (ex: Exception) {
                }
            }

            override fun onProgress(progress: Double) {
                // Progress is treated as a fraction. For example, 0.375 times 100 gives 37.5,
                // which toInt truncates to 37 percent.
                val percent = (progress * 100).toInt()
                if (progressDialog2 != null) {
                    val progressBar = progressDialog2!!.progressBar
                    progressBar?.progress = percent
                }
            }

            // Dismiss is also wrapped, because the dialog may never have been shown or may already
            // be gone.
            override fun onComplete() {
                try {
                    progressDialog2?.dismiss()
                } catch (ex: Exception) {
                }
            }

            override fun onDismiss() {
            }

            // Clearing both paths and the preview before recording means an earlier photo cannot
            // be sent together with the new video.
            override fun onRecordVideo() {
                attachmentImagePath = null
                attachmentVideoPath = null
                val imageView = findCachedView(R.id.imageViewWallAttachment) as ImageView?
                imageView?.setImageDrawable(null)
            }

            override fun onImageReady(bitmap: Bitmap?, filePath: String) {
                attachmentImagePath = filePath
                // The picked file is decoded through decodeScaledBitmap and written back over the
                // same path, so the upload uses the re-encoded version. If decoding returns null,
                // the original file stays in place and the preview is cleared.
                val scaled = AppUtils.decodeScaledBitmap(filePath, 1280)
                if (scaled != null) {
                    AppUtils.saveJpeg(scaled, filePath)
                }
                val imageView = findCachedView(R.id.imageViewWallAttachment) as ImageView?
                imageView?.setImageBitmap(scaled)
            }

            override fun onVideoReady(bitmap: Bitmap?, filePathImage: String, filePathVideo: String) {
                val videoFile = File(filePathVideo)
                // The limit is 50 × 1024 × 1024 = 52,428,800 bytes; a file of exactly that size is
                // accepted. On rejection the paths are not touched, so any earlier attachment
                // stays selected.
                if (videoFile.length() > 50 * 1024 * 1024) {
                    val error = getString(R.string.file_is_too_big)
                    showSnackbar(error, anchorView = findCachedView(R.id.linearWallSend) as LinearLayout?)
                } else {
                    attachmentImagePath = filePathImage
                    attachmentVideoPath = filePathVideo
                    // Only the thumbnail is re-encoded; the video file is sent as picked.
                    val scaled = AppUtils.decodeScaledBitmap(filePathImage, 1280)
                    if (scaled != null) {
                        AppUtils.saveJpeg(scaled, attachmentImagePath!!)
                    }
                    val imageView = findCachedView(R.id.imageViewWallAttachment) as ImageView?
                    imageView?.setImageBitmap(scaled)
                }
            }
        })
        val empty = findCachedView(R.id.empty) as TextView?
        empty?.setText(R.string.empty_wall)
        // Each new view starts in creation-date order, whatever order was chosen before.
        sortOrder = 0
        sessionManager = UserService(activity)
        // Snapshot of the signed-in profile. It blocks liking one's own post and decides between
        // delete and report in onMoreClick.
        currentUser = sessionManager!!.userProfile
        (findCachedView(R.id.recyclerViewWall) as RecyclerView).setHasFixedSize(false)
        val layoutManager = LinearLayoutManager(getContext())
        (findCachedView(R.id.recyclerViewWall) as RecyclerView).setLayoutManager(layoutManager)
        val space = resources.getDimension(R.dimen.margin_standard).toInt()
        (findCachedView(R.id.recyclerViewWall) as RecyclerView).addItemDecoration(SpacingDecoration(0, space / 2, 0, space))
        // The repository is the app-wide conference store, shared with the rest of the app rather
        // than owned by this fragment.
        wallRepository = MKApp.instance!!.conferenceStore
        wallAdapter = WallAdapter(object : WallAdapter.WallActionListener {
            override fun onItemClick(view: View?, position: Int) {
                // The adapter position indexes wallMessages directly. This relies on the adapter
                // having been given this same list by setItems.
                val item = wallMessages!![position]
                // Logs an open event carrying the post id before the detail screen starts.
                MKApp.instance!!.logManager.logEvent(19, 3, 2, item!!.id)
                val activity = activity
                if (activity != null) {
                    val intent = Intent(activity, WallMessageActivity::class.java)
                    intent.putExtra("wallMessage", item)
                    // Request code 0. The detail screen's result comes back through
                    // onActivityResult, which reloads the local list when the result code is 100.
                    startActivityForResult(intent, 0)
                    getActivity()?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                }
                getActivity()?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
            }

            override fun onVideoClick(view: View?, position: Int) {
                val item = wallMessages!![position]
                val activity = activity
                if (activity != null) {
                    val intent = Intent(activity, VideoActivity::class.java)
                    intent.putExtra("url", item!!.video)
                    startActivity(intent, null)
                    getActivity()?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                }
            }

            override fun onFullscreenClick(view: View?, position: Int) {
                val item = wallMessages!![position]
                // Wraps the post photo in a Banner, because that is the object
                // GalleryDetailActivity receives under the "photo" key.
                val intent = Intent(getContext(), GalleryDetailActivity::class.java)
                val music = Banner()
                music.photo = item!!.photo
                intent.putExtra("photo", music)
                // Both activity and the clicked view are forced non-null here, so a click after
                // detach or with no view throws.
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity!!, view!!, "gallery")
                startActivity(intent, options.toBundle())
            }

            override fun onLikeClick(v: View?, position: Int) {
                // The like button is disabled first so repeated taps cannot send several requests.
                // The two rejection branches below re-enable it; on the request path the button is
                // handed to RequestCallback.
                v?.isEnabled = false
                if (v != null) {
                    val appPrefs = getAppPrefs()
                    val curfewMessage = appPrefs?.getCurfewWarning(activity, 1)
                    // A non-empty curfew warning blocks the like and is shown instead.
                    if (!TextUtils.isEmpty(curfewMessage)) {
                        v.isEnabled = true
                        showSnackbar(curfewMessage ?: "", anchorView = findCachedView(R.id.linearWallSend) as LinearLayout?)
                    } else {
                        val item = wallMessages!![position]
                        if (currentUser != null && item!!.createdBy == currentUser!!.id) {
                            v.isEnabled = true
                            val error = getString(R.string.wall_cant_like_yourself)
                            showSnackbar(error, anchorView = findCachedView(R.id.linearWallSend) as LinearLayout?)
                        } else {
                            v.animatePulse(1.2f, 1.2f, 200)
                            // Sends the opposite of the current liked state, so one button both
                            // likes and unlikes. The pulse animation runs before the request
                            // returns.
                            wallRepository?.setLiked(item!!, !item.liked, RequestCallback(this@WallFragment, v, item))
                        }
                    }
                }
            }

            override fun onLikesListClick(position: Int) {
            }

            override fun onCommentsClick(position: Int) {
                val message = wallMessages!![position]
                MKApp.instance!!.logManager.logEvent(19, 3, 2, message!!.id)
                val activity = activity
                if (activity != null) {
                    val intent = Intent(activity, WallMessageActivity::class.java)
                    intent.putExtra("wallMessage", message)
                    startActivityForResult(intent, 0)
                    getActivity()?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                }
                getActivity()?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
            }

            override fun onSaveClick(view: View?, position: Int) {
                // The chosen post is kept in selectedMessage before its photo is passed to the
                // inherited shareImage.
                selectedMessage = wallMessages!![position]
                shareImage(context, selectedMessage!!.photo, true)
            }

            override fun onUserClick(view: View?, position: Int) {
                val wallImageMessage = wallMessages!![position]
                // The profile opens only when the tap came from an ImageView, because that view is
                // the shared element of the scene transition.
                val imageView = if (view is ImageView) view else null
                if (imageView != null) {
                    val profile = wallImageMessage!!.author
                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(requireActivity(), imageView, "gallery")
                    val bundle = options.toBundle()
                    val activity = activity
                    if (activity != null) {
                        val intent = Intent(activity, ProfileActivity::class.java)
                        intent.putExtra("object", profile)
                        startActivity(intent, bundle)
                        getActivity()?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                    }
                }
            }

            override fun onMoreClick(view: View?, position: Int) {
                val entry = wallMessages!![position]
                // && binds tighter than ||, so admins get the delete prompt for any post and
                // authors for their own. Everyone else gets the report dialog.
                if (currentUser != null && entry!!.createdBy == currentUser!!.id || UserService.isAdmin()) {
                    val title = getString(R.string.alert_remove_wall_entry)
                    val negative = getString(R.string.no)
                    val positive = getString(R.string.yes)
                    // Deletion is passed the adapter position. Confirming runs
                    // DeleteMessageLambda; declining does nothing.
                    showAlertDialog(message = title, negativeText = negative, positiveText = positive, onPositive = DeleteMessageLambda(this@WallFragment, position))
                } else {
                    val title = getString(R.string.alert_report_wall)
                    val cancel = getString(R.string.cancel)
                    val report = getString(R.string.report)
                    val dialog = SendMessageDialog()
                    dialog.onCancel = NoOpAction
                    // The report text typed into the dialog goes to SendTextHandler together with
                    // the reported post.
                    dialog.onSet = SendTextHandler(this@WallFragment, entry)
                    dialog.title = title
                    dialog.neutralText = cancel
                    dialog.positiveText = report
                    dialog.show(childFragmentManager, "Dialog")
                }
            }
        })
        (findCachedView(R.id.recyclerViewWall) as RecyclerView).setAdapter(wallAdapter)
        // Attaches the initial empty list so the adapter holds something before the first database
        // read.
        wallAdapter?.setItems(wallMessages)
        val editTextWallMessage = findCachedView(R.id.editTextWallMessage) as EditText?
        editTextWallMessage?.background?.colorFilter = PorterDuffColorFilter(getAppPrefs()?.accentColor ?: Color.BLACK, PorterDuff.Mode.SRC_ATOP)
        (findCachedView(R.id.swipeRefreshLayoutWall) as SwipeRefreshLayout).setColorSchemeColors(getAppPrefs()?.accentColor ?: Color.BLACK)
        (findCachedView(R.id.swipeRefreshLayoutWall) as SwipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshWall()
            }
        })
        val progressBarSend = findCachedView(R.id.progressBarSend) as ProgressBar?
        if (progressBarSend?.indeterminateDrawable != null) {
            progressBarSend.indeterminateDrawable.colorFilter = PorterDuffColorFilter(getAppPrefs()?.accentColor ?: Color.BLACK, PorterDuff.Mode.MULTIPLY)
        }
        (findCachedView(R.id.progressBarSend) as ProgressBar?)?.visibility = View.INVISIBLE
        (findCachedView(R.id.imageButtonWallSend) as ImageButton?)?.setColorFilter(getAppPrefs()?.accentColor ?: Color.BLACK)
        (findCachedView(R.id.imageButtonWallSend) as ImageButton?)?.setOnClickListener(WallSendListener(0, this))
        (findCachedView(R.id.imageButtonWallSendAttachment) as ImageButton?)?.setColorFilter(getAppPrefs()?.accentColor ?: Color.BLACK)
        (findCachedView(R.id.imageButtonWallSendAttachment) as ImageButton?)?.setOnClickListener(WallSendListener(1, this))
        // Only a signed-in user sees the spinner at start. It is posted so it is set after the
        // view has been laid out.
        if (sessionManager != null && sessionManager!!.isLoggedIn) {
            val swipe = findCachedView(R.id.swipeRefreshLayoutWall) as SwipeRefreshLayout?
            swipe?.post { (findCachedView(R.id.swipeRefreshLayoutWall) as SwipeRefreshLayout?)?.setRefreshing(true) }
        }
        (findCachedView(R.id.editTextWallMessage) as RichEditText?)?.setKeyBoardInputCallbackListener(object : RichEditText.ContentCommitListener {
            override fun onCommitContent(inputContentInfo: InputContentInfoCompat, flags: Int, opts: Bundle?) {
                // Content committed from the keyboard (for example an image) is loaded in a
                // coroutine that is cancelled with the fragment's lifecycle.
                lifecycleScope.launch { WallImageLoader(this@WallFragment, inputContentInfo).loadImage() }
            }
        })
        // The cached local rows are shown first, then a server fetch is started.
        reloadData()
        refreshWall()
    }

    /**
     * Dropping cached views on pause makes later lookups search the current view tree again.
     */
    override fun onPauseHook() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    /**
     * Mode 0 validates and posts the composed entry; mode 1 opens the media picker. Both send
     * buttons share this class.
     */
    class WallSendListener(private val mode: Int, private val fragment: WallFragment) : View.OnClickListener {
        override fun onClick(v: View) {
            when (mode) {
                0 -> {
                    // A null profile means no one is signed in, so nothing is posted.
                    if (fragment.sessionManager?.userProfile == null) {
                        val alert = fragment.getString(R.string.alert_chat_must_be_login)
                        fragment.showSnackbar(alert, anchorView = fragment.findCachedView(R.id.linearWallSend) as LinearLayout?)
                    } else {
                        val curfewMessage = fragment.getAppPrefs()?.getCurfewWarning(fragment.activity, 1)
                        if (!TextUtils.isEmpty(curfewMessage)) {
                            fragment.showSnackbar(curfewMessage ?: "", anchorView = fragment.findCachedView(R.id.linearWallSend) as LinearLayout?)
                            return
                        }
                        // A tap while a post is in flight is ignored silently.
                        if (fragment.sending) {
                            return
                        }
                        // The predicate trims every character up to and including the space, at
                        // both ends. For example, " hi\n" becomes "hi".
                        val text = java.lang.String.valueOf((fragment.findCachedView(R.id.editTextWallMessage) as RichEditText?)?.text).trim { it <= ' ' }
                        // Empty text is allowed only with an image attachment. Video posts always
                        // set an image path, so they pass this check too.
                        if (TextUtils.isEmpty(text) && fragment.attachmentImagePath == null) {
                            return
                        }
                        // The limit applies to the trimmed text: 1024 characters pass, 1025 are
                        // rejected with a notice.
                        if (text.length > 1024) {
                            val info = fragment.getString(R.string.error_message_to_long)
                            fragment.showSnackbar(info, anchorView = fragment.findCachedView(R.id.linearWallSend) as LinearLayout?)
                            return
                        }
                        fragment.hideKeyboard()
                        // The send button, attachment button and editor are locked while the
                        // spinner is shown. WallPostCallback receives the result.
                        fragment.sending = true
                        (fragment.findCachedView(R.id.imageButtonWallSend) as ImageButton?)?.setVisibility(View.INVISIBLE)
                        (fragment.findCachedView(R.id.imageButtonWallSendAttachment) as ImageButton?)?.setEnabled(false)
                        (fragment.findCachedView(R.id.editTextWallMessage) as RichEditText?)?.setEnabled(false)
                        (fragment.findCachedView(R.id.progressBarSend) as ProgressBar?)?.setVisibility(View.VISIBLE)
                        val wallRepository = fragment.wallRepository
                        if (wallRepository != null) {
                            // A null path gives a null file, so a photo post passes no video file.
                            val imgFile = if (fragment.attachmentImagePath != null) File(fragment.attachmentImagePath!!) else null
                            val videoFile = if (fragment.attachmentVideoPath != null) File(fragment.attachmentVideoPath!!) else null
                            wallRepository.postWallEntry(imgFile, videoFile, java.lang.String.valueOf((fragment.findCachedView(R.id.editTextWallMessage) as RichEditText?)?.text).trim { it <= ' ' }, WallPostCallback(fragment))
                        }
                    }
                }
                // Mode 1 opens the media picker's sheet (photo, video or clear) instead of
                // sending.
                1 -> fragment.mediaPicker?.showOptionsDialog()
            }
        }
    }

    /**
     * Only result code 100 triggers a reload, and the reload reads the local database, not the
     * server.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 100) {
            reloadData()
        }
    }

    /**
     * The receiver is registered here and unregistered in onDetach, so broadcasts refresh the wall
     * only while the fragment is attached.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(refreshReceiver, IntentFilter("refresh-wall"))
        wallVisible = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_wall, container, false)
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be invoked.
        setHasOptionsMenu(true)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    // Looks a view up once and keeps it until the view is destroyed.
    fun findCachedView(id: Int): View? {
        // When there is no view yet, nothing is cached, so a later call can still find the view. A
        // null result from findViewById is stored, but it reads back as null and causes a new
        // search next time.
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            if (getView() == null) {
                view = null
            } else {
                view = getView()!!.findViewById(id)
                viewCache!![id] = view
            }
        }
        return view
    }

    override fun onDetach() {
        super.onDetach()
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(refreshReceiver)
        wallVisible = false
    }

    /**
     * Removes the post whose id matches the result from wallMessages and from the adapter's items.
     * Both lookups go by id, so an id missing from either list is skipped, and a null result
     * removes nothing.
     */
    val wallCallback: ResponseListener<WallMessage?> = object : ResponseListener<WallMessage?> {
        override fun onSuccess(result: WallMessage?) {
            // Resetting the drawer's lastRefreshTime to 0 happens on every success, before the
            // lists are touched.
            NavigationDrawerFragment.Companion.lastRefreshTime = 0
            dismissProgress()
            val message = wallMessages!!
                .filter { x: WallMessage? -> result != null && x!!.id == result.id }
                .firstOrNull()
            if (message != null) {
                wallMessages!!.remove(message)
            }
            if (result != null && wallAdapter != null) {
                val ind = wallAdapter!!.items
                    .indexOfFirst { i: WallMessage? -> i!!.id == result.id }
                if (ind >= 0) {
                    wallAdapter!!.items.removeAt(ind)
                    // A range of one item starting at ind, the same as removing that single row.
                    wallAdapter!!.notifyItemRangeRemoved(ind, 1)
                }
            }
        }

        override fun onError(error: ApiResponse) {
            dismissProgress()
            // A missing JSON body is reported as a connection error; any other failure gets the
            // generic error text.
            if (error.json == null) {
                val errorMessage = getString(R.string.error_connection)
                showSnackbar(errorMessage, anchorView = findCachedView(R.id.linearWallSend) as LinearLayout?)
            } else {
                val errorMessage = getString(R.string.error)
                showSnackbar(errorMessage, anchorView = findCachedView(R.id.linearWallSend) as LinearLayout?)
            }
        }
    }

    /**
     * The spinner starts at once. A known logged-out user gets a notice and the spinner stops. A
     * null sessionManager is not treated as logged out, so the fetch still runs, and its handle is
     * stored in the inherited pendingRequest.
     */
    fun refreshWall() {
        (findCachedView(R.id.swipeRefreshLayoutWall) as SwipeRefreshLayout?)?.setRefreshing(true)
        if (sessionManager != null && !sessionManager!!.isLoggedIn) {
            val error = getString(R.string.alert_chat_must_be_login)
            showSnackbar(error, anchorView = findCachedView(R.id.linearWallSend) as LinearLayout?)
            (findCachedView(R.id.swipeRefreshLayoutWall) as SwipeRefreshLayout?)?.setRefreshing(false)
        } else {
            pendingRequest = wallRepository?.fetchWall(WallLoadCallback(this))
        }
    }

    // Reads the wall from the local database, filtered by the search text and sorted by the chosen order.
    override fun getDataFromDb(): Job {
        // The query and the cursor mapping run on Dispatchers.IO. Only the assignment and the view
        // updates after withContext run back on the main thread.
        return lifecycleScope.launch {
            val loaded = withContext(Dispatchers.IO) {
                val repository = wallRepository
                val list: ArrayList<WallMessage>
                if (repository != null) {
                    // "Hello" becomes the pattern "%%hello%%"; consecutive % wildcards match like
                    // a single one. An empty search gives "%%", which matches every row except
                    // those whose text is NULL, since NULL LIKE yields NULL in SQLite.
                    val searchText = "%%$searchText%%".lowercase(Locale.getDefault())
                    // The four statements differ only in the ORDER BY column; any sortOrder above
                    // 2 falls through to likesCount.
                    val sql = when (sortOrder) {
                        0 -> "SELECT `WallMessage`.`id` AS `id`, `WallMessage`.`text` AS `text`, `WallMessage`.`photo` AS `photo`, `WallMessage`.`video` AS `video`, `WallMessage`.`createdBy` AS `createdBy`, `WallMessage`.`createdAt` AS `createdAt`, `WallMessage`.`likesCount` AS `likesCount`, `WallMessage`.`commentsCount` AS `commentsCount`, `WallMessage`.`liked` AS `liked`, `WallMessage`.`updatedAt` AS `updatedAt`, `WallMessage`.`usersLiked` AS `usersLiked` FROM WallMessage WHERE text LIKE ? ORDER BY createdAt DESC"
                        1 -> "SELECT `WallMessage`.`id` AS `id`, `WallMessage`.`text` AS `text`, `WallMessage`.`photo` AS `photo`, `WallMessage`.`video` AS `video`, `WallMessage`.`createdBy` AS `createdBy`, `WallMessage`.`createdAt` AS `createdAt`, `WallMessage`.`likesCount` AS `likesCount`, `WallMessage`.`commentsCount` AS `commentsCount`, `WallMessage`.`liked` AS `liked`, `WallMessage`.`updatedAt` AS `updatedAt`, `WallMessage`.`usersLiked` AS `usersLiked` FROM WallMessage WHERE text LIKE ? ORDER BY updatedAt DESC"
                        2 -> "SELECT `WallMessage`.`id` AS `id`, `WallMessage`.`text` AS `text`, `WallMessage`.`photo` AS `photo`, `WallMessage`.`video` AS `video`, `WallMessage`.`createdBy` AS `createdBy`, `WallMessage`.`createdAt` AS `createdAt`, `WallMessage`.`likesCount` AS `likesCount`, `WallMessage`.`commentsCount` AS `commentsCount`, `WallMessage`.`liked` AS `liked`, `WallMessage`.`updatedAt` AS `updatedAt`, `WallMessage`.`usersLiked` AS `usersLiked` FROM WallMessage WHERE text LIKE ? ORDER BY commentsCount DESC"
                        else -> "SELECT `WallMessage`.`id` AS `id`, `WallMessage`.`text` AS `text`, `WallMessage`.`photo` AS `photo`, `WallMessage`.`video` AS `video`, `WallMessage`.`createdBy` AS `createdBy`, `WallMessage`.`createdAt` AS `createdAt`, `WallMessage`.`likesCount` AS `likesCount`, `WallMessage`.`commentsCount` AS `commentsCount`, `WallMessage`.`liked` AS `liked`, `WallMessage`.`updatedAt` AS `updatedAt`, `WallMessage`.`usersLiked` AS `usersLiked` FROM WallMessage WHERE text LIKE ? ORDER BY likesCount DESC"
                    }
                    // The query is acquired with one bind slot for the LIKE pattern and released
                    // in the finally block.
                    val query = RoomSQLiteQuery.acquire(sql, 1)
                    query.bindString(1, searchText)
                    repository.database.assertNotSuspendingTransaction()
                    // Runs the query directly on the Room database, not cancellable and with no
                    // cancellation signal.
                    val cursor = androidx.room.util.query(repository.database, query, false, null)
                    list = try {
                        // Column positions are resolved once before the loop.
                        // getColumnIndexOrThrow fails if a column is missing from the result.
                        val idIndex = getColumnIndexOrThrow(cursor, "id")
                        val textIndex = getColumnIndexOrThrow(cursor, "text")
                        val photoIndex = getColumnIndexOrThrow(cursor, "photo")
                        val videoIndex = getColumnIndexOrThrow(cursor, "video")
                        val createdByIndex = getColumnIndexOrThrow(cursor, "createdBy")
                        val createdAtIndex = getColumnIndexOrThrow(cursor, "createdAt")
                        val likesCountIndex = getColumnIndexOrThrow(cursor, "likesCount")
                        val commentsCountIndex = getColumnIndexOrThrow(cursor, "commentsCount")
                        val likedIndex = getColumnIndexOrThrow(cursor, "liked")
                        val updatedAtIndex = getColumnIndexOrThrow(cursor, "updatedAt")
                        val usersLikedIndex = getColumnIndexOrThrow(cursor, "usersLiked")
                        // Capacity is preset to the row count, so the list does not grow while
                        // rows are added.
                        val messages = ArrayList<WallMessage>(cursor.count)
                        while (cursor.moveToNext()) {
                            val message = WallMessage()
                            message.id = cursor.getInt(idIndex)
                            message.text = cursor.getString(textIndex)
                            message.photo = cursor.getString(photoIndex)
                            message.video = cursor.getString(videoIndex)
                            message.createdBy = cursor.getInt(createdByIndex)
                            message.createdAt = cursor.getInt(createdAtIndex)
                            message.likesCount = cursor.getInt(likesCountIndex)
                            message.commentsCount = cursor.getInt(commentsCountIndex)
                            // liked is stored as an integer: any non-zero value is true.
                            message.liked = cursor.getInt(likedIndex) != 0
                            message.updatedAt = cursor.getInt(updatedAtIndex)
                            message.usersLiked = cursor.getString(usersLikedIndex)
                            messages.add(message)
                        }
                        messages
                    } finally {
                        // Closing the cursor and releasing the query in finally frees them even
                        // when mapping a row throws.
                        cursor.close()
                        query.release()
                    }
                } else {
                    // Without a repository the result is an empty list, which shows the empty-wall
                    // label.
                    list = ArrayList()
                }
                // The whole list is replaced with a new object rather than edited in place. It is
                // assigned on the main thread together with the adapter update below.
                list
            }
            // When the activity is gone, the loaded list is dropped and no views are touched.
            if (getActivity() != null) {
                wallMessages = loaded
                val empty = findCachedView(R.id.empty) as TextView?
                if (wallMessages!!.size == 0) {
                    empty?.visibility = View.VISIBLE
                } else {
                    empty?.visibility = View.GONE
                }
                wallAdapter?.setItems(wallMessages)
                // The scroll runs after setItems, so position 0 refers to the new first row.
                if (scrollToTop) {
                    (findCachedView(R.id.recyclerViewWall) as RecyclerView?)?.layoutManager?.scrollToPosition(0)
                }
                scrollToTop = false
            }
        }
    }

    /**
     * Always returns false, so the selection can continue to other handlers after the wall's
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_order -> {
                // The labels are listed in the same order as the sortOrder branches in
                // getDataFromDb: created, updated, comments, likes.
                val items = arrayOfNulls<CharSequence>(4)
                items[0] = getString(R.string.wall_order_created_at)
                items[1] = getString(R.string.wall_order_updated_at)
                items[2] = getString(R.string.sort_comment_count)
                items[3] = getString(R.string.sort_likes_count)
                val builder = MaterialAlertDialogBuilder(requireActivity())
                builder.setTitle(getString(R.string.sort))
                builder.setNegativeButton(getString(R.string.cancel), NoOpDialogListener)
                val listener: WallOrderClickListener = WallOrderClickListener(this)
                builder.setItems(items, listener)
                builder.show()
            }
            R.id.nav_notifi -> {
                val prefs = getAppPrefs()
                // The new state is the opposite of the stored one. Missing prefs count as "off",
                // so the tap turns notifications on.
                var setNotifications = !(prefs != null && prefs.isWallEnabled(MKApp.instance!!.accountInfo.slug))
                getAppPrefs()?.setWallEnabled(setNotifications, MKApp.instance!!.accountInfo.slug)
                if (setNotifications) {
                    notificationMenuItem?.setIcon(R.drawable.ic_notifications_active)
                    // The topic is slug + "_wall_" + language; slug "conf" with language "en"
                    // gives "conf_wall_en". Unsubscribing builds the same string, so both must
                    // stay identical.
                    PushMessagingService.subscribeToTopic(MKApp.instance!!.accountInfo.slug + "_wall_" + MKApp.instance!!.accountInfo.language)
                    showNotice(getString(R.string.notifications_on), anchorView = findCachedView(R.id.linearWallSend) as LinearLayout?)
                } else {
                    notificationMenuItem?.setIcon(R.drawable.ic_notifications_off)
                    PushMessagingService.unsubscribeFromTopic(MKApp.instance!!.accountInfo.slug + "_wall_" + MKApp.instance!!.accountInfo.language)
                    showNotice(getString(R.string.notifications_off), anchorView = findCachedView(R.id.linearWallSend) as LinearLayout?)
                }
            }
        }
        return false
    }

    /**
     * Any "refresh-wall" broadcast received while attached starts a full server refresh; the
     * intent's contents are not read.
     */
    val refreshReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshWall()
        }
    }

    override fun onPause() {
        super.onPause()
        // wallVisible is true only between onResume or onAttach and the next onPause or onDetach.
        wallVisible = false
    }

    override fun onResume() {
        super.onResume()
        wallVisible = true
        // A logged-out user is reminded on every resume, not only the first time.
        if (sessionManager != null && !sessionManager!!.isLoggedIn) {
            val errorMessage = getString(R.string.alert_chat_must_be_login)
            showSnackbar(errorMessage, anchorView = findCachedView(R.id.linearWallSend) as LinearLayout?)
        }
    }

    companion object {
        /**
         * Other classes can read wallVisible, but only this fragment's lifecycle methods change
         * it.
         */
        var wallVisible = false
            private set
    }
}
