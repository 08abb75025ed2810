/*
 * Lists one day's meetings from the app's log store in a vertical list and opens a preview screen
 * when one is tapped. View setup queries the store, builds the adapter and registers a result
 * launcher. loadMeetings repeats the query on every resume and whenever the preview screen
 * returns, switching the empty-state text on or off. The day comes from dayTimestamp, which has to
 * be set before the view is created because both queries read it; left at 0 it selects the first
 * day of the epoch.
 */
package app.ui.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.MeetingAdapter
import app.base.BaseFragment
import app.model.Meeting
import app.auth.UserService
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.MeetingPreviewActivity

class MeetingListFragment : BaseFragment() {

    /**
     * Milliseconds; any instant within the wanted day works, since the queries round it down to
     * the start of that day.
     */
    var dayTimestamp: Long = 0
    var adapter: MeetingAdapter? = null
    /**
     * Latest query result; the click listener indexes this field, not the adapter's own list.
     */
    var meetings: ArrayList<Meeting>? = null
    var meetingLauncher: ActivityResultLauncher<Intent>? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_meeting, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
    }

    fun loadMeetings() {
        // Queries a closed range of whole seconds, from the day's start through start plus 86399,
        // so the next midnight is excluded.
        meetings = MKApp.instance!!.logStore.getMeetingsBetween(
            getDayStartSeconds(dayTimestamp),
            getDayStartSeconds(dayTimestamp) + 86400 - 1
        )
        // A null result counts as non-empty here and hides the empty text.
        if (meetings != null && meetings!!.size == 0) {
            val empty = view?.findViewById<TextView?>(R.id.empty)
            if (empty != null) {
                empty.visibility = View.VISIBLE
            }
        } else {
            val empty = view?.findViewById<TextView?>(R.id.empty)
            if (empty != null) {
                empty.visibility = View.GONE
            }
        }
        adapter?.loadAvatars(activity, meetings)
        adapter?.notifyDataSetChanged()
    }

    // Truncates a millisecond timestamp to the start of its (UTC) day, in seconds
    fun getDayStartSeconds(day: Long): Int {
        // Example: 90,000,000 ms gives 90,000 s, which is day 1 after integer division, so the
        // result is 86,400.
        return ((day / 1000 / 60 / 60 / 24) * 60 * 60 * 24).toInt()
    }

    override fun onResume() {
        super.onResume()
        loadMeetings()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any result from the preview screen, including a cancel, triggers a fresh query.
        meetingLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            loadMeetings()
        }
        val empty = requireView().findViewById<TextView?>(R.id.empty)
        if (empty != null) {
            empty.setText(R.string.empty)
        }
        val recyclerViewMeeting = requireView().findViewById<RecyclerView?>(R.id.recyclerViewMeeting)
        if (recyclerViewMeeting != null) {
            recyclerViewMeeting.setHasFixedSize(false)
        }
        val layoutManager: LinearLayoutManager? = LinearLayoutManager(context)
        val recyclerViewMeeting2 = requireView().findViewById<RecyclerView?>(R.id.recyclerViewMeeting)
        if (recyclerViewMeeting2 != null) {
            recyclerViewMeeting2.layoutManager = layoutManager
        }
        meetings = MKApp.instance!!.logStore.getMeetingsBetween(
            getDayStartSeconds(dayTimestamp),
            getDayStartSeconds(dayTimestamp) + 86400 - 1
        )
        val profileService = getAppPrefs()
        // Without app preferences no adapter is created or attached, so the list stays empty and
        // taps do nothing.
        if (profileService != null) {
            adapter = MeetingAdapter(
                requireActivity(),
                UserService(activity),
                profileService,
                meetings ?: ArrayList(),
                object : MeetingAdapter.OnItemClickListener {
                    override fun onItemClick(position: Int) {
                        val meeting = if (meetings != null) meetings!![position] else null
                        if (meeting != null && activity != null) {
                            MKApp.instance!!.logManager.logEvent(23, 3, 2, meeting.id)
                            val i = Intent(activity, MeetingPreviewActivity::class.java)
                            i.putExtra("meeting", meeting)
                            if (meetingLauncher != null) {
                                // Passing null options starts the preview with default launch
                                // options; the listener returns at once and the launcher callback
                                // refreshes the list later.
                                meetingLauncher!!.launch(i, null)
                            }
                            // The custom slide animation replaces the default transition for the
                            // activity just started.
                            activity!!.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                        }
                    }
                }
            )
            val recyclerView: RecyclerView = requireView().findViewById(R.id.recyclerViewMeeting)
            recyclerView.adapter = adapter
        }
    }
}
