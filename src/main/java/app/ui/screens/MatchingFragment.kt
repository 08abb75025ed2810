/*
 * Shows the hotel room-matching list: an optional description item followed by the user's matching
 * invitations. The list is fetched from the user API on resume, on swipe-to-refresh and on a local
 * "refresh-matching" broadcast. The listener in loadContacts rebuilds matchingItems, the same list
 * object the MatchingAdapter holds, and then notifies the adapter. Taps in the list either open a
 * yes/no alert backed by ChangeMatchStatus or open the participant's profile, while the floating
 * button leads through the participant picker to an invite alert backed by InviteMatchAction.
 * loadContacts depends on requestBuilder and the adapter, and both are set in onViewCreated.
 */
package app.ui.screens

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapters.MatchingAdapter
import app.auth.ResponseListener
import app.auth.UserService
import app.base.BaseFragment
import app.model.Conference2
import app.model.Participant
import app.model.RichText
import app.sync.ApiClient.ApiResponse
import app.sync.DateFormats
import app.sync.DatabaseHelper
import app.sync.MeetingRepository
import app.sync.ParticipantsCallback
import app.util.AppUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import okhttp3.Call
import org.json.JSONArray
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.ParticipantsActivity
import pl.elnobex.mkonferencja.activities.ProfileActivity

class MatchingFragment : BaseFragment() {
    /**
     * Ids from the last reply's "unavailable" array, handed to the participant picker as a filter.
     * It stays null until the first successful load, and while it is null the floating button
     * opens nothing.
     */
    private var unavailableIds: JSONArray? = null
    /**
     * Conference read from the local database in onViewCreated. Only its hotelMatchingDescription
     * is used.
     */
    private var hotelData: Conference2? = null
    /**
     * Taken from MKApp's logStore. It reads the config version, builds the language query and
     * issues the GET; while it is null, loadContacts sends nothing.
     */
    internal var requestBuilder: MeetingRepository? = null
    internal var selectedParticipant: Participant? = null
    private var matchingAdapter: MatchingAdapter? = null
    /**
     * Shared by reference with the adapter: an optional description item with index -1 comes
     * first, then one item per invitation. It is rebuilt in place on every non-null reply and
     * scanned by the floating button.
     */
    internal val matchingItems: ArrayList<RichText> = ArrayList<RichText>()
    private var userManager: UserService? = null
    private var participantsLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Reloads the list whenever a local "refresh-matching" broadcast arrives.
     */
    private val refreshReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            loadContacts()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_matching, container, false)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration at the end of onViewCreated, so broadcasts stop calling
        // loadContacts once the view is gone.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(refreshReceiver)
    }

    /**
     * A null conference or a null description counts as length 0 and adds nothing. The index -1
     * differs from the server ids that invitation items carry.
     */
    private fun addSelfItem() {
        if ((hotelData?.hotelMatchingDescription?.length ?: 0) != 0) {
            val selfItem = RichText()
            selfItem.index = -1
            selfItem.text = (AppUtils.formatText(hotelData!!.hotelMatchingDescription))
            matchingItems.add(selfItem)
        }
    }

    /**
     * Sends a GET to the user API URL + "/hotel-match/" + the PARTICIPANTS_VERSION value +
     * "/list.json" + the language query. The request is wrapped in ParticipantsCallback and
     * enqueued. pendingRequest holds the call until the listener clears it; with no
     * requestBuilder, pendingRequest is set to null.
     */
    internal fun loadContacts() {
        var request: Call? = null
        if (requestBuilder != null) {
            val listener: ResponseListener<JSONObject> = object : ResponseListener<JSONObject> {
                override fun onSuccess(response: JSONObject?) {
                    pendingRequest = null
                    if (activity != null) {
                        // A null reply only shows the empty view; the list and unavailableIds keep
                        // their previous values.
                        if (response == null) {
                            view?.findViewById<View?>(R.id.empty)!!
                                .setVisibility(View.VISIBLE)
                        } else {
                            // A reply without "unavailable" still yields an empty array, so the
                            // floating button can open the picker afterwards.
                            unavailableIds = response.optJSONArray("unavailable")
                            if (unavailableIds == null) unavailableIds = JSONArray()
                            val invitations = response.optJSONArray("myInvitations")
                            // Clearing drops stale invitations but also removes the description
                            // item, so addSelfItem puts it back.
                            matchingItems.clear()
                            addSelfItem()
                            if (invitations != null) {
                                val n = invitations.length()
                                for (i in 0..<n) {
                                    val obj = invitations.optJSONObject(i)
                                    val inv = RichText()
                                    // Loads the other party. If the current user is the invited
                                    // one, the creator is shown; otherwise the invited user is.
                                    // For example, with profile id 7, invited 7 and createdBy 12,
                                    // participant 12 is shown, and invited 12 created by 7 also
                                    // shows 12. userProfile must be non-null.
                                    var id = obj.optInt("invited")
                                    val creator = obj.optInt("createdBy")
                                    inv.index = obj.optInt("id")
                                    inv.member =
                                        DatabaseHelper.getParticipant(
                                            requireActivity(),
                                            if (userManager!!
                                                    .userProfile!!.id == id
                                            ) creator else id
                                        )
                                    // start carries the invitation status, which the floating
                                    // button checks for 1, and end carries the creator id.
                                    inv.start = obj.optInt("status")
                                    inv.end = creator
                                    DateFormats.formatTimestamp(
                                        timeZoneId,
                                        obj.optInt("createdAt"),
                                        DateFormats.shortDateTime
                                    )
                                    matchingItems.add(inv)
                                }
                            }
                            // With two or more items, the description item is sorted together with
                            // the invitations.
                            if (matchingItems.size > 1) AppUtils.sortList(
                                matchingItems,
                                ContactItemComparator()
                            )
                            // This is the same list object the adapter was built with; the notify
                            // makes it redraw the rebuilt contents.
                            matchingAdapter!!.matchings = matchingItems
                            matchingAdapter!!.notifyDataSetChanged()
                            // The empty view shows only when there is neither a description nor
                            // any invitation.
                            if (matchingItems.isEmpty()) {
                                view?.findViewById<View?>(R.id.empty)!!
                                    .setVisibility(View.VISIBLE)
                            } else view?.findViewById<View?>(R.id.empty)!!
                                .setVisibility(View.GONE)
                        }
                        val swipe =
                            view?.findViewById<SwipeRefreshLayout?>(R.id.swipeMatching)
                        if (swipe != null) swipe.setRefreshing(false)
                    }
                }

                // On failure only the spinner stops; the list, the empty view and unavailableIds
                // keep their state.
                override fun onError(errorResponse: ApiResponse) {
                    pendingRequest = null
                    val swipe = view?.findViewById<SwipeRefreshLayout?>(R.id.swipeMatching)
                    if (swipe != null) swipe.setRefreshing(false)
                }
            }
            val url =
                MKApp.instance!!.accountInfo
                    .userApiUrl + "/hotel-match/" + requestBuilder!!.getConfigInt("PARTICIPANTS_VERSION") + "/list.json" + requestBuilder!!.buildLangQuery()
            request = requestBuilder!!.get(url)
            val n = ParticipantsCallback(requestBuilder!!, listener)
            request.enqueue(n)
        }
        pendingRequest = request
    }

    /**
     * Fetches on every resume, including the first display and each return from the profile screen
     * or the picker.
     */
    override fun onResume() {
        super.onResume()
        loadContacts()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        userManager = UserService(requireActivity())
        requestBuilder = MKApp.instance!!.logStore
        // Only RESULT_OK with a Participant under "participant" continues. The choice is stored
        // and an alert naming that participant is shown with InviteMatchAction as its handler; any
        // other result does nothing.
        participantsLauncher =
            registerForActivityResult(
                ActivityResultContracts.StartActivityForResult(),
                ActivityResultCallback { result ->
                    if (result.resultCode == Activity.RESULT_OK) {
                        val selectedObj =
                            result.data
                                ?.getSerializableExtra("participant")
                        if (selectedObj is Participant) {
                            selectedParticipant = selectedObj
                            AppUtils.showAlert(
                                this,
                                null,
                                getString(
                                    R.string.alert_invited_to_matching,
                                    selectedParticipant!!.displayName()
                                ),
                                getString(R.string.no),
                                getString(R.string.yes),
                                null,
                                InviteMatchAction(this),
                                null,
                                null,
                                null
                            )
                        }
                    }
                })

        val empty = requireView().findViewById<TextView?>(R.id.empty)
        empty!!.setText(R.string.empty)
        val recyclerView = requireView().findViewById<RecyclerView?>(R.id.recyclerViewMatching)
        if (recyclerView != null) recyclerView.setLayoutManager(LinearLayoutManager(requireActivity()))
        // The description item is added before the adapter exists, so it shows before the first
        // network reply arrives.
        hotelData = DatabaseHelper.getConference()
        addSelfItem()
        val mp = userManager!!.userProfile
        val roomNr = UserService.getHotelRoom()

        matchingAdapter = MatchingAdapter(
            mp, roomNr, matchingItems,
            MatchingAdapter.MatchingActionListener { matchingId: Int, targetStatus: Int ->
                val question: String?

                when (targetStatus) {
                    2 -> question =
                        getString(R.string.alert_matching_change_reject)

                    3, 4 -> question =
                        getString(R.string.alert_matching_change_cancel)

                    else -> question =
                        getString(R.string.alert_matching_change_accept)
                }
                AppUtils.showAlert(
                    this@MatchingFragment,
                    null,
                    question,
                    getString(R.string.no),
                    getString(R.string.yes),
                    null,
                    ChangeMatchStatus(this@MatchingFragment, matchingId, targetStatus),
                    null,
                    null,
                    null
                )
            },
            { action: View, contact: Participant ->
                val options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(
                        requireActivity(),
                        action,
                        "gallery"
                    )
                // The tapped view becomes the shared element named "gallery" for ProfileActivity,
                // which gets the participant as the "object" extra.
                val bundle = options.toBundle()
                if (activity != null) {
                    val activity = requireActivity()
                    val intent = Intent(activity, ProfileActivity::class.java)
                    intent.putExtra("object", contact)
                    startActivity(intent, bundle)
                    activity.overridePendingTransition(
                        R.anim.slide_in_right,
                        R.anim.slide_from_center_to_left
                    )
                }
            })
        val recyclerView2 = requireView().findViewById<RecyclerView?>(R.id.recyclerViewMatching)
        if (recyclerView2 != null) recyclerView2.setAdapter(matchingAdapter)
        val swipe = requireView().findViewById<SwipeRefreshLayout?>(R.id.swipeMatching)
        // A fresh UserService is queried on each pull, so the login state is read at that moment.
        // A logged-out user gets a toast and the spinner stops at once; otherwise it stays on
        // until the loadContacts listener turns it off.
        if (swipe != null) swipe.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            if (UserService(requireActivity())
                    .userProfile == null
            ) {
                val swipe = requireView().findViewById<SwipeRefreshLayout?>(R.id.swipeMatching)
                if (swipe != null) swipe.setRefreshing(false)
                AppUtils.showToast(
                    this,
                    getString(R.string.alert_chat_must_be_login)
                )
            } else {
                val swipe = requireView().findViewById<SwipeRefreshLayout?>(R.id.swipeMatching)
                if (swipe != null) swipe.setRefreshing(true)
                loadContacts()
            }
        })
        val fab = requireView().findViewById<FloatingActionButton?>(R.id.fabNewMatching)
        // The checks run in order and the first match ends the click: an item with status 1, an
        // existing hotel room, then no logged-in user.
        fab?.setOnClickListener(View.OnClickListener {
            // check for an accepted invitation
            var hasPending = false
            for (item in matchingItems) {
                if (item?.start == 1) {
                    hasPending = true
                    break
                }
            }
            if (hasPending) {
                AppUtils.showMessage(
                    this,
                    getString(R.string.alert_matching_has_accepted)
                )
                return@OnClickListener
            }
            if (UserService.getHotelRoom() != null) {
                AppUtils.showMessage(
                    this,
                    getString(R.string.alert_matching_room_exist, UserService.getHotelRoom())
                )
                return@OnClickListener
            }
            if (userManager!!.userProfile == null) {
                AppUtils.showToast(
                    this,
                    getString(R.string.alert_chat_must_be_login)
                )
                return@OnClickListener
            }
            // The picker receives filtered=true and the ids as a JSON array string, for example
            // "[4,9]".
            if (unavailableIds != null) {
                val intent = Intent(requireActivity(), ParticipantsActivity::class.java)
                intent.putExtra("filtered", true)
                intent.putExtra("ids", unavailableIds.toString())
                participantsLauncher?.launch(intent, null)
                if (activity != null) {
                    requireActivity()
                        .overridePendingTransition(
                            R.anim.slide_in_right,
                            R.anim.slide_from_center_to_left
                        )
                }
            }
        })

        // Registered after the adapter is set up, so a broadcast never reloads before the adapter
        // exists.
        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(refreshReceiver, IntentFilter("refresh-matching"))
        // The spinner and the floating button use the configured accent colour, or the accent2
        // resource when no app config is loaded.
        requireView()
            .findViewById<SwipeRefreshLayout?>(R.id.swipeMatching)
            ?.setColorSchemeColors(
                if (MKApp.instance!!.appConfig == null) ContextCompat.getColor(
                    MKApp.instance!!,
                    R.color.accent2
                ) else MKApp.instance!!.appConfig!!.accentColor
            )
        AppUtils.setFabColor(
            requireView().findViewById<FloatingActionButton?>(R.id.fabNewMatching)!!,
            if (MKApp.instance!!.appConfig == null) ContextCompat.getColor(
                MKApp.instance!!,
                R.color.accent2
            ) else MKApp.instance!!.appConfig!!.accentColor
        )
    }

    companion object {
        const val STATE_NONE = 0
    }
}
