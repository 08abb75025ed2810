/*
 * Shows either a list of activity categories or the activities of one category, reading both from
 * the local Room database with hand-written queries. onViewCreated wires up the views, adapter,
 * optional description header and click handling, then calls reloadData; onResume calls
 * refreshData, which fetches from the server and calls reloadData again on a non-null response.
 * getDataFromDb runs the queries on the IO dispatcher, then updates the adapter, empty label and
 * refresh spinner on the fragment's lifecycle scope. selectedCategoryId is shared state that
 * decides which mode the list and its click handler use. View lookups go through a per-id cache
 * that is cleared when the view is destroyed and when onPauseHook runs.
 */
package app.ui.screens

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapters.ActivityAdapter
import app.auth.ResponseListener
import app.base.BaseFragment
import app.model.Activity2
import app.model.ActivityCategory
import app.sync.ActivityRepository
import app.sync.DatabaseHelper
import app.sync.ApiClient.ApiResponse
import app.utils.fromHtml
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.ActivitiesActivity
import pl.elnobex.mkonferencja.activities.ActivityDetailActivity
import pl.mkonferencja.kikeevents.R
import java.util.HashMap

class ActivitiesFragment : BaseFragment() {
    /**
     * Assigned in onViewCreated; while it is null, getDataFromDb sets activityCategories to null
     * and loads no activities.
     */
    var repository: ActivityRepository? = null
    /**
     * Null until the first load; an empty list means the table has no rows, which makes the empty
     * label visible.
     */
    var activityCategories: ArrayList<ActivityCategory>? = null
    var activities: ArrayList<Activity2>? = null
    var adapter: ActivityAdapter? = null
    /**
     * Maps a view id to the view found for it, so repeated lookups skip findViewById; it must be
     * cleared whenever the view hierarchy goes away, or it would return views from the old one.
     */
    var viewCache: HashMap<Int, View>? = null
    /**
     * -1 means category mode; the only place in this code that changes it is the single-category
     * case in getDataFromDb, and it is never reset to -1 afterwards.
     */
    var selectedCategoryId = -1
    /**
     * Queries run inside withContext(Dispatchers.IO); the code after that block resumes in
     * lifecycleScope, so the view updates happen back on the scope's own dispatcher, not on an IO
     * thread.
     */
    override fun getDataFromDb(): Job {
        return lifecycleScope.launch {
            withContext(Dispatchers.IO) {

                // Reads the field once, so every load in this block uses the same reference even
                // if the field changes meanwhile.
                val repository = repository


                activityCategories = repository?.let { loadCategories(it) }


                // Without categories, all activities are listed directly
                if (activityCategories?.size == 0) {
                    activities = repository?.let { loadAllActivities(it) }
                }

                activityCategories?.let {
                    // Example: a single category with id 7 sets selectedCategoryId to 7, and the
                    // next step loads only its activities, skipping the category level; with two
                    // or more categories the current value is kept.
                    if (it.size == 1) selectedCategoryId = it.getOrNull(0)?.id ?: -1
                }
                if (selectedCategoryId != -1) {
                    activities = repository?.let { loadActivitiesByCategory(it, selectedCategoryId) }
                }
            }
            // The fragment may have been detached while the queries ran; in that case no views are
            // touched.
            if (activity == null) return@launch
            val activityCategories2 = activityCategories
            // The empty label is visible only when the load produced an empty category list; a
            // null list, for example with no repository, hides it.
            val empty = findCachedView(R.id.empty) as TextView?
            if (activityCategories2 != null && activityCategories2.size == 0) {
                empty?.visibility = View.VISIBLE
            } else {
                empty?.visibility = View.GONE
            }
            adapter?.let {
                // Switches the adapter between category rows and activity rows, matching the mode
                // the click handler uses.
                it.showCategories = selectedCategoryId == -1
                it.activities = activities
                it.categories = activityCategories
                it.notifyDataSetChanged()
            }
            // Stops the spinner that refreshData started.
            val refreshLayout =
                findCachedView(R.id.swipeRefreshLayoutActivities) as SwipeRefreshLayout?
            refreshLayout?.isRefreshing = false


        }


    }

    /**
     * Runs synchronously on the calling thread, so it must only be called from the IO block; rows
     * come back ordered by position.
     */
    private fun loadCategories(repository: ActivityRepository): ArrayList<ActivityCategory> {
        val query = RoomSQLiteQuery.acquire(
            "SELECT `ActivityCategory`.`id` AS `id`, `ActivityCategory`.`name` AS `name`, `ActivityCategory`.`position` AS `position`, `ActivityCategory`.`photo` AS `photo` FROM ActivityCategory ORDER BY position",
            0
        )
        // Room throws here if the calling thread is inside a suspending transaction.
        repository.database.assertNotSuspendingTransaction()
        val cursor = androidx.room.util.query(repository.database, query, false, null)
        try {
            // A missing column throws before any row is read; the finally block still closes the
            // cursor and releases the pooled query.
            val idIndex = getColumnIndexOrThrow(cursor, "id")
            val nameIndex = getColumnIndexOrThrow(cursor, "name")
            val positionIndex = getColumnIndexOrThrow(cursor, "position")
            val photoIndex = getColumnIndexOrThrow(cursor, "photo")
            // Presized to the row count, so the list does not grow during the loop.
            val list = ArrayList<ActivityCategory>(cursor.count)
            while (cursor.moveToNext()) {
                val category = ActivityCategory()
                category.id = cursor.getInt(idIndex)
                category.name = cursor.getString(nameIndex)
                category.position = cursor.getInt(positionIndex)
                category.photo = cursor.getString(photoIndex)
                list.add(category)
            }
            return list
        } finally {
            cursor.close()
            query.release()
        }
    }

    /**
     * Returns every activity, ordered by start and then by position within the same start.
     */
    private fun loadAllActivities(repository: ActivityRepository): ArrayList<Activity2> {
        val query = RoomSQLiteQuery.acquire(
            "SELECT `Activity`.`id` AS `id`, `Activity`.`categoryId` AS `categoryId`, `Activity`.`name` AS `name`, `Activity`.`description` AS `description`, `Activity`.`position` AS `position`, `Activity`.`photo` AS `photo`, `Activity`.`video` AS `video`, `Activity`.`start` AS `start`, `Activity`.`end` AS `end`, `Activity`.`canRegister` AS `canRegister`, `Activity`.`amountLimit` AS `amountLimit`, `Activity`.`usedCounter` AS `usedCounter`, `Activity`.`registered` AS `registered`, `Activity`.`hideDates` AS `hideDates` FROM Activity ORDER BY start, position",
            0
        )
        repository.database.assertNotSuspendingTransaction()
        val cursor = androidx.room.util.query(repository.database, query, false, null)
        try {
            return readActivities(cursor)
        } finally {
            cursor.close()
            query.release()
        }
    }

    /**
     * Same columns and order as loadAllActivities, restricted to one category through a bound
     * parameter.
     */
    private fun loadActivitiesByCategory(
        repository: ActivityRepository,
        categoryId: Int,
    ): ArrayList<Activity2> {
        val query = RoomSQLiteQuery.acquire(
            "SELECT `Activity`.`id` AS `id`, `Activity`.`categoryId` AS `categoryId`, `Activity`.`name` AS `name`, `Activity`.`description` AS `description`, `Activity`.`position` AS `position`, `Activity`.`photo` AS `photo`, `Activity`.`video` AS `video`, `Activity`.`start` AS `start`, `Activity`.`end` AS `end`, `Activity`.`canRegister` AS `canRegister`, `Activity`.`amountLimit` AS `amountLimit`, `Activity`.`usedCounter` AS `usedCounter`, `Activity`.`registered` AS `registered`, `Activity`.`hideDates` AS `hideDates` FROM Activity WHERE categoryId = ? ORDER BY start, position",
            1
        )
        // Argument indexes are 1-based and match the single placeholder declared by the count
        // passed to acquire.
        query.bindLong(1, categoryId.toLong())
        repository.database.assertNotSuspendingTransaction()
        val cursor = androidx.room.util.query(repository.database, query, false, null)
        try {
            return readActivities(cursor)
        } finally {
            cursor.close()
            query.release()
        }
    }

    // Maps the rows of an Activity query to model objects
    private fun readActivities(cursor: Cursor): ArrayList<Activity2> {
        // Column indexes are resolved once before the loop; the cursor must still be before its
        // first row, because the loop reads from the current position to the end.
        val idIndex = getColumnIndexOrThrow(cursor, "id")
        val categoryIdIndex = getColumnIndexOrThrow(cursor, "categoryId")
        val nameIndex = getColumnIndexOrThrow(cursor, "name")
        val descriptionIndex = getColumnIndexOrThrow(cursor, "description")
        val positionIndex = getColumnIndexOrThrow(cursor, "position")
        val photoIndex = getColumnIndexOrThrow(cursor, "photo")
        val videoIndex = getColumnIndexOrThrow(cursor, "video")
        val startIndex = getColumnIndexOrThrow(cursor, "start")
        val endIndex = getColumnIndexOrThrow(cursor, "end")
        val canRegisterIndex = getColumnIndexOrThrow(cursor, "canRegister")
        val amountLimitIndex = getColumnIndexOrThrow(cursor, "amountLimit")
        val usedCounterIndex = getColumnIndexOrThrow(cursor, "usedCounter")
        val registeredIndex = getColumnIndexOrThrow(cursor, "registered")
        val hideDatesIndex = getColumnIndexOrThrow(cursor, "hideDates")
        val list = ArrayList<Activity2>(cursor.count)
        while (cursor.moveToNext()) {
            val item = Activity2()
            item.id = cursor.getInt(idIndex)
            item.categoryId = cursor.getInt(categoryIdIndex)
            item.name = cursor.getString(nameIndex)
            item.description = cursor.getString(descriptionIndex)
            item.position = cursor.getInt(positionIndex)
            item.photo = cursor.getString(photoIndex)
            item.video = cursor.getString(videoIndex)
            item.start = cursor.getInt(startIndex)
            item.end = cursor.getInt(endIndex)
            // Integer columns become booleans: 0 is false and any other value is true.
            item.canRegister = cursor.getInt(canRegisterIndex) != 0
            item.amountLimit = cursor.getInt(amountLimitIndex)
            item.usedCounter = cursor.getInt(usedCounterIndex)
            // Kept as an Int, unlike canRegister and hideDates.
            item.registered = cursor.getInt(registeredIndex)
            item.hideDates = cursor.getInt(hideDatesIndex) != 0
            list.add(item)
        }
        return list
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_activities, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy and must not be returned for the next
        // one.
        viewCache?.clear()
    }

    /**
     * Returns null without caching when the fragment has no view yet; an id that is not found is
     * cached as null, which reads as a miss, so it is looked up again next time.
     */
    fun findCachedView(i: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![i]
        return if (view == null) {
            view = getView()
            if (view == null) {
                return null
            }
            val findViewById = view.findViewById<View>(i)
            viewCache!![i] = findViewById
            findViewById
        } else view
    }

    /**
     * Shows the spinner and starts a server fetch; both callbacks clear pendingRequest when they
     * run.
     */
    fun refreshData() {
        val refreshLayout =
            findCachedView(R.id.swipeRefreshLayoutActivities) as SwipeRefreshLayout?
        refreshLayout?.post {
            val refreshLayout =
                findCachedView(R.id.swipeRefreshLayoutActivities) as SwipeRefreshLayout?
            refreshLayout?.isRefreshing = true
        }
        pendingRequest = repository?.fetchActivities(
            object :
                ResponseListener<JSONObject> {
                override fun onError(error: ApiResponse) {
                    pendingRequest = null
                    val refreshLayout =
                        findCachedView(R.id.swipeRefreshLayoutActivities) as SwipeRefreshLayout?
                    refreshLayout?.isRefreshing = false
                }


                override fun onSuccess(data: JSONObject?) {
                    val jSONObject: JSONObject? = data as JSONObject?
                    pendingRequest = null

                    // The fragment may have been detached before the response arrived.
                    if (activity == null) return
                    // Only a non-null response reloads from the database; this callback does not
                    // touch the spinner itself.
                    if (jSONObject != null) {
                        reloadData()
                    }
                }
            })
    }

    override fun onResume() {
        super.onResume()
        // Every resume starts a new server fetch.
        refreshData()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set before any load, because getDataFromDb and refreshData both read it.
        repository = MKApp.instance!!.clientStorage
        val empty = findCachedView(R.id.empty) as TextView?
        empty?.setText(R.string.empty)
        val refreshLayout =
            findCachedView(R.id.swipeRefreshLayoutActivities) as SwipeRefreshLayout?
        refreshLayout?.setColorSchemeColors(
            MKApp.instance!!.appConfig?.accentColor
                ?: ContextCompat.getColor(MKApp.instance!!, R.color.accent2)
        )
        (findCachedView(R.id.swipeRefreshLayoutActivities) as SwipeRefreshLayout?)?.setOnRefreshListener(
            object :
                SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    refreshData()
                }
            })
        // Starts with empty lists and in category mode until the first load fills it.
        adapter = ActivityAdapter(true, ArrayList(), ArrayList(), activity)
        val actlistview = findCachedView(R.id.listViewActivities) as ListView?
        actlistview?.setAdapter(adapter)


        // The description header is added only in category mode and only when the conference has a
        // non-empty description.
        val conference = DatabaseHelper.getConference()

        var noHeader = true
        if (selectedCategoryId == -1 && conference != null && conference.activitiesDescription.length > 0) {
            val inflate: View =
                View.inflate(activity, R.layout.item_category_header, null)
            val subtitleView: TextView = inflate as TextView
            subtitleView.text = fromHtml(conference.activitiesDescription)
            (findCachedView(R.id.listViewActivities) as ListView?)?.addHeaderView(subtitleView)
            noHeader = false
        }
        (findCachedView(R.id.listViewActivities)!! as ListView).onItemClickListener =
            AdapterView.OnItemClickListener { adapterView, view, position, j ->
                if (noHeader || position != 0) {
                    // The description header takes the first row of the list
                    var realPosition = position
                    if (!noHeader) {
                        realPosition--
                    }
                    // Category mode opens a new screen for the tapped category, passing its name
                    // and id as extras.
                    if (selectedCategoryId < 0) {
                        val category = activityCategories!![realPosition]
                        if (activity != null) {
                            val intent = Intent(activity!!, ActivitiesActivity::class.java)
                            intent.putExtra("title", category.name)
                            intent.putExtra("categoryId", category.id)
                            startActivity(intent, null)
                            activity?.overridePendingTransition(
                                R.anim.slide_in_right,
                                R.anim.slide_from_center_to_left,
                            )
                        }
                    } else {
                        // Activity mode indexes the loaded activities list with the same adjusted
                        // position.
                        val selectedActivity = activities!![realPosition]
                        val mKApp = MKApp.instance!!
                        // Records the opened activity's id with the statistics logger.
                        mKApp.logManager.logEvent(
                            21,
                            3,
                            2,
                            selectedActivity.id
                        )
                        if (activity != null) {
                            val intent = Intent(activity!!, ActivityDetailActivity::class.java)
                            // The whole model object is passed as an extra for the detail screen.
                            intent.putExtra("activity", selectedActivity)
                            startActivity(intent, null)
                            activity?.overridePendingTransition(
                                R.anim.slide_in_right,
                                R.anim.slide_from_center_to_left,
                            )
                        }
                    }
                }
            }


        // Fills the list from the database right away, without waiting for the fetch started in
        // onResume.
        reloadData()
    }


    /**
     * Clears cached views on pause, so lookups after a pause search the current view hierarchy
     * again.
     */
    override fun onPauseHook() {
        viewCache?.clear()
    }
}
