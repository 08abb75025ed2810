/*
 * Shows one wall message and its comments in a single vertical list, and lets the user like,
 * report, delete, save the photo and post comments. onCreate takes either a full message or just
 * an id from the intent, builds the detail and comment adapters, then calls reloadData and
 * refreshWall. refreshWall fetches the message through the repository. On success,
 * wallMessageCallback stores the message, refreshes the detail row and reloads data again.
 * loadData reads the comments from Room on the IO dispatcher, attaches their authors, then diffs
 * them into the comment adapter on the main thread. The companion's currentWallMessageId ties
 * these steps to the open message and is reset to -1 in onDestroy.
 */
package pl.elnobex.mkonferencja.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.SparseArray
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query as roomQuery
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputEditText

import app.base.BaseActivity
import app.ui.callbacks.ResetScaleLambda
import app.ui.callbacks.WallImageTarget
import app.ui.callbacks.WallMessageCallback
import app.ui.callbacks.WallMessageDeleteAction
import app.ui.callbacks.WallMessageDeletedRunnable
import app.core.main.actions.WallMessageRemoveAction
import app.ui.callbacks.WallMessageSendCallback
import app.ui.callbacks.WallMessageSender
import app.adapters.WallAdapter
import app.adapters.WallCommentAdapter
import app.meeting.list.diff.EntryDiffCallback
import app.dialog.SendMessageDialog
import app.model.Banner
import app.model.Content
import app.model.Participant
import app.model.UserProfile
import app.model.WallMessage
import app.model.WallMessageComment
import app.model.WallMessageCommentDao
import app.sync.ApiClient
import app.sync.AppRequestManager
import app.sync.DatabaseHelper
import app.sync.GlideRequestBuilder
import app.store.tasks.WallRepository
import app.auth.ResponseListener
import app.auth.UserService

import app.util.AppUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import pl.mkonferencja.kikeevents.R

import pl.elnobex.mkonferencja.MKApp

import java.io.ByteArrayOutputStream
import java.io.IOException

class WallMessageActivity : BaseActivity() {

    /**
     * Set to true when a comment post starts; while it is true, taps on the send button are
     * ignored.
     */
    var commentPosting = false

    /**
     * When true, finish reports result code 100 to the caller; it is set after a successful fetch
     * or a delete.
     */
    var dataChanged = false

    var detailAdapter: WallAdapter? = null
    var commentsAdapter: WallCommentAdapter? = null
    var repository: WallRepository? = null
    /**
     * Filled only by loadData, from the database rows for currentWallMessageId. onDeleteClick
     * indexes it by adapter position, and its size gives the scroll target.
     */
    var comments: ArrayList<WallMessageComment>? = null

    var saveImageLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * The saveImageLauncher callback writes this out as JPEG. If it is null, the chosen file
     * receives zero bytes.
     */
    var bitmap: Bitmap? = null

    @SuppressLint("SimpleDateFormat")
    var wallMessage: WallMessage? = null
    var currentUser: UserProfile? = null
    /**
     * The OkHttp call returned by fetchEntry, kept so onDestroy can cancel a fetch still in
     * flight.
     */
    var loadJob: okhttp3.Call? = null
    var scroller: LinearSmoothScroller? = null
    /**
     * Asks the next loadData to scroll to the last comment; loadData clears it every time.
     */
    var scrollPending = false
    /**
     * Makes the first completed loadData scroll to the last comment even when no scroll was
     * requested.
     */
    var firstLoad = true

    /**
     * Bound to the main looper. onDestroy drops every callback posted here, including the delayed
     * deleted-message runnable.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * The work is split by dispatcher. The database queries and author lookups run inside
     * withContext(Dispatchers.IO). The adapter update and scrolling run after it, back on the
     * lifecycleScope's main context.
     */
    override fun loadData(): Job {
        return lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                val repository = repository
                val comments = if (repository != null) {
                    val dao = repository.database.wallMessageCommentDao() as WallMessageCommentDao
                    // A hand-written Room query with a single bind argument, selecting the five
                    // comment columns for one wallId.
                    val query = RoomSQLiteQuery.acquire(
                        "SELECT `WallMessageComment`.`id` AS `id`, `WallMessageComment`.`wallId` AS `wallId`, `WallMessageComment`.`text` AS `text`, `WallMessageComment`.`createdBy` AS `createdBy`, `WallMessageComment`.`updatedAt` AS `updatedAt` FROM WallMessageComment WHERE wallId = ?",
                        1
                    )
                    query.bindLong(1, currentWallMessageId.toLong())
                    // Room throws here if this thread is inside a suspending transaction, where a
                    // blocking query is not allowed.
                    dao.database.assertNotSuspendingTransaction()
                    val cursor = roomQuery(dao.database, query, false, null)
                    try {
                        val idIndex = getColumnIndexOrThrow(cursor, "id")
                        val wallIdIndex = getColumnIndexOrThrow(cursor, "wallId")
                        val textIndex = getColumnIndexOrThrow(cursor, "text")
                        val createdByIndex = getColumnIndexOrThrow(cursor, "createdBy")
                        val updatedAtIndex = getColumnIndexOrThrow(cursor, "updatedAt")
                        // Presized to the row count so the loop below never grows the list.
                        val result = ArrayList<WallMessageComment>(cursor.count)
                        while (cursor.moveToNext()) {
                            val comment = WallMessageComment()
                            comment.id = cursor.getInt(idIndex)
                            comment.wallId = cursor.getInt(wallIdIndex)
                            comment.text = cursor.getString(textIndex)
                            comment.createdBy = cursor.getInt(createdByIndex)
                            comment.updatedAt = cursor.getInt(updatedAtIndex)
                            result.add(comment)
                        }
                        result
                    } finally {
                        // The cursor is closed and the query released even if a column lookup
                        // throws, which returns the statement to Room's pool.
                        cursor.close()
                        query.release()
                    }
                } else {
                    // Without a repository no list is read, and the comments field keeps its
                    // previous value.
                    null
                }

                // zaladuj autora do komentarza
                if (comments != null) {
                    val size = comments.size
                    val hostCache = SparseArray<Participant>()
                    val context = this@WallMessageActivity
                    // Each comment's author is looked up by its createdBy participant id.
                    for (i in 0 until size) {
                        val wallMessageComment = comments[i]
                        var host = hostCache.get(wallMessageComment.createdBy)
                        if (host == null) {
                            host = DatabaseHelper.getParticipant(context, wallMessageComment.createdBy)
                        }
                        wallMessageComment.author = host
                    }
                    // The field is replaced only when a list was actually read.
                    this@WallMessageActivity.comments = comments
                }

                // The cached message replaces any message passed in the intent. With no row for
                // this id, the current message is kept.
                wallMessage = repository?.findEntryById(currentWallMessageId) ?: wallMessage

                // zaladuj autora do wiadomosci jesli nie jest zaladowany
                val message = wallMessage
                // The author is fetched only if neither the intent nor an earlier load has already
                // set it.
                if (message != null) {
                    if (message.author == null) {
                        val context = this@WallMessageActivity
                        message.author = DatabaseHelper.getParticipant(context.applicationContext, wallMessage!!.createdBy)
                    }
                }
            }

            // This point is reached only after the IO block returns, so comments holds the freshly
            // read list when the adapter is updated.
            val adapter = commentsAdapter
            if (adapter != null) {
                val newComments = comments
                val commentsCount = newComments?.size ?: 0
                val commentsHolder = newComments ?: emptyList<WallMessageComment>()

                // Each comment's author is looked up again by createdBy using the application
                // context, overwriting the value set in the IO block.
                for (i in 0 until commentsCount) {
                    val wallComment = newComments!![i]
                    wallComment.author = DatabaseHelper.getParticipant(MKApp.instance!!.applicationContext, wallComment.createdBy)
                }

                // The diff must be computed against the adapter's old list before that list is
                // cleared. For example, with 3 old comments and 4 new ones of which 3 match, one
                // insertion is dispatched instead of a full rebind.
                val diff = DiffUtil.calculateDiff(EntryDiffCallback(adapter.comments, commentsHolder))
                adapter.comments.clear()
                if (newComments != null) {
                    adapter.comments.addAll(newComments)
                }
                diff.dispatchUpdatesTo(adapter)
            }

            // scroll the comment list
            if (scrollPending || firstLoad) {
                // firstLoad is cleared here, so later loads scroll only when scrollPending asks
                // for it.
                firstLoad = false
                // The message itself sits at position 0 of the concatenated list, so comment i is
                // at position i+1. With 3 comments, target 3 is the last comment.
                scroller?.targetPosition = comments!!.size
                findViewById<RecyclerView>(R.id.recyclerViewComments)?.let { recyclerView ->
                    val layoutManager = recyclerView.layoutManager
                    layoutManager?.startSmoothScroll(scroller)
                }
            }
            scrollPending = false
        }
    }

    /**
     * Shows the pull-to-refresh spinner and starts the network fetch. wallMessageCallback hides
     * the spinner again on both success and error.
     */
    fun refreshWall() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutWallDetail)?.isRefreshing = true
        loadJob = repository?.fetchEntry(currentWallMessageId, wallMessageCallback)
    }

    /**
     * Result 100 tells the opener that the message changed or was deleted. The exit transition is
     * applied after super.finish so it replaces the default animation.
     */
    override fun finish() {
        if (dataChanged) {
            setResult(100)
        }
        super.finish()

        overridePendingTransition(
            R.anim.slide_from_left_to_center,
            R.anim.slide_from_center_to_right
        )
    }

    @SuppressLint("SimpleDateFormat")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wall_message)
        title = getString(R.string.details)
        // Receives the destination chosen for a saved photo and writes the current bitmap there.
        saveImageLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            object : ActivityResultCallback<ActivityResult> {
                override fun onActivityResult(result: ActivityResult) {
                    if (result.resultCode == Activity.RESULT_OK) {
                        val data = result.data

                        if (data != null) {
                            val uri = data.data
                            if (uri != null) {
                                try {
                                    val outputStream = contentResolver.openOutputStream(uri)
                                    if (outputStream != null) {
                                        val stream = ByteArrayOutputStream()
                                        // Compressed at JPEG quality 90 into memory first; the
                                        // bytes are then copied to the content resolver stream in
                                        // one write.
                                        bitmap?.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                                        val bytes = stream.toByteArray()
                                        try {
                                            outputStream.write(bytes)
                                        } finally {
                                            // The output stream is closed even if the write fails.
                                            outputStream.close()
                                        }
                                    }

                                } catch (e: IOException) {
                                    // An IOException from opening or writing the file is only
                                    // printed, so the user gets no error message.
                                    e.printStackTrace()
                                }

                            }
                        }
                    }
                }
            })

        // snap the target item to the start
        scroller = object : LinearSmoothScroller(this) {
            // -1 is LinearSmoothScroller.SNAP_TO_START, so the target row ends up aligned with the
            // top of the list.
            override fun getVerticalSnapPreference(): Int {
                return -1
            }
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        currentUser = UserService(this).userProfile

        val intent = intent
        // The intent carries either a whole message or only its id. With only an id, the comment
        // list stays hidden until wallMessageCallback makes it visible after a successful fetch.
        wallMessage = intent.getSerializableExtra("wallMessage") as? WallMessage
        if (wallMessage == null) {
            findViewById<RecyclerView>(R.id.recyclerViewComments)?.visibility = View.GONE
            // A missing "wallMessageId" extra leaves the id at -1.
            currentWallMessageId = intent.getIntExtra("wallMessageId", -1)
        } else {
            // oznacz wpis ze zaladowany
            wallMessage?.isLoaded = true
            // A message passed in the intent supplies the id; if its id were null, 0 would be
            // used.
            currentWallMessageId = wallMessage?.id ?: 0
        }

        // usun powiadomienie dotyczace tej wiadomosci
        (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(currentWallMessageId + 100000)

        detailAdapter = WallAdapter(object : WallAdapter.WallActionListener {
            override fun onItemClick(view: View?, position: Int) {
                openGallery(this@WallMessageActivity, view!!)
            }

            override fun onUserClick(view: View?, position: Int) {
                (view as? ImageView)?.let { imageView ->
                    openProfile(this@WallMessageActivity, wallMessage!!.author!!, imageView)
                }
            }

            // The author or an admin gets the delete confirmation. Anyone else gets the report
            // dialog with comment id 0, whereas comment reports pass the comment's own id.
            override fun onMoreClick(view: View?, position: Int) {
                // jesli to twoj wpis
                if (wallMessage?.createdBy == currentUser?.id || UserService.isAdmin()) {
                    AppUtils.showDialog(
                        this@WallMessageActivity,
                        null,
                        getString(R.string.alert_remove_wall_entry),
                        getString(R.string.no),
                        getString(R.string.yes),
                        null,
                        WallMessageRemoveAction(this@WallMessageActivity),
                        null,
                        null,
                        null, false)

                } else {
                    confirmReport(this@WallMessageActivity, wallMessage, 0)
                }
            }

            // Liking is refused when the curfew warning is active or when the message is the
            // user's own. Otherwise the button is disabled, scaled to 1.2 over 200 ms, and the
            // like state is toggled.
            override fun onLikeClick(view: View?, position: Int) {
                if (wallMessage != null) {
                    // blokada kiedy masz cicha jesli wlaczone
                    val config = appConfig
                    val warning = if (config != null) config.getCurfewWarning(applicationContext, 1) else null

                    if (!TextUtils.isEmpty(warning)) {
                        AppUtils.showMessage(
                            this@WallMessageActivity,
                            warning!!)
                    } else {
                        // nie mozesz polubic swojej wiadomosci
                        if (wallMessage?.createdBy == currentUser?.id) {
                            val context = this@WallMessageActivity
                            AppUtils.showMessage(
                                context,
                                getString(R.string.wall_cant_like_yourself))
                        } else {
                            view?.isEnabled = false

                            AppUtils.animateScale(
                                view,
                                1.2f,
                                1.2f,
                                200, ResetScaleLambda(view!!))

                            // The requested state is the opposite of the current one, with null
                            // counted as not liked. WallMessageCallback gets the view, presumably
                            // to restore it when the request completes.
                            repository?.setLiked(wallMessage, !(wallMessage?.liked ?: false), WallMessageCallback(this@WallMessageActivity, view))
                        }
                    }
                }
            }

            // With no comments this does nothing; otherwise it scrolls to the last comment using
            // the same position rule as loadData.
            override fun onCommentsClick(position: Int) {
                if (comments.isNullOrEmpty()) {
                    return
                } else {
                    scroller?.targetPosition = comments!!.size
                    findViewById<RecyclerView>(R.id.recyclerViewComments)?.let { recyclerView ->
                        val layoutManager = recyclerView.layoutManager
                        layoutManager?.startSmoothScroll(scroller)
                    }
                }
            }

            override fun onLikesListClick(position: Int) {
                val context = this@WallMessageActivity
                val intent = Intent(context, ParticipantsActivity::class.java)
                // The ids of the users who liked the message are passed under "ids" for the
                // participant list.
                intent.putExtra("ids", wallMessage?.usersLiked)
                context.startActivity(intent)
                context.overridePendingTransition(
                    R.anim.slide_in_right,
                    R.anim.slide_from_center_to_left
                )
            }

            override fun onVideoClick(view: View?, position: Int) {
                val activity: Activity = this@WallMessageActivity
                val intent = Intent(activity, VideoActivity::class.java)
                // An absent video link is sent as an empty string.
                intent.putExtra("url", wallMessage?.video ?: "")
                activity.startActivity(intent, null)
                activity.overridePendingTransition(
                    R.anim.slide_in_right,
                    R.anim.slide_from_center_to_left
                )
            }

            // Shows a progress dialog, then has Glide decode the message photo into a Bitmap and
            // deliver it to WallImageTarget.
            override fun onSaveClick(view: View?, position: Int) {
                val context = this@WallMessageActivity
                showProgressDialog(context.getString(R.string.in_progress))

                val request: GlideRequestBuilder<Bitmap> =
                    (Glide.with(context) as AppRequestManager).asBitmap()
                request.load(wallMessage?.photo)
                request.into(
                    WallImageTarget(context)
                )
            }

            override fun onFullscreenClick(view: View?, position: Int) {
                openGallery(this@WallMessageActivity, view!!)
            }
        })

        commentsAdapter = WallCommentAdapter(object : WallCommentAdapter.WallCommentListener {
            override fun onAvatarClick(host: Participant?, imageView: ImageView) {
                if (host != null) {
                    openProfile(this@WallMessageActivity, host, imageView)
                }
            }

            // The adapter position indexes the activity's comments list, so both lists must hold
            // the same comments in the same order. Admins can delete the comment; other users can
            // only report it.
            override fun onDeleteClick(position: Int) {
                val entry = comments!![position]
                if (UserService.isAdmin()) {
                    val context = this@WallMessageActivity
                    AppUtils.showDialog(
                        context,
                        null,
                        context.getString(R.string.alert_remove_wall_entry),
                        context.getString(R.string.no),
                        context.getString(R.string.yes),
                        null,
                        WallMessageDeleteAction(context, entry.id),
                        null,
                        null,
                        null, false)
                } else {
                    confirmReport(this@WallMessageActivity, wallMessage, entry.id)
                }
            }
        })

        if (wallMessage != null) {
            // A message from the intent is shown right away, before the network fetch returns.
            detailAdapter?.setItems(arrayListOf(wallMessage!!))
        }

        // ustawienie koloru paska postepu podczas wysylania
        findViewById<ProgressBar>(R.id.progressBarSend)?.let { sendProgress ->
            val drawable = sendProgress.indeterminateDrawable
            // MULTIPLY tints the spinner's drawable with the conference accent color.
            drawable?.colorFilter = PorterDuffColorFilter(accentColor, PorterDuff.Mode.MULTIPLY)
        }

        // ustaw kolor dolnej linii na kolor akcentu
        findViewById<TextInputEditText>(R.id.editTextWallMessage)?.let { editText ->
            editText.background?.colorFilter =
                PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP)
        }

        // The spinner stays hidden until a post starts, when it takes the send button's place.
        findViewById<ProgressBar>(R.id.progressBarSend)?.visibility = View.INVISIBLE

        // ustaw kolor przycisku wyslij na kolor akcentu konferencji
        findViewById<ImageButton>(R.id.imageButtonWallSend)
            ?.setColorFilter(accentColor)

        // The curfew check runs before anything else, then the commentPosting flag blocks a second
        // post while one is running.
        findViewById<ImageButton>(R.id.imageButtonWallSend)?.setOnClickListener {
            // blokada kiedy masz cicha jesli wlaczone
            val config = appConfig
            val warning = config?.getCurfewWarning(applicationContext, 1)

            if (!TextUtils.isEmpty(warning)) {
                AppUtils.showMessage(
                    this@WallMessageActivity,
                    warning!!)
                return@setOnClickListener
            }

            if (!commentPosting) {
                val message = findViewById<TextInputEditText>(R.id.editTextWallMessage)
                    ?.text
                    .toString().trim { it <= ' ' }
                if (TextUtils.isEmpty(message)) {
                    return@setOnClickListener
                }

                commentPosting = true
                findViewById<ImageButton>(R.id.imageButtonWallSend)?.visibility = View.INVISIBLE
                findViewById<ProgressBar>(R.id.progressBarSend)?.visibility = View.VISIBLE

                // The result goes to WallMessageSendCallback; the button and spinner swapped just
                // above stay that way until it handles the response.
                repository?.postComment(currentWallMessageId, message, WallMessageSendCallback(
                    this@WallMessageActivity
                ))
            }
        }

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutWallDetail)
            ?.setColorSchemeColors(ContextCompat.getColor(this, R.color.primary))

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutWallDetail)
            ?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    val context = this@WallMessageActivity
                    context.refreshWall()
                }
            })

        // The repository must be set before reloadData and refreshWall run, since both reach the
        // database or network through it.
        repository = MKApp.instance!!.conferenceStore

        findViewById<RecyclerView>(R.id.recyclerViewComments)?.layoutManager = LinearLayoutManager(
            this, RecyclerView.VERTICAL, false
        )

        // The detail adapter comes first, so the message is row 0 and the comments follow it.
        findViewById<RecyclerView>(R.id.recyclerViewComments)?.adapter = ConcatAdapter(detailAdapter!!, commentsAdapter!!)

        reloadData()
        refreshWall()

        // The receiver stays registered for the activity's lifetime and is unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(refreshReceiver, IntentFilter("refresh-wall"))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the call stops a fetch that would otherwise deliver a result to a destroyed
        // activity.
        loadJob?.cancel()
        // Resetting the shared id means it no longer points at a message once this screen is gone.
        currentWallMessageId = -1
        handler.removeCallbacksAndMessages(null)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * A null message on success is treated as a deleted message. The refresh spinner is stopped in
     * every branch.
     */
    val wallMessageCallback = object : ResponseListener<WallMessage?> {
        override fun onSuccess(response: WallMessage?) {
            val responseMessage = response
            if (responseMessage != null) {
                findViewById<RecyclerView>(R.id.recyclerViewComments)?.visibility = View.VISIBLE

                wallMessage = responseMessage
                responseMessage.isLoaded = true
                // The author is reloaded from the database for each fetched message, because the
                // response object replaces the earlier one.
                responseMessage.author = DatabaseHelper.getParticipant(applicationContext, wallMessage!!.createdBy)

                dataChanged = true
                wallMessage?.let {
                    detailAdapter?.setItems(arrayListOf(it))
                }

                // After a fresh message arrives, the comments are read from the database again.
                reloadData()
            }

            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutWallDetail)?.isRefreshing = false

            if (responseMessage == null) {
                // The deleted-message handling runs 50 ms later through the main handler, so
                // onDestroy can still cancel it.
                handler.postDelayed(
                    WallMessageDeletedRunnable(this@WallMessageActivity),
                    50
                )
            }
        }

        override fun onError(response: ApiClient.ApiResponse) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutWallDetail)?.isRefreshing = false
        }
    }

    override fun onPause() {
        super.onPause()
        // The companion flag records whether a WallMessageActivity is in the foreground.
        resumed = false
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    /**
     * Handles "refresh-wall" broadcasts. A missing "id" extra defaults to 0, and only a broadcast
     * for the shown message starts a refresh.
     */
    val refreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val wallEntryId = intent.getIntExtra("id", 0)

            if (wallMessage != null) {
                if (wallMessage?.id == wallEntryId) {
                    refreshWall()
                }
            }
        }
    }

    /**
     * Receives the outcome of deleting the message or a comment.
     */
    val deleteCallback = object : ResponseListener<WallMessage?> {
        override fun onSuccess(response: WallMessage?) {
            dismissProgressDialog()
            // przejdz na poprzednia strone
            dataChanged = true
            finish()
        }

        override fun onError(response: ApiClient.ApiResponse) {
            dismissProgressDialog()
            // A response without a JSON body is shown as a connection error; any other failure
            // gets the generic error text.
            if (response.json == null) {
                AppUtils.showMessage(
                    this@WallMessageActivity,
                    getString(R.string.error_connection))
            } else {
                AppUtils.showMessage(
                    this@WallMessageActivity,
                    getString(R.string.error))
            }
        }
    }

    companion object {

        /**
         * Shared by all instances. It holds the id of the open message, or -1 after onDestroy.
         */
        var currentWallMessageId = -1
        /**
         * Updated in onPause and onResume.
         */
        var resumed = false

        /**
         * Opens the photo with a shared-element transition named "gallery", passing it wrapped in
         * a Banner; a missing photo becomes an empty string.
         */
        private fun openGallery(activity: WallMessageActivity, view: View) {
            val options = ActivityOptionsCompat
                .makeSceneTransitionAnimation(
                    activity, view,
                    "gallery"
                )
            val optionsBundle = options.toBundle()
            val intent = Intent(activity, GalleryDetailActivity::class.java)
            val gallery: Content = Banner()
            gallery.photo = activity.wallMessage?.photo ?: ""
            intent.putExtra("photo", gallery)
            activity.startActivity(intent, optionsBundle)
        }

        /**
         * Opens the participant's profile with the image view as the shared element, then applies
         * the slide-in animation.
         */
        private fun openProfile(
            activity: WallMessageActivity,
            host: Participant,
            view: ImageView
        ) {
            val options =
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, "gallery")
            val optionsBundle = options.toBundle()
            val intent = Intent(activity, ProfileActivity::class.java)
            intent.putExtra("object", host)
            val context = activity
            context.startActivity(intent, optionsBundle)

            context.overridePendingTransition(
                R.anim.slide_in_right,
                R.anim.slide_from_center_to_left
            )
        }

        /**
         * Shows the report dialog; the cancel action does nothing. The message must be non-null
         * here, and commentId chooses between reporting the message or one of its comments.
         */
        private fun confirmReport(
            activity: WallMessageActivity,
            wallMessage: WallMessage?,
            commentId: Int
        ) {
            SendMessageDialog
                .create(
                    activity.getString(R.string.alert_report_wall),
                    activity.getString(R.string.cancel),
                    activity.getString(R.string.report),
                    {},
                    WallMessageSender(activity, wallMessage!!, commentId)
                )
                .show(activity.supportFragmentManager, "Dialog")
        }
    }

}
