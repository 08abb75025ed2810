/*
 * Shows the conference agenda as one ViewPager2 page per day, each page a FirstAgendaDayFragment
 * holding that day's sessions, with a TabLayout whose tab titles come from the loaded days.
 * getDataFromDb reschedules session alarms, then on the IO dispatcher reads the day list from
 * AgendaItems and runs one SQL query per day, shaped by sort mode, favourites flag, selected group
 * and search text. It drops empty days, fills display fields on each session, and refreshFromList
 * swaps the result into AgendaDaysAdapter through DiffUtil on the main thread. refreshAgenda
 * fetches from the server on resume or on the refresh menu item and, when the agenda groups are
 * unchanged, calls reloadData. The network callbacks and the local load share the refreshing and
 * dataLoading flags to decide when the swipe spinner may stop, and findCachedView memoises view
 * lookups until onDestroyView clears them.
 */
package app.ui.screens

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DiffUtil
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.adapter.FragmentViewHolder
import androidx.viewpager2.widget.ViewPager2
import app.meeting.list.diff.ItemDiffCallback
import app.base.BaseFragment
import app.dialog.FilterDialog
import app.dialog.SingleChoiceDialog
import app.model.Day
import app.model.Schedule
import app.model.Setting
import app.model.Session
import app.model2.StatusLiveData
import app.auth.ResponseListener
import app.auth.UserService
import app.sync.ApiClient
import app.sync.AppUtils
import app.sync.DateFormats
import app.sync.DatabaseHelper
import app.sync.PrefsStore
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import pl.elnobex.mkonferencja.MKApp
import pl.mkonferencja.kikeevents.R
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.TreeSet
import kotlin.random.Random

/**
 * Holds the agenda screen's state. The display flags below are read inside the database load and
 * by the pager adapter when it builds pages, so change them before calling reloadData for the
 * change to show.
 */
class AgendaFragment : BaseFragment() {
    /**
     * Created in onViewCreated and replaced each time the view is recreated. While it is null,
     * refreshFromList skips the diff step but still updates agendaItems and the empty view.
     */
    private var pagerAdapter: AgendaDaysAdapter? = null
    /**
     * When true, every per-day query adds the AF.id != 0 condition plus the stored favourite ids,
     * and the empty text becomes the favourites message. The menu toggles persist it under "fav",
     * which onViewCreated reads back on restore.
     */
    internal var showFavoritesOnly = false
    /**
     * Handed to each newly created day page as its selectedGroup.
     */
    internal var selectedTab = 0
    /**
     * When set, its value goes into the LIKE pattern matched against AI.groupIds. refreshAgenda
     * sets it automatically when exactly one agenda group exists.
     */
    internal var selectedGroup: Setting? = null
    /**
     * True while a server fetch is outstanding. refreshFromList keeps the swipe spinner running
     * while this is set, so a local reload that finishes first does not hide it.
     */
    private var refreshing = false
    /**
     * True from the start of getDataFromDb until refreshFromList runs. onError leaves the spinner
     * alone while it is set, because refreshFromList will stop it.
     */
    private var dataLoading = false
    /**
     * True when at least one agenda category is hidden; it picks the crossed-out filter icon.
     */
    private var hasActiveFilter = false
    /**
     * Set by checkFilters on the IO dispatcher. onCreateOptionsMenu reapplies it together with
     * tagMenuVisible, so a menu built after checkFilters finishes still gets the right visibility.
     */
    private var filterMenuVisible = false
    private var tagMenuVisible = false
    internal var searchView: SearchView? = null
    /**
     * The four menu item references stay null until onCreateOptionsMenu runs, which is why every
     * use is null-safe.
     */
    private var agendaMenuItem: MenuItem? = null
    private var favoriteMenuItem: MenuItem? = null
    private var filterMenuItem: MenuItem? = null
    private var tagMenuItem: MenuItem? = null
    /**
     * Snapshot taken before a server fetch, compared with the groups read after a successful fetch
     * to detect a change.
     */
    private var agendaGroups: ArrayList<Setting> = arrayListOf()

    /**
     * The last loaded day list. The TabLayoutMediator indexes it by page position for tab titles,
     * so refreshFromList assigns it before dispatching adapter updates.
     */
    private var agendaItems: ArrayList<Day> = arrayListOf()

    /**
     * Created lazily by findCachedView and cleared in onDestroyView. A null entry is looked up
     * again on the next call.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Only the first non-empty load moves the pager to the current day; later reloads keep the
     * user's page.
     */
    private var firstLoad = true
    /**
     * Updated on every search text change and turned into a %%text%% LIKE pattern for title,
     * description and additionalSpeakers.
     */
    private var searchText = ""


    /**
     * Runs in lifecycleScope, so the whole load is cancelled with the fragment's lifecycle.
     * Spinner and flag changes happen on the main thread, and the database work is inside
     * withContext(Dispatchers.IO).
     */
    override fun getDataFromDb(): Job = lifecycleScope.launch {
        // Set before the spinner starts so that a network error arriving during the load does not
        // hide the spinner.
        dataLoading = true
        (findCachedView(R.id.swipeRefreshLayoutAgenda) as SwipeRefreshLayout?)?.isEnabled = true
        (findCachedView(R.id.swipeRefreshLayoutAgenda) as SwipeRefreshLayout?)?.isRefreshing = true

        // Maps the config agendaType to a query mode: 0 gives room order (2), 2 gives category order (3),
        // and anything else, including missing prefs, gives time order (1).
        var mode = 1
        if (appPrefs?.agendaType == 0) {
            mode = 2
        }
        if (appPrefs?.agendaType == 2) {
            mode = 3
        }
        // checkFilters launches its own coroutine and is not awaited, so the menu update runs
        // alongside this load.
        checkFilters()

        // The block's last expression, daysList, becomes result and is handed to refreshFromList.
        val result = withContext(Dispatchers.IO) {
            // Reschedule the session notifications according to the saved notification type
            SettingsFragment.scheduler.cancelAlarms(context)
            // Read once so that the null check and the scheduling calls use the same Context even
            // if the fragment detaches meanwhile.
            val notificationContext = context
            val notificationTimeZone = timeZoneId
            if (notificationContext != null) {
                // Notification preferences are stored per conference, under "config_" plus the
                // current conference id (accountInfo.slug). The default "notify_type_none" schedules nothing after
                // the cancel above.
                val notifyType = PrefsStore(
                    "config_" + MKApp.instance!!.accountInfo.slug,
                    false
                ).getString("notify_type", "notify_type_none")
                // Favourites-only notifications pass 1 to scheduleAlarms, and all-session
                // notifications pass 0 below; any other stored value schedules nothing.
                if (notifyType == "notify_type_fav") {
                    SettingsFragment.scheduler.scheduleAlarms(notificationContext, 1, notificationTimeZone)
                }
                if (notifyType == "notify_type_all") {
                    SettingsFragment.scheduler.scheduleAlarms(notificationContext, 0, notificationTimeZone)
                }
            }
            val db = MKApp.instance!!.dataStorage
            val timeZone = TimeZone.getTimeZone(timeZoneId)
            // Day keys are formatted in the conference time zone, so sessions are grouped by local
            // calendar day and not by device day.
            val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            dayFormat.timeZone = timeZone
            val dbReader = db.readableDatabase

            val daysList = ArrayList<Day>()
            // Keyed by yyyy-MM-dd. Because rows arrive ordered by start, a later row on the same
            // date overwrites the earlier Day. With sessions at 09:00 and 14:00, the 14:00 row's
            // Day is kept, and its date is later reset to midnight for the query window.
            val daysMap = HashMap<String, Day>()
            val daysCursor =
                dbReader.rawQuery("SELECT start FROM AgendaItems ORDER BY start", null)
            daysCursor.moveToFirst()
            while (!daysCursor.isAfterLast) {
                val day = Day()
                day.startTime = daysCursor.getLong(0)

                // start is stored in seconds and read as an Int, then scaled to milliseconds for
                // Date.
                day.date = Date(daysCursor.getInt(0) * 1000L)

                daysMap[dayFormat.format(day.date)] = day

                daysCursor.moveToNext()
            }
            daysCursor.close()
            // yyyy-MM-dd strings sort lexicographically in date order, so the TreeSet yields days
            // chronologically.
            val entries = TreeSet<String>(daysMap.keys)
            for (key in entries) {
                daysList.add(daysMap[key]!!)
            }
            for (i in daysList.indices) {
                val day = daysList[i]

                // The query window is built in the config timezone. Only hour and minute are zeroed, so
                // seconds and milliseconds come from the Day's own date.
                val startDate = Calendar.getInstance()
                startDate.timeZone = TimeZone.getTimeZone(appPrefs?.timezone)
                startDate.time = day.date
                startDate.set(Calendar.HOUR_OF_DAY, 0)
                startDate.set(Calendar.MINUTE, 0)
                // Bounds are passed as whole seconds to match the seconds stored in
                // AgendaItems.start.
                val startUnixTimestamp = (startDate.getTimeInMillis() / 1000).toInt()

                // The end is the start plus one calendar day. For example, a start at 00:00 gives an
                // end of 00:00 the next day, and rows need start >= window start and start < window end.
                val endDate = Calendar.getInstance()
                endDate.time = startDate.getTime()
                endDate.timeZone = TimeZone.getTimeZone(appPrefs?.timezone)
                // Adding DAY_OF_MONTH keeps the wall-clock time, so across a daylight-saving
                // change the window is 23 or 25 hours and still ends at the next local midnight.
                endDate.add(Calendar.DAY_OF_MONTH, 1)
                val endUnixTimestamp = (endDate.getTimeInMillis() / 1000).toInt()

                var agendaCursor: Cursor

                // The fields are snapshotted here because the user may change them while this IO
                // block is running.
                val favs = showFavoritesOnly
                val sortType = mode
                var groupIds = ""

                if (selectedGroup != null) {
                    groupIds = selectedGroup!!.value.toString()
                }

                var search = searchText
                // Builds one "OR AI.id = n " term per stored favourite id. For example, stored
                // [4,7] gives "OR AI.id = 4 OR AI.id = 7 ". If parsing throws, for example on an
                // empty string, no extra ids are added.
                val favFilterQueryPart = if (favs) {
                    try {
                        val favIds = JSONArray(
                            MKApp.instance!!.appConfig?.prefs?.getString("myAgendaItems", "")
                        )
                        val builder = StringBuilder()
                        for (index in 0 until favIds.length()) {
                            builder.append("OR AI.id = ").append(favIds.optInt(index)).append(" ")
                        }
                        builder.toString()
                    } catch (ignored: Exception) {
                        ""
                    }
                } else {
                    ""
                }
                // A group value of 5 gives '%%[5]%%', which matches any groupIds text containing
                // [5]. Without a group the pattern has no wildcards, so it matches only groupIds
                // equal to that exact text. Rows with null or empty groupIds pass through the
                // other two conditions either way.
                val groupFilterQueryPart = if (!TextUtils.isEmpty(groupIds)) {
                    "'%%[$groupIds]%%'"
                } else {
                    "'[-1000]'"
                }
                // For "Keynote" the pattern becomes %%keynote%%. An empty search gives %%%%, which
                // matches any non-null title, description or speakers text.
                search = "%%$search%%"
                search = search.lowercase(Locale.getDefault())
                // All six queries share one select list and the same WHERE conditions. Every
                // resulting cursor goes through readAgendaItemDetailed, so the select lists must
                // stay identical. The three sort modes differ only in ORDER BY, and the favourites
                // variant only adds the favourite condition.
                if (sortType == 2) { // sort by room
                    agendaCursor =
                        dbReader.rawQuery(
                            "SELECT AI.id, AI.categoryId, AI.additionalSpeakers, AI.title,"
                                    + " AI.descriptionText, AI.endD, AI.start, R.id AS roomId, R.name AS roomName, AF.id, AI.ratable,"
                                    + " AI.showRate, AC.color, AI.askable, AC.name, AI.speakerType, R.color, R.textColor, AC.textColor, "
                                    + "AI.hideDate, AI.latitude, AI.longitude, AI.highlighted, AI.amountLimit, AI.usedCounter, "
                                    + "AI.canRegister, AI.participants, AI.amountLimitPerRegister, AI.highlightedColor, AI.photo, AI.showHighlightedLogoList, "
                                    + "AI.groupIds, AI.agendaItemSpeakers, AI.streamType, AI.streamCode, AI.streamPassword, AI.chatRoomId, AI.version FROM AgendaItems AS AI"
                                    + " LEFT JOIN AgendaCategories as AC"
                                    + " ON AI.categoryId = AC.id"
                                    + " LEFT JOIN Room AS R ON AI.roomId = R.id"
                                    + " LEFT JOIN AgendaFavorites AS AF"
                                    + " ON AF.idAgendaItem = AI.id"
                                    + " WHERE start >= ?"
                                    + " AND start < ?"
                                    + " AND filter = 1 AND "
                                    + "(groupIds is null OR groupIds = '' OR groupIds LIKE " + groupFilterQueryPart + ")"
                                    + " AND (AI.title LIKE ? OR AI.descriptionText LIKE ? OR AI.additionalSpeakers LIKE ?)"
                                    + " ORDER BY R.position, AI.roomId, AI.start, AI.id",
                            arrayOf(
                                startUnixTimestamp.toString(), endUnixTimestamp.toString(),
                                search, search, search
                            )
                        )
                    // With favourites on, this query replaces the one above. AF comes from a LEFT
                    // JOIN, so items without a favourites row have a null AF.id. In that case
                    // AF.id != 0 is not true, and the row passes only through one of the OR AI.id
                    // terms from the stored ids.
                    if (favs) {
                        agendaCursor =
                            dbReader.rawQuery(
                                "SELECT AI.id, AI.categoryId, AI.additionalSpeakers, AI.title,"
                                        + " AI.descriptionText, AI.endD, AI.start, R.id AS roomId, R.name AS roomName, AF.id, AI.ratable,"
                                        + " AI.showRate, AC.color, AI.askable, AC.name, AI.speakerType, R.color, R.textColor, AC.textColor, "
                                        + "AI.hideDate, AI.latitude, AI.longitude, AI.highlighted, AI.amountLimit, AI.usedCounter, "
                                        + "AI.canRegister, AI.participants, AI.amountLimitPerRegister, AI.highlightedColor, AI.photo, AI.showHighlightedLogoList, "
                                        + "AI.groupIds, AI.agendaItemSpeakers, AI.streamType, AI.streamCode, AI.streamPassword, AI.chatRoomId, AI.version FROM AgendaItems AS AI"
                                        + " LEFT JOIN AgendaCategories as AC"
                                        + " ON AI.categoryId = AC.id"
                                        + " LEFT JOIN Room AS R ON AI.roomId = R.id"
                                        + " LEFT JOIN AgendaFavorites AS AF"
                                        + " ON AF.idAgendaItem = AI.id"
                                        + " WHERE start >= ?"
                                        + " AND start < ?"
                                        + " AND filter = 1 AND (AF.id != 0 " + favFilterQueryPart + ") "
                                        + "AND (groupIds is null OR groupIds  = '' OR groupIds LIKE " + groupFilterQueryPart + ")"
                                        + " AND (AI.title LIKE ? OR AI.descriptionText LIKE ? OR AI.additionalSpeakers LIKE ?)"
                                        + " ORDER BY R.position, AI.roomId, AI.start, AI.id",
                                arrayOf(
                                    startUnixTimestamp.toString(), endUnixTimestamp.toString(),
                                    search, search, search
                                )
                            )
                    }
                } else if (sortType == 3) { // sort by category
                    // Category order sorts by category position, then category name, then start
                    // time, with AI.id as the final tiebreaker.
                    agendaCursor =
                        dbReader.rawQuery(
                            "SELECT AI.id, AI.categoryId, AI.additionalSpeakers, AI.title,"
                                    + " AI.descriptionText, AI.endD, AI.start, R.id AS roomId, R.name AS roomName, AF.id, AI.ratable,"
                                    + " AI.showRate, AC.color, AI.askable, AC.name, AI.speakerType, R.color, R.textColor, AC.textColor, "
                                    + "AI.hideDate, AI.latitude, AI.longitude, AI.highlighted, AI.amountLimit, AI.usedCounter, "
                                    + "AI.canRegister, AI.participants, AI.amountLimitPerRegister, AI.highlightedColor, AI.photo, AI.showHighlightedLogoList, "
                                    + "AI.groupIds, AI.agendaItemSpeakers, AI.streamType, AI.streamCode, AI.streamPassword, AI.chatRoomId, AI.version FROM AgendaItems AS AI"
                                    + " LEFT JOIN AgendaCategories as AC"
                                    + " ON AI.categoryId = AC.id"
                                    + " LEFT JOIN Room AS R ON AI.roomId = R.id"
                                    + " LEFT JOIN AgendaFavorites AS AF"
                                    + " ON AF.idAgendaItem = AI.id"
                                    + " WHERE start >= ?"
                                    + " AND start < ?"
                                    + " AND filter = 1 AND "
                                    + "(groupIds is null OR groupIds  = '' OR groupIds LIKE " + groupFilterQueryPart + ")"
                                    + " AND (AI.title LIKE ? OR AI.descriptionText LIKE ? OR AI.additionalSpeakers LIKE ?)"
                                    + " ORDER BY AC.position, AC.name, AI.start, AI.id",
                            arrayOf(
                                startUnixTimestamp.toString(), endUnixTimestamp.toString(),
                                search, search, search
                            )
                        )
                    if (favs) {
                        agendaCursor =
                            dbReader.rawQuery(
                                "SELECT AI.id, AI.categoryId, AI.additionalSpeakers, AI.title,"
                                        + " AI.descriptionText, AI.endD, AI.start, R.id AS roomId, R.name AS roomName, AF.id, AI.ratable,"
                                        + " AI.showRate, AC.color, AI.askable, AC.name, AI.speakerType, R.color, R.textColor, AC.textColor, "
                                        + "AI.hideDate, AI.latitude, AI.longitude, AI.highlighted, AI.amountLimit, AI.usedCounter, "
                                        + "AI.canRegister, AI.participants, AI.amountLimitPerRegister, AI.highlightedColor, AI.photo, AI.showHighlightedLogoList, "
                                        + "AI.groupIds, AI.agendaItemSpeakers, AI.streamType, AI.streamCode, AI.streamPassword, AI.chatRoomId, AI.version FROM AgendaItems AS AI"
                                        + " LEFT JOIN AgendaCategories as AC"
                                        + " ON AI.categoryId = AC.id"
                                        + " LEFT JOIN Room AS R ON AI.roomId = R.id"
                                        + " LEFT JOIN AgendaFavorites AS AF"
                                        + " ON AF.idAgendaItem = AI.id"
                                        + " WHERE start >= ?"
                                        + " AND start < ?"
                                        + " AND filter = 1 AND (AF.id != 0 " + favFilterQueryPart + ") "
                                        + "AND (groupIds is null OR groupIds  = '' OR groupIds LIKE " + groupFilterQueryPart + ")"
                                        + " AND (AI.title LIKE ? OR AI.descriptionText LIKE ? OR AI.additionalSpeakers LIKE ?)"
                                        + " ORDER BY AC.position, AC.name, AI.start, AI.id",
                                arrayOf(
                                    startUnixTimestamp.toString(), endUnixTimestamp.toString(),
                                    search, search, search
                                )
                            )
                    }
                } else { // sort by time
                    // Time order sorts by start, then room name, then id.
                    agendaCursor =
                        dbReader.rawQuery(
                            "SELECT AI.id, AI.categoryId, AI.additionalSpeakers, AI.title,"
                                    + " AI.descriptionText, AI.endD, AI.start, R.id AS roomId, R.name AS roomName, AF.id, AI.ratable,"
                                    + " AI.showRate, AC.color, AI.askable, AC.name, AI.speakerType, R.color, R.textColor, AC.textColor, "
                                    + "AI.hideDate, AI.latitude, AI.longitude, AI.highlighted, AI.amountLimit, AI.usedCounter, "
                                    + "AI.canRegister, AI.participants, AI.amountLimitPerRegister, AI.highlightedColor, AI.photo, AI.showHighlightedLogoList, "
                                    + "AI.groupIds, AI.agendaItemSpeakers, AI.streamType, AI.streamCode, AI.streamPassword, AI.chatRoomId, AI.version FROM AgendaItems AS AI"
                                    + " LEFT JOIN AgendaCategories as AC"
                                    + " ON AI.categoryId = AC.id"
                                    + " LEFT JOIN Room AS R ON AI.roomId = R.id"
                                    + " LEFT JOIN AgendaFavorites AS AF"
                                    + " ON AF.idAgendaItem = AI.id"
                                    + " WHERE start >= ?"
                                    + " AND start < ?"
                                    + " AND filter = 1 " + " AND " +
                                    "(groupIds is null OR groupIds  = '' OR groupIds LIKE " + groupFilterQueryPart + ")"
                                    + " AND (AI.title LIKE ? OR AI.descriptionText LIKE ? OR AI.additionalSpeakers LIKE ?)"
                                    + " ORDER BY AI.start, R.name, AI.id",
                            arrayOf(
                                startUnixTimestamp.toString(), endUnixTimestamp.toString(),
                                search, search, search
                            )
                        )
                    if (favs) {
                        agendaCursor =
                            dbReader.rawQuery(
                                "SELECT AI.id, AI.categoryId, AI.additionalSpeakers, AI.title,"
                                        + " AI.descriptionText, AI.endD, AI.start, R.id AS roomId, R.name AS roomName, AF.id, AI.ratable,"
                                        + " AI.showRate, AC.color, AI.askable, AC.name, AI.speakerType, R.color, R.textColor, AC.textColor, "
                                        + "AI.hideDate, AI.latitude, AI.longitude, AI.highlighted, AI.amountLimit, AI.usedCounter, "
                                        + "AI.canRegister, AI.participants, AI.amountLimitPerRegister, AI.highlightedColor, AI.photo, AI.showHighlightedLogoList, "
                                        + "AI.groupIds, AI.agendaItemSpeakers, AI.streamType, AI.streamCode, AI.streamPassword, AI.chatRoomId, AI.version FROM AgendaItems AS AI"
                                        + " LEFT JOIN AgendaCategories as AC"
                                        + " ON AI.categoryId = AC.id"
                                        + " LEFT JOIN Room AS R ON AI.roomId = R.id"
                                        + " LEFT JOIN AgendaFavorites AS AF"
                                        + " ON AF.idAgendaItem = AI.id"
                                        + " WHERE start >= ?"
                                        + " AND start < ?"
                                        + " AND filter = 1 AND (AF.id != 0 " + favFilterQueryPart + ") "
                                        + "AND (groupIds is null OR groupIds  = '' OR groupIds LIKE " + groupFilterQueryPart + ")"
                                        + " AND (AI.title LIKE ? OR AI.descriptionText LIKE ? OR AI.additionalSpeakers LIKE ?)"
                                        + " ORDER BY AI.start, R.name, AI.id",
                                arrayOf(
                                    startUnixTimestamp.toString(), endUnixTimestamp.toString(),
                                    search, search, search
                                )
                            )
                    }
                }

                val sessions = ArrayList<Session>()
                // Each row becomes one Session, in the cursor's sort order.
                agendaCursor.moveToFirst()
                while (!agendaCursor.isAfterLast) {
                    val session = db.readAgendaItemDetailed(agendaCursor)
                    sessions.add(session)
                    agendaCursor.moveToNext()
                }
                agendaCursor.close()
                db.applyAgendaFavorites(sessions)
                // The list is attached even when it is empty; such days are removed below.
                day.items = sessions
            }
            // Days with no matching sessions are removed, so tabs exist only for days with
            // results. A search that matches nothing leaves an empty list, and refreshFromList
            // then shows the empty view.
            val daysToRemove = arrayListOf<Day>()
            for (i in daysList.indices) {
                val day = daysList[i]
                if (day.items.isEmpty()) {
                    daysToRemove.add(day)
                }
            }
            daysList.removeAll(daysToRemove)

            val favIds = try {
                JSONArray(
                    appPrefs?.prefs?.getString("myAgendaItems", "")
                )
            } catch (ignored: Exception) {
                JSONArray()
            }

            // Display fields are filled from loaded data. slug gets the start time text, imageUrl
            // gets "free/max", live gets the favourite flag, and track gets the choice names.
            daysList.forEach { day ->
                day.items?.forEach { agendaItem ->
                    agendaItem.slug = DateFormats.formatTimestamp(
                        timeZoneId,
                        ((agendaItem.startDate?.time ?: 0L) / 1000).toInt(),
                        DateFormats.timeOnly
                    )
                    // Free places are clamped at zero. For example, max 50 with 53 participants
                    // gives -3, clamped to 0, so the text is "0/50".
                    var amount = (agendaItem.maxParticipants - agendaItem.participantsCount)
                    if (amount < 0) {
                        amount = 0
                    }
                    agendaItem.imageUrl = "$amount/${agendaItem.maxParticipants}"
                    val id = agendaItem.id
                    var favorite = false
                    // Linear scan over the stored ids; the first match sets the flag.
                    for (index in 0 until favIds.length()) {
                        if (favIds.optInt(index) == id) {
                            favorite = true
                            break
                        }
                    }
                    agendaItem.live = favorite
                    agendaItem.track = ""
                    // Choice names are joined with ", ", so names A and B give "A, B". With no
                    // choices, track stays empty.
                    for (speakerIndex in 0 until agendaItem.choices.size) {
                        if (speakerIndex != 0) {
                            agendaItem.track = agendaItem.track + ", "
                        }
                        agendaItem.track =
                            agendaItem.track + agendaItem.choices[speakerIndex].name
                    }
                }
            }
            daysList
        }
        // lifecycleScope runs on the main dispatcher, so the UI update happens back on the main
        // thread after the IO block returns.
        refreshFromList(result)
    }
    /**
     * Refresh the UI with the loaded days.
     */
    private fun refreshFromList(result: ArrayList<Day>) {
        // Cleared first so that a later onError may stop the spinner again.
        dataLoading = false
        // Without an activity all view updates are skipped, but adjustViewPager below still runs.
        activity?.let { nonNullActivity ->
            val viewPagerAgenda = findCachedView(R.id.viewPagerAgenda) as ViewPager2?
            if (result.isEmpty()) {
                viewPagerAgenda?.visibility = View.GONE
                findCachedView(R.id.empty)?.visibility = View.VISIBLE
            } else {
                viewPagerAgenda?.visibility = View.VISIBLE
                findCachedView(R.id.empty)?.visibility = View.GONE
            }

            if (showFavoritesOnly) {
                (findCachedView(R.id.empty) as TextView?)?.setText(R.string.empty_favorites)
            } else {
                (findCachedView(R.id.empty) as TextView?)?.setText(R.string.empty_agenda)
            }

            // Assigned before the adapter is updated because the tab mediator reads titles from
            // this list when the page count changes.
            agendaItems = result
            pagerAdapter?.let { adapter ->
                // Assign new random keys
                for (item in result) {
                    item.endTime = Random.nextLong(1000000000L)
                }
                // The diff is computed against the adapter's old list before it is cleared.
                // Clearing first would leave nothing to compare against.
                val diffResult = DiffUtil.calculateDiff(
                    ItemDiffCallback(adapter.days, result)
                )
                adapter.days.clear()
                adapter.days.addAll(result)
                // Dispatching lets unchanged days keep their fragments. Changed days reach
                // onBindViewHolder with payloads, where an existing page is updated in place.
                diffResult.dispatchUpdatesTo(adapter)
            }
            // On the first load the pager moves to the highest index, scanning down from the last,
            // for which AppUtils.isDayReached is true against now. Index 0 is skipped because the
            // pager already starts there.
            if (firstLoad) {
                firstLoad = false
                val currentDate = Date()
                for (i in result.indices.reversed()) {
                    if (i == 0) continue
                    val day = result[i]
                    if (AppUtils.isDayReached(day.date!!, currentDate)) {
                        val viewPagerAgenda = findCachedView(R.id.viewPagerAgenda) as ViewPager2?
                        viewPagerAgenda?.setCurrentItem(i, false)
                        break
                    }
                }
            }


            // While a server fetch is pending, the spinner keeps running; the fetch callbacks or
            // the next load stop it.
            if (!refreshing) {
                (findCachedView(R.id.swipeRefreshLayoutAgenda) as SwipeRefreshLayout?)?.isRefreshing = false
                (findCachedView(R.id.swipeRefreshLayoutAgenda) as SwipeRefreshLayout?)?.isEnabled = false
            }
        }
        AppUtils.adjustViewPager(findCachedView(R.id.viewPagerAgenda) as ViewPager2?)
    }

    /**
     * Items already in the menu, such as ones added by the host, are hidden before the agenda menu
     * is inflated, so only this screen's items show.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        val menuSize = menu.size()
        for (i in 0 until menuSize) {
            val item = menu.getItem(i)
            item.isVisible = false
        }

        inflater.inflate(R.menu.menu_agenda, menu)
        agendaMenuItem = menu.findItem(R.id.nav_agenda)
        favoriteMenuItem = menu.findItem(R.id.nav_agenda_favorite)
        filterMenuItem = menu.findItem(R.id.nav_filter)
        tagMenuItem = menu.findItem(R.id.nav_tag)
        filterMenuItem?.isVisible = filterMenuVisible
        tagMenuItem?.isVisible = tagMenuVisible

        // When favourites are shown, the favourites item is visible and tapping it switches back;
        // otherwise the agenda item is visible.
        val showFav = appPrefs?.prefs?.getBoolean("fav", false) == true
        agendaMenuItem?.isVisible = !showFav
        favoriteMenuItem?.isVisible = showFav

        if (hasActiveFilter) {
            filterMenuItem?.icon = requireContext().getDrawable(R.drawable.ic_filter_off_24dp)
        } else {
            filterMenuItem?.icon = requireContext().getDrawable(R.drawable.ic_filter_24dp)
        }

        val searchMenuItem = menu.findItem(R.id.nav_search)
        // as? yields null if the action view is not a SearchView, and then no listener is
        // attached.
        val searchViewLocal = searchMenuItem?.actionView as? SearchView
        searchView = searchViewLocal
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            // Every keystroke stores the text and reloads. Returning false leaves the default
            // SearchView handling in place.
            override fun onQueryTextChange(newText: String): Boolean {
                searchText = newText
                reloadData()
                return false
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_agenda, container, false)
        // Without this call onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // The outstanding server request is cancelled only when the fragment itself is destroyed,
        // not when only its view is.
        cancelRequest()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The cached views belong to the destroyed hierarchy. Without clearing, the next view
        // would get stale references.
        viewCache?.clear()
    }

    /**
     * Returns null before the view exists or after it is gone. A found view is remembered by id,
     * and a null result is looked up again on the next call.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = hashMapOf()
        }
        var cachedView = viewCache!![id]
        if(cachedView == null) {
            val v = view ?: return null
            cachedView = v.findViewById(id)
            viewCache!![id] = cachedView
        }
        return cachedView
    }

    /**
     * Category and tag counts are read on the IO dispatcher; the menu is updated afterwards on the
     * main thread.
     */
    fun checkFilters(): Job = lifecycleScope.launch {
        withContext(Dispatchers.IO) {
            val filters = DatabaseHelper.getAgendaCategories()
            // Check if there are groups to filter by
            filterMenuVisible = filters.size >= 2

            for (filter in filters) {
                if (!filter.visible) {
                    hasActiveFilter = true
                    break
                }
            }
            val tags = DatabaseHelper.getTags()
            tagMenuVisible = tags.size > 0
        }
        // The menu items may still be null here. The stored flags are reapplied when
        // onCreateOptionsMenu runs.
        filterMenuItem?.isVisible = filterMenuVisible
        tagMenuItem?.isVisible = tagMenuVisible
        if (hasActiveFilter) {
            filterMenuItem?.icon = requireContext().getDrawable(R.drawable.ic_filter_off_24dp)
        } else {
            filterMenuItem?.icon = requireContext().getDrawable(R.drawable.ic_filter_24dp)
        }
    }

    /**
     * Does nothing without an activity or prefs. Otherwise it starts the spinner and a server
     * fetch for the user's groups.
     */
    fun refreshAgenda() {
        if (activity == null || appPrefs == null) {
            return
        }
        refreshing = true

        val store = appStore
        // Snapshot of the groups before the fetch, compared in onSuccess.
        agendaGroups = DatabaseHelper.getAgendaGroups()
        (findCachedView(R.id.swipeRefreshLayoutAgenda) as SwipeRefreshLayout?)?.isRefreshing = true
        (findCachedView(R.id.swipeRefreshLayoutAgenda) as SwipeRefreshLayout?)?.isEnabled = true
        // The request handle is kept in pendingRequest until either callback clears it.
        pendingRequest = store.fetchAgenda(UserService.getGroupsArray(), object : ResponseListener<JSONObject> {
            override fun onSuccess(result: JSONObject?) {
                val data = result as JSONObject?
                pendingRequest = null
                refreshing = false
                if (data != null) {
                    refreshing = false
                    activity?.let {
                        val freshAgendaGroups = DatabaseHelper.getAgendaGroups()
                        // Compare the agenda groups from before and after the refresh
                        var isSame = false
                        // The groups count as the same when the sizes match and every old value
                        // occurs among the new values. For example, old [1,2] and new [2,1] count
                        // as the same.
                        if (agendaGroups.size == freshAgendaGroups.size) {
                            isSame = true
                            for (oldIndex in agendaGroups.indices) {
                                var foundGroup = false
                                for (newIndex in freshAgendaGroups.indices) {
                                    if (agendaGroups[oldIndex].value == freshAgendaGroups[newIndex].value) {
                                        foundGroup = true
                                    }
                                }
                                if (!foundGroup) {
                                    isSame = false
                                    break
                                }
                            }
                        }
                        if (!isSame) {
                            // On a group change only the broadcast is sent, and no reload happens
                            // here.
                            LocalBroadcastManager.getInstance(it)
                                .sendBroadcast(Intent("ACTION_AGENDA_GROUPS_CHANGED"))
                        } else {
                            checkFilters()
                            // Select group
                            val groups = DatabaseHelper.getAgendaGroups()
                            // With exactly one group it is selected automatically before
                            // reloading.
                            if (groups.size == 1) {
                                selectedGroup = groups[0]
                            }
                            reloadData()
                        }
                    }
                } else {
                    (findCachedView(R.id.swipeRefreshLayoutAgenda) as SwipeRefreshLayout?)?.isRefreshing = false
                    (findCachedView(R.id.swipeRefreshLayoutAgenda) as SwipeRefreshLayout?)?.isEnabled = false
                }
            }

            override fun onError(error: ApiClient.ApiResponse) {
                pendingRequest = null
                refreshing = false
                // If a local load is running, its refreshFromList stops the spinner, since
                // refreshing is already false.
                if (activity != null && !dataLoading) {
                    (findCachedView(R.id.swipeRefreshLayoutAgenda) as SwipeRefreshLayout?)?.isRefreshing = false
                    (findCachedView(R.id.swipeRefreshLayoutAgenda) as SwipeRefreshLayout?)?.isEnabled = false
                }
            }
        })
    }

    /**
     * Every branch returns false, so the item is also offered to other handlers.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.nav_filter -> {
                val filters = DatabaseHelper.getAgendaCategories() ?: return false
                // The dialog runs this as onSelectAll. It recomputes hasActiveFilter from the
                // visible flags of the list passed to the dialog, updates the icon and reloads.
                val filterListener = {
                    hasActiveFilter = false
                    for (filter in filters) {
                        if (!filter.visible) {
                            hasActiveFilter = true
                            break
                        }
                    }
                    if (hasActiveFilter) {
                        filterMenuItem?.icon = requireContext().getDrawable(R.drawable.ic_filter_off_24dp)
                    } else {
                        filterMenuItem?.icon = requireContext().getDrawable(R.drawable.ic_filter_24dp)
                    }
                    reloadData()
                }
                FilterDialog().apply {
                    this.onSelectAll = filterListener
                    items = filters
                    title = null
                    show(this@AgendaFragment.childFragmentManager, "Dialog")
                }
            }

            R.id.nav_tag -> {
                // The same array is given to both the listener and the dialog, so a chosen index
                // maps to the same title in both.
                val tagNames = DatabaseHelper.getTags().map { it.title }.toTypedArray()
                val listener = OptionSelectListener(this, tagNames)
                val chooseText = getString(R.string.choose)
                val cancelText = getString(R.string.cancel)
                SingleChoiceDialog().apply {
                    this.listener = listener
                    title = chooseText
                    positiveText = cancelText
                    items = tagNames
                    show(this@AgendaFragment.childFragmentManager, "Dialog")
                }
            }

            // Tapping the agenda item switches to favourites only and persists "fav" as true; the
            // favourite item below reverses this.
            R.id.nav_agenda -> {
                agendaMenuItem?.isVisible = false
                favoriteMenuItem?.isVisible = true
                appPrefs?.prefs?.putBoolean("fav", true)
                showFavoritesOnly = true
                reloadData()
            }

            R.id.nav_agenda_favorite -> {
                agendaMenuItem?.isVisible = true
                favoriteMenuItem?.isVisible = false
                appPrefs?.prefs?.putBoolean("fav", false)
                showFavoritesOnly = false
                reloadData()
            }

            R.id.nav_refresh -> {
                refreshAgenda()
            }
        }
        return false
    }

    /**
     * The agenda is fetched again each time the screen resumes.
     */
    override fun onResume() {
        super.onResume()
        refreshAgenda()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Callers set showFavoritesOnly before adding the fragment; a restored fragment reads it back.
        if (savedInstanceState != null) showFavoritesOnly = appPrefs?.prefs?.getBoolean("fav", false) == true

        // Sets the initial empty text before any load.
        if (showFavoritesOnly) {
            (findCachedView(R.id.empty) as TextView?)?.setText(R.string.empty_favorites)
        } else {
            (findCachedView(R.id.empty) as TextView?)?.setText(R.string.empty_agenda)
        }
        findCachedView(R.id.swipeRefreshLayoutAgenda)?.let { sr ->
            val accentColor: Int = run {
                val app = MKApp.instance!!
                val settings = app.appConfig
                // The configured accent colour is used, falling back to the app resource when
                // there is no config.
                settings?.accentColor ?: ContextCompat.getColor(app, R.color.accent2)
            }
            (sr as SwipeRefreshLayout).setColorSchemeColors(accentColor)
        }
        (findCachedView(R.id.swipeRefreshLayoutAgenda) as SwipeRefreshLayout?)?.isEnabled = false

        findCachedView(R.id.tabLayout)?.let { tabLayout ->

            val primaryColor: Int = run {
                val app = MKApp.instance!!
                val settings = app.appConfig
                settings?.primaryColor ?: ContextCompat.getColor(app, R.color.primary)
            }
            (tabLayout as TabLayout).setBackgroundColor(primaryColor)
        }

        // A new adapter is built for each view, so its days list starts empty and is filled by the
        // first refreshFromList.
        pagerAdapter = AgendaDaysAdapter(this@AgendaFragment)
        (findCachedView(R.id.viewPagerAgenda) as ViewPager2?)?.adapter = pagerAdapter
        (findCachedView(R.id.viewPagerAgenda) as ViewPager2?)?.visibility = View.GONE

        // The casts with as throw if either view is missing from the layout. attach wires tab
        // selection to pager pages.
        TabLayoutMediator(
            findCachedView(R.id.tabLayout) as TabLayout,
            findCachedView(R.id.viewPagerAgenda) as ViewPager2,
            object : TabLayoutMediator.TabConfigurationStrategy {
                override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
                    val day = agendaItems[position]
                    // Each tab shows day and month in the conference time zone.
                    tab.text = DateFormats.formatTimestamp(
                        timeZoneId,
                        (day.date!!.time / 1000).toInt(),
                        DateFormats.dayMonth
                    )
                }
            }
        ).attach()

        // Observes only while the view exists. The value is reset to false after reloading, so the
        // same update is not handled again on a later delivery.
        StatusLiveData.agendaUpdated().observe(viewLifecycleOwner, object : Observer<Boolean?> {
            override fun onChanged(updateData: Boolean?) {
                if (updateData == true) {
                    reloadData()
                    StatusLiveData.agendaUpdated().value = false
                }
            }
        })
        // Starts the first local load as soon as the view is ready.
        reloadData()
    }

    /**
     * An inner class, so it reads the fragment's current showFavoritesOnly and selectedTab when
     * building or updating pages.
     */
    inner class AgendaDaysAdapter(fragment: Fragment) : FragmentStateAdapter(
        fragment.childFragmentManager,
        fragment.lifecycle
    ) {
        /**
         * Owned by refreshFromList, which clears and refills it before dispatching the diff.
         */
        val days = ArrayList<Day>()
        override fun getItemCount(): Int {
            return days.size
        }

        /**
         * Passes the fragment's state at creation time; later flag changes reach existing pages
         * only through the payload path below.
         */
        override fun createFragment(position: Int): Fragment {
            return FirstAgendaDayFragment().apply {
                selectedGroup = selectedTab
                items = days[position].items
                this.hasFavorites = showFavoritesOnly
            }
        }

        /**
         * Item ids are each day's start time. Keeping containsItem consistent with getItemId lets
         * FragmentStateAdapter keep and drop fragments per day rather than per position.
         */
        override fun containsItem(itemId: Long): Boolean {
            return days.any { it.startTime.toLong() == itemId }
        }

        override fun getItemId(position: Int): Long {
            return days[position].startTime.toLong()
        }

        override fun onBindViewHolder(
            holder: FragmentViewHolder,
            position: Int,
            payloads: MutableList<Any>
        ) {
            // Payloads come from the diff dispatch. The tag "f" plus itemId matches the tag form
            // FragmentStateAdapter gives its fragments.
            if(payloads.isNotEmpty()) {
                val tag = "f" + holder.itemId
                // Searches the child managers of the activity's top-level fragments; if several
                // match, the last one found wins.
                val fm = activity?.supportFragmentManager
                val recreatedFragments =
                    fm?.fragments
                var existingFragment: Fragment? = null
                recreatedFragments?.forEach { fragment ->
                    for(recreatedFragment in fragment.childFragmentManager.fragments) {
                        if(recreatedFragment.tag == tag) {
                            existingFragment = recreatedFragment
                        }
                    }
                }
                // An existing page gets the new favourites flag and items through loadItems;
                // otherwise the normal bind creates or attaches it.
                if(existingFragment != null) {
                    (existingFragment as? FirstAgendaDayFragment)?.apply {
                        hasFavorites = showFavoritesOnly
                    }?.loadItems(days[position].items)
                } else {
                    onBindViewHolder(holder, position)
                }
            }
            else {
                onBindViewHolder(holder, position)
            }
        }
    }

}
