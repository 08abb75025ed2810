/*
 * Shows one chat room's messages and sends new text or photo messages into it. onViewCreated wires
 * the views, tints and listeners, then either asks the server for rooms (when no room id was
 * given) or calls loadRoom, which resolves the room locally, sets the title, then reloads local
 * data, fetches from the server and opens a server-sent-event stream. Messages reach the screen by
 * being read from the local ChatMessage table in getDataFromDb and diffed into the adapter, while
 * server fetches, sends, stream events and the "refresh-messages" broadcast each lead to further
 * reloads. The companion's resumed and openedRoomId are shared by all instances and track the
 * foreground state and the open room.
 */
package app.ui.screens

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.lifecycle.lifecycleScope
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapters.ChatAdapter
import app.base.BaseFragment
import app.listeners.DoneActionListener
import app.meeting.list.diff.OptionDiffCallback
import app.model.UserProfile
import app.photo.PhotoPicker
import app.sync.ApiClient.ApiResponse
import e.a.a.f.chat.ChatRepository
import e.a.a.f.chat.ChatRoom
import e.a.a.f.chat.Option
import app.auth.ResponseListener
import app.auth.UserService
import app.utils.AppUtils
import app.utils.hideKeyboard
import app.utils.showConfirmDialog
import app.utils.showSnackbar
import com.here.oksse.OkSse
import com.here.oksse.ServerSentEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.ChatActivity
import pl.elnobex.mkonferencja.view.RichEditText
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Holds the state for one conversation; roomId of -1 means the room is not known yet and must be
 * found from interlocutorId or from the result of the first send.
 */
class ChatFragment : BaseFragment() {
    // Views of fragment_chat, looked up by id.
    internal val swipeRefreshLayoutChat: SwipeRefreshLayout? get() = view?.findViewById(R.id.swipeRefreshLayoutChat)
    internal val empty: TextView? get() = view?.findViewById(R.id.empty)
    /**
     * Unlike the nullable getters above, the requireView-based ones throw IllegalStateException
     * when no view exists; every access does a fresh findViewById.
     */
    internal val recyclerViewChat: RecyclerView get() = requireView().findViewById(R.id.recyclerViewChat)
    internal val progressBarSend: ProgressBar? get() = view?.findViewById(R.id.progressBarSend)
    internal val editTextChatMessage: RichEditText get() = requireView().findViewById(R.id.editTextChatMessage)
    internal val imageButtonChatSend: ImageButton? get() = view?.findViewById(R.id.imageButtonChatSend)
    internal val imageButtonSendAttachment: ImageButton? get() = view?.findViewById(R.id.imageButtonSendAttachment)
    internal val linearChatSend: LinearLayout get() = requireView().findViewById(R.id.linearChatSend)
    internal val imageViewChatAttachment: ImageView? get() = view?.findViewById(R.id.imageViewChatAttachment)
    /**
     * Created lazily on first access; onViewCreated touches it so the picker exists before the
     * attachment button can call showOptionsDialog.
     */
    internal val tempFile by lazy {
        PhotoPicker.createForFragment(this, "chat_temp.jpeg", callback = ChatAttachmentCallback(this))
    }
    internal var adapter: ChatAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    private var roomId = -1
    private var interlocutorId = -1
    private var room: ChatRoom? = null
    internal var chatStore: ChatRepository? = null
    /**
     * Set after a successful server refresh and copied to ChatActivity.resultOk.
     */
    internal var messagesRead = false
    /**
     * Starts true and is only cleared by the stream's onOpen, so broadcast-driven refreshes run
     * until a live stream is actually open.
     */
    private var streamClosed = true
    /**
     * Set by sendMessage and cleared by both sendCallback branches; SendClickListener skips text
     * sends while it is true.
     */
    internal var sending = false
    private var eventSource: ServerSentEvent? = null
    internal var attachmentPath: String? = null
    internal var user: UserProfile? = null
    /**
     * Lets loadRoom ask the server for rooms once when the room is missing locally; a second miss
     * falls through with room still null.
     */
    private var firstLoad = true
    /**
     * Runs after fetchMessages; does nothing when the fragment has no activity, otherwise
     * broadcasts "refresh-read", marks messages read, stops the spinner and reloads from the
     * database.
     */
    private val refreshCallback = object : ResponseListener<JSONObject> {
        override fun onSuccess(data: JSONObject?) {
            val intent = Intent("refresh-read")
            if (activity != null) {
                LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent)
                messagesRead = true
                if (activity is ChatActivity) {
                    (activity as? ChatActivity)?.resultOk = messagesRead
                }
                val view = swipeRefreshLayoutChat
                view?.isRefreshing = false
                reloadData()
            }
        }

        // Only stops the spinner; the list keeps what the database already held.
        override fun onError(error: ApiResponse) {
            val view = swipeRefreshLayoutChat
            view?.isRefreshing = false
        }
    }
    /**
     * Registered for "refresh-messages" in onViewCreated; it only acts while no stream is open, so
     * live events and broadcasts do not both trigger refreshes, and playSound defaults to true
     * when the extra is absent.
     */
    private val messageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (streamClosed) {
                val playSound = intent.getBooleanExtra("playSound", true)
                launchRefresh(this@ChatFragment, playSound)
                refreshFromServer(this@ChatFragment)
            }
        }
    }

    /**
     * Undoes onViewCreated's registration and clears openedRoomId; eventSource is nulled so
     * connectSse can open a new stream for the next view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(messageReceiver)
        openedRoomId = -1
        eventSource?.close()
        eventSource = null
    }

    /**
     * Reads this room's messages off the main thread ordered by id, then on the main thread diffs
     * them into the adapter, toggles the empty label and scrolls to the last item, e.g. 3 messages
     * scroll to position 2.
     */
    override fun getDataFromDb(): Job {
        return lifecycleScope.launch {
            val messages = withContext(Dispatchers.IO) {
                val store = chatStore
                if (store != null) {
                    val cursor = store.database.readableDatabase.rawQuery(
                        "SELECT message, createdBy, timestamp, photo, id FROM ChatMessage WHERE room_id = ? ORDER BY id",
                        arrayOf(roomId.toString())
                    )
                    // On an empty result moveToFirst leaves isAfterLast true, so the loop is
                    // skipped and the list stays empty.
                    cursor.moveToFirst()
                    val list = ArrayList<Option>()
                    while (!cursor.isAfterLast) {
                        // Columns are read by index and must match the SELECT order: message,
                        // createdBy, timestamp, photo, id.
                        val message = Option()
                        message.message = cursor.getString(0)
                        message.createdBy = cursor.getInt(1)
                        message.timestamp = cursor.getInt(2)
                        message.photo = cursor.getString(3)
                        message.id = cursor.getInt(4)
                        list.add(message)
                        cursor.moveToNext()
                    }
                    cursor.close()
                    list
                } else {
                    ArrayList<Option>()
                }
            }
            val msg = adapter
            if (msg != null) {
                // Delete buttons show only when the room is loaded and its role equals 1.
                msg.showDeleteButtons = room != null && room?.role == 1
                // The diff is taken against the old items before they are replaced, and dispatched
                // only after the list holds the new items, which the adapter's notifications
                // require.
                val diff = DiffUtil.calculateDiff(OptionDiffCallback(msg.items, messages))
                msg.items.clear()
                msg.items.addAll(messages)
                diff.dispatchUpdatesTo(msg)
            }
            if (messages.size == 0) {
                empty?.visibility = View.VISIBLE
            } else {
                empty?.visibility = View.GONE
            }
            layoutManager?.scrollToPosition(messages.size - 1)
        }
    }

    /**
     * Resolves the room either by id or, when roomId is -1, by the conversation between the user
     * and interlocutorId, then starts the data, server and stream steps.
     */
    fun loadRoom(): Job {
        return lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                if (roomId == -1) {
                    val store = chatStore
                    var found: ChatRoom? = null
                    if (store != null) {
                        val userId = user?.id ?: 0
                        val interlocutor = interlocutorId
                        val helper = store.database
                        val profile = UserService(helper.context).getUserProfile()
                        // Matches the pair in either direction, whoever created the room; if
                        // several rows match the loop keeps the last one, and a missing user gives
                        // id 0.
                        val cursor = helper.readableDatabase.rawQuery(
                            "SELECT * FROM ChatRoom WHERE (createdBy = ? AND interlocutor = ?) OR (createdBy = ? AND interlocutor = ?)",
                            arrayOf(userId.toString(), interlocutor.toString(), interlocutor.toString(), userId.toString())
                        )
                        cursor.moveToFirst()
                        while (!cursor.isAfterLast) {
                            found = helper.readRoom(cursor, profile)
                            cursor.moveToNext()
                        }
                        cursor.close()
                    }
                    room = found
                } else {
                    room = chatStore?.getRoomById(roomId)
                }
            }
            // A found room's id and interlocutor replace the fragment's own, so later fetches and
            // sends use the resolved room.
            if (room != null) {
                openedRoomId = room?.id ?: -1
                roomId = room?.id ?: -1
                interlocutorId = room?.interlocutor ?: -1
                if (TextUtils.equals(room?.name, getString(R.string.hidden))) {
                    if (!TextUtils.isEmpty(null)) {
                        room?.name = null
                    }
                }
                activity?.title = room?.name
            } else {
                // On the first miss the rooms are fetched from the server and this launch returns
                // early; with firstLoad already false it continues, refreshFromServer just stops
                // the spinner and connectSse gets a null topic and does nothing.
                if (firstLoad) {
                    firstLoad = false
                    chatStore?.fetchRooms(UserService.getGroupsArray(), ActivityCloseCallback(this@ChatFragment))
                    return@launch
                }
            }
            // Local data shows first, then the server fetch refreshes it, then the live stream
            // keeps it current.
            reloadData()
            refreshFromServer(this@ChatFragment)
            connectSse(this@ChatFragment, room?.topic, room?.token)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Forces the lazy picker to be created here.
        tempFile
        empty?.setText(R.string.no_chat_messages)
        empty?.visibility = View.GONE
        // Loaded before the adapter, which is built with user!! below.
        user = UserService(activity).getUserProfile()
        chatStore = MKApp.instance!!.eventDatabase
        recyclerViewChat.setHasFixedSize(true)
        layoutManager = LinearLayoutManager(activity)
        // Fills the list from the bottom so the newest messages sit next to the input bar.
        layoutManager!!.stackFromEnd = true
        recyclerViewChat.layoutManager = layoutManager
        recyclerViewChat.itemAnimator = DefaultItemAnimator()
        var bar = progressBarSend
        if (bar != null) {
            val drawable = bar.indeterminateDrawable
            if (drawable != null) {
                // Every tint uses the configured accent colour, falling back to the accent2
                // resource when the config has none.
                drawable.colorFilter = PorterDuffColorFilter(
                    MKApp.instance!!.appConfig?.accentColor ?: ContextCompat.getColor(MKApp.instance!!, R.color.accent2),
                    PorterDuff.Mode.MULTIPLY
                )
            }
        }
        progressBarSend?.visibility = View.INVISIBLE
        if (swipeRefreshLayoutChat != null) {
            val view = swipeRefreshLayoutChat
            val colors = IntArray(1)
            colors[0] = MKApp.instance!!.appConfig?.accentColor ?: ContextCompat.getColor(MKApp.instance!!, R.color.accent2)
            view?.setColorSchemeColors(*colors)
        }
        // A change of height, such as the keyboard opening, scrolls to the last item; with no
        // items the position is -1.
        swipeRefreshLayoutChat?.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (oldBottom != bottom && layoutManager != null) {
                layoutManager!!.scrollToPosition((adapter?.itemCount ?: 0) - 1)
            }
        }
        swipeRefreshLayoutChat?.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            refreshFromServer(this@ChatFragment)
        })
        if (editTextChatMessage != null) {
            val background = editTextChatMessage.background
            background?.colorFilter = PorterDuffColorFilter(
                MKApp.instance!!.appConfig?.accentColor ?: ContextCompat.getColor(MKApp.instance!!, R.color.accent2),
                PorterDuff.Mode.SRC_ATOP
            )
        }
        AppUtils.tintButton(imageButtonChatSend, MKApp.instance!!.appConfig?.accentColor ?: ContextCompat.getColor(MKApp.instance!!, R.color.accent2))
        AppUtils.tintButton(imageButtonSendAttachment, MKApp.instance!!.appConfig?.accentColor ?: ContextCompat.getColor(MKApp.instance!!, R.color.accent2))
        imageButtonChatSend?.setOnClickListener(SendClickListener(0, this))
        imageButtonSendAttachment?.setOnClickListener(SendClickListener(1, this))
        // Sent once when the chat opens.
        val intent = Intent("refresh-read")
        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent)
        val filter = IntentFilter("refresh-messages")
        // Must stay paired with the unregisterReceiver in onDestroyView.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(messageReceiver, filter)
        // Content committed by the keyboard is loaded as an image in the fragment's lifecycle
        // scope.
        editTextChatMessage.setKeyBoardInputCallbackListener(object : RichEditText.ContentCommitListener {
            override fun onCommitContent(inputContentInfo: InputContentInfoCompat, flags: Int, opts: Bundle?) {
                lifecycleScope.launch {
                    LoadImageCoroutine(this@ChatFragment, inputContentInfo).loadImage()
                }
            }
        })
        editTextChatMessage.setOnClickListener(EmptyClickListener)
        // When the input bar's top moves, for example as it grows with text, the scroll is posted
        // so it runs after layout, and any exception from it is ignored.
        linearChatSend.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                if (oldTop != top) {
                    recyclerViewChat.post {
                        try {
                            recyclerViewChat.scrollToPosition((adapter?.itemCount ?: 0) - 1)
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        })
        editTextChatMessage.setOnEditorActionListener(DoneActionListener {
            hideKeyboard(this@ChatFragment)
        })
        // Each item's delete action asks for confirmation; DeleteItemAction gets the item and its
        // position.
        adapter = ChatAdapter(activity as AppCompatActivity, user!!) { position: Int, item: Option ->
            showConfirmDialog(null, getString(R.string.alert_remove_wall_entry), getString(R.string.no),
                    getString(R.string.yes), null, DeleteItemAction(this@ChatFragment, position, item))
        }
        recyclerViewChat.adapter = adapter
        // Without a room id the rooms are fetched from the server first; clearing firstLoad here
        // stops loadRoom from fetching them a second time.
        if (roomId == -1) {
            firstLoad = false
            chatStore?.fetchRooms(UserService.getGroupsArray(), ActivityCloseCallback(this))
        } else {
            loadRoom()
        }
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        val mNotificationManager = activity?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // The room's notification id is roomId plus 200000, e.g. room 7 cancels notification
        // 200007.
        mNotificationManager?.cancel(roomId + 200000)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_chat, container, false)
    }

    /**
     * On success clears the input and attachment, opens the stream from the response's topic and
     * token if none is open, adopts the new room id when this message created the room, then
     * reloads.
     */
    private val sendCallback = object : ResponseListener<Option> {
        override fun onSuccess(data: Option?) {
            sending = false
            // sending is cleared before this check, so a send that finishes after the view is gone
            // does not block later sends.
            if (view == null) return
            editTextChatMessage?.setText(null)
            imageButtonSendAttachment?.visibility = View.VISIBLE
            imageButtonChatSend?.visibility = View.VISIBLE
            progressBarSend?.visibility = View.INVISIBLE
            attachmentPath = null
            imageViewChatAttachment?.setImageDrawable(null)
            if (data != null && !data.token.isNullOrEmpty()) {
                connectSse(this@ChatFragment, data.topic, data.token)
            }
            // A missing roomId in the response gives 0.
            if (roomId == -1) {
                roomId = data?.roomId ?: 0
                openedRoomId = data?.roomId ?: 0
            }
            reloadData()
        }

        // The nullable getters turn these resets into no-ops when the view is already gone.
        override fun onError(error: ApiResponse) {
            sending = false
            imageButtonChatSend?.isEnabled = true
            imageButtonSendAttachment?.visibility = View.VISIBLE
            imageButtonChatSend?.visibility = View.VISIBLE
            progressBarSend?.visibility = View.INVISIBLE
            if (view == null) return
            val data = error.json
            // The message depends on a substring match over the whole error JSON text: no JSON
            // gives the connection error, "952" the too-long message, "1008" the private-user
            // message, anything else the generic error.
            val errorMessage = if (data == null) {
                getString(R.string.error_connection)
            } else if (data.toString().contains("952")) {
                getString(R.string.error_message_to_long)
            } else if (data.toString().contains("1008")) {
                getString(R.string.error_user_private)
            } else {
                getString(R.string.error)
            }
            showSnackbar(errorMessage, view = linearChatSend)
        }
    }

    /**
     * onOpen and onClosed drive streamClosed, retries are always allowed with the unchanged
     * request, and only "message" events that carry data are passed to NewMessageCoroutine.
     */
    private val sseListener = object : ServerSentEvent.Listener {
        override fun onOpen(sse: ServerSentEvent, response: Response) {
            streamClosed = false
        }

        override fun onPreRetry(sse: ServerSentEvent, originalRequest: Request): Request? {
            return originalRequest
        }

        override fun onRetryError(sse: ServerSentEvent, throwable: Throwable?, response: Response?): Boolean {
            return true
        }

        override fun onClosed(sse: ServerSentEvent) {
            streamClosed = true
        }

        override fun onMessage(sse: ServerSentEvent, id: String?, event: String?, message: String?) {
            if (event == "message" && message != null) {
                lifecycleScope.launch {
                    NewMessageCoroutine(this@ChatFragment, message)()
                }
            }
        }

        override fun onComment(sse: ServerSentEvent, comment: String?) {
        }

        override fun onRetryTime(sse: ServerSentEvent, milliseconds: Long): Boolean {
            return true
        }
    }

    companion object {
        var resumed = false
        var openedRoomId = -1

        /**
         * roomId or interlocutorId is expected, with -1 meaning unknown; openedRoomId is set at
         * once, before any view exists.
         */
        fun newInstance(roomId: Int = -1, interlocutorId: Int = -1, retainInstance: Boolean = false): ChatFragment {
            openedRoomId = roomId
            val fragment = ChatFragment()
            fragment.roomId = roomId
            fragment.interlocutorId = interlocutorId
            return fragment
        }

        /**
         * The sound runs in the fragment's lifecycle scope, so it is cancelled with the fragment.
         */
        fun launchRefresh(fragment: ChatFragment, playSound: Boolean): Job {
            return fragment.lifecycleScope.launch {
                fragment.playSound(playSound)
            }
        }

        /**
         * With no room it only stops the spinner; otherwise it starts the spinner and
         * fetchMessages reports to refreshCallback, using role 0 when the room has none.
         */
        fun refreshFromServer(fragment: ChatFragment) {
            val layout = fragment.swipeRefreshLayoutChat
            if (fragment.room == null) {
                layout?.isRefreshing = false
            } else {
                layout?.isRefreshing = true
                fragment.chatStore?.fetchMessages(fragment.roomId, fragment.room?.role ?: 0, fragment.refreshCallback)
            }
        }

        /**
         * Opens at most one stream per fragment and needs both a channel and a token; the URL is
         * the configured base plus "?topic=" and the channel, e.g. base B and channel c give
         * "B?topic=c".
         */
        fun connectSse(fragment: ChatFragment, channel: String?, accessToken: String?) {
            if (fragment.eventSource == null) {
                if (!channel.isNullOrEmpty() && !accessToken.isNullOrEmpty()) {
                    val request = Request.Builder().url("${fragment.appPrefs?.mercureUrl ?: ""}?topic=$channel")
                            .addHeader("Authorization", "Bearer $accessToken").build()
                    // A read timeout of 0 disables it, so an idle long-lived stream is not cut
                    // off.
                    val client = OkHttpClient.Builder().readTimeout(0, TimeUnit.SECONDS).retryOnConnectionFailure(true).build()
                    fragment.eventSource = OkSse(client).newServerSentEvent(request, fragment.sseListener)
                }
            }
        }

        /**
         * Switches the input bar to its progress state, then sends either the trimmed text or the
         * photo with the trimmed text; results go to sendCallback.
         */
        fun sendMessage(fragment: ChatFragment, tempFile: File?) {
            fragment.sending = true
            fragment.imageButtonSendAttachment?.visibility = View.INVISIBLE
            fragment.imageButtonChatSend?.visibility = View.INVISIBLE
            fragment.progressBarSend?.visibility = View.VISIBLE
            var service = fragment.chatStore
            if (tempFile == null) {
                // The trim drops leading and trailing spaces and control characters, e.g. "  hi\n"
                // becomes "hi"; a text that trims to empty restores the bar and sends nothing.
                val text = fragment.editTextChatMessage?.text.toString().trim { it <= ' ' }
                if (TextUtils.isEmpty(text)) {
                    fragment.sending = false
                    fragment.imageButtonSendAttachment?.visibility = View.VISIBLE
                    fragment.imageButtonChatSend?.visibility = View.VISIBLE
                    fragment.progressBarSend?.visibility = View.INVISIBLE
                    return
                }
                service?.sendMessage(fragment.roomId, fragment.editTextChatMessage?.text.toString().trim { it <= ' ' },
                        fragment.interlocutorId, fragment.sendCallback)
            } else {
                service?.sendPhotoMessage(tempFile, fragment.editTextChatMessage?.text.toString().trim { it <= ' ' },
                        fragment.roomId, fragment.interlocutorId, fragment.sendCallback)
            }
        }
    }
}
