/*
 * Lists streams from the local Stream table, refreshes them from the server and opens a tapped
 * stream in the player its type selects. onViewCreated builds the adapter and calls reloadData.
 * onResume and swipe-to-refresh call refreshStreams, which asks appStore for the user's groups'
 * streams and calls reloadData on success. getDataFromDb reads rows on the IO dispatcher, then
 * diffs them into the adapter on the lifecycle scope and toggles the empty label. pendingRequest
 * holds the running fetch and is cleared in both callbacks.
 */
package app.ui.screens

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.base.BaseActivity
import app.base.BaseFragment
import app.core.main.adapters.StreamAdapter
import app.meeting.list.diff.RowDiffCallback
import app.model.Stream
import app.sync.DateFormats
import app.sync.ApiClient.ApiResponse
import app.auth.ResponseListener
import app.auth.UserService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.VideoActivity
import pl.elnobex.mkonferencja.activities.VideoWebActivity
import tools.ui.common.ext.AppUtils

class StreamsFragment : BaseFragment() {

    companion object {
        /**
         * Starting message id for the click handler; every branch that sets openedStream to false
         * also sets a real string id, so this value never reaches getString.
         */
        private const val DEFAULT_POSITION = 0
    }

    /**
     * Stays null until onViewCreated runs; getDataFromDb skips the list update while it is null
     * but still sets the empty label.
     */
    private var adapter: StreamAdapter? = null

    override fun getDataFromDb(): Job = lifecycleScope.launch {
        val rows = withContext(Dispatchers.IO) {
            val db = MKApp.instance!!.dataStorage.readableDatabase
            // Rows come back ordered by streamStart ascending, so the list shows earliest starts
            // first; the column indices below depend on the column order that SELECT * returns.
            val cursor: Cursor = db.rawQuery("SELECT * FROM Stream ORDER BY streamStart ASC", null)
            // On an empty result isAfterLast is already true, so the loop is skipped and an empty
            // list is returned.
            cursor.moveToFirst()

            val streams = arrayListOf<Stream>()
            while (!cursor.isAfterLast()) {
                // Columns 9 to 12 are not passed in table order.
                val stream = Stream(
                    cursor.getInt(0),
                    cursor.getInt(1),
                    cursor.getInt(2),
                    cursor.getInt(3),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getString(7),
                    cursor.getString(8),
                    cursor.getInt(12),
                    "",
                    cursor.getInt(9),
                    cursor.getString(10),
                    null,
                    cursor.getInt(11)
                )
                streams.add(stream)
                cursor.moveToNext()
            }
            // The whole result is copied into the list before the cursor is closed, so nothing
            // reads from it afterwards.
            cursor.close()
            streams
        }

        adapter?.let {
            // The diff must compare the adapter's old rows with the new ones before they are
            // replaced; computing it after the clear would compare the new list with itself.
            val diff = DiffUtil.calculateDiff(
                RowDiffCallback(it.rows, rows)
            )
            it.rows.clear()
            it.rows.addAll(rows)
            // Dispatching after the swap makes the adapter's change notifications match the rows
            // it now holds.
            diff.dispatchUpdatesTo(it)
        }
        // The empty label is shown only when zero rows were read.
        view?.findViewById<TextView>(R.id.empty)?.visibility =
            if ((rows?.size ?: 0) > 0) View.GONE else View.VISIBLE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_streams, container, false)

    fun refreshStreams() {
        // The spinner starts before the request; both callbacks turn it off.
        view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = true
        pendingRequest = appStore.fetchStreams(UserService.getGroupsArray(), object : ResponseListener<JSONObject> {
            override fun onSuccess(`object`: JSONObject?) {
                val response = `object` as JSONObject?
                pendingRequest = null
                view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                // If the fragment has lost its activity or the body is null, the spinner is
                // stopped but no reload happens.
                if (activity == null || response == null) {
                    return
                }
                reloadData()
            }

            override fun onError(error: ApiResponse) {
                pendingRequest = null
                view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
            }
        })
    }

    /**
     * Fetches from the server each time the fragment resumes, on top of the local load done in
     * onViewCreated.
     */
    override fun onResume() {
        super.onResume()
        refreshStreams()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.empty)?.setText(R.string.empty)

        adapter = StreamAdapter(
            { stream ->
                var messageText = DEFAULT_POSITION
                var openedStream = true
                val now = System.currentTimeMillis() / 1000
                val startPlayingAt = stream?.streamStartPlayingAt ?: 0
                val start = stream?.streamStart ?: 0

                // streamStartPlayingAt wins when positive, otherwise streamStart is used; a chosen
                // time later than now (in seconds) blocks opening. Example: now=1000,
                // startPlayingAt=0, start=1200 gives a message; with start=900 the stream opens.
                if (startPlayingAt > 0) {
                    if (startPlayingAt > now) {
                        messageText = R.string.live_stream_start_at
                        openedStream = false
                    }
                } else if (start > 0) {
                    if (start > now) {
                        messageText = R.string.live_stream_start_at
                        openedStream = false
                    }
                }

                if (openedStream) {
                    stream?.let {
                        // Type 0 opens VideoWebActivity with the code under "data", type 1 goes to
                        // openZoom with code and password, type 2 opens VideoActivity with the
                        // code under "url"; any other value does nothing.
                        when (it.streamType) {
                            0 -> {
                                activity?.let { safeActivity ->
                                    val intent = Intent(safeActivity, VideoWebActivity::class.java)
                                    intent.putExtra("data", it.streamCode)
                                    intent.putExtra("roomId", it.chatRoomId)
                                    startActivity(intent, null)
                                    safeActivity.overridePendingTransition(
                                        R.anim.slide_in_right,
                                        R.anim.slide_from_center_to_left
                                    )
                                }
                            }
                            1 -> {
                                val service = UserService(requireContext())
                                var username: String? = null
                                // A name is passed only for a logged-in user; otherwise openZoom
                                // receives null.
                                if (service.isLoggedIn) {
                                    username = service.userProfile.name
                                }
                                (activity as? BaseActivity)?.openZoom(
                                    it.streamCode ?: "",
                                    it.streamPassword ?: "",
                                    username
                                )
                            }
                            2 -> {
                                activity?.let { safeActivity ->
                                    val intent = Intent(safeActivity, VideoActivity::class.java)
                                    intent.putExtra("url", it.streamCode)
                                    intent.putExtra("roomId", it.chatRoomId)
                                    startActivity(intent, null)
                                    safeActivity.overridePendingTransition(
                                        R.anim.slide_in_right,
                                        R.anim.slide_from_center_to_left
                                    )
                                }
                            }
                        }
                    }
                } else {
                    // Formats the same timestamp that blocked opening, so the message shows when
                    // the stream will start.
                    val message = getString(
                        messageText,
                        DateFormats.formatTimestampInZone(
                            null,
                            if (startPlayingAt > 0) startPlayingAt else start,
                            DateFormats.shortDateTime,
                            false
                        )
                    )
                    AppUtils.showMessage(this, message)
                }
            }
        )

        val listView = view.findViewById<RecyclerView>(R.id.listView)
        listView.setHasFixedSize(false)

        listView.addLinearSpaceDecoration()

        listView.setAdapter(adapter)

        // Called after the adapter is attached so the first local load can fill it.
        reloadData()

        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener { refreshStreams() }
    }

}
