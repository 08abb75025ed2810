/*
 * Adds each available term's "from" value to `activity.freeHours` and sets `endOffset` from the
 * first term. It then reads meetings with `meetingStatus = 1` from the local database and removes
 * any free hour equal to one of their starts. The progress dialog is closed only after this
 * filtering, and errors show a connection or generic message.
 */
package app.ui.callbacks

import org.json.JSONObject
import java.util.ArrayList
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.MeetingActivity
import app.auth.ResponseListener
import app.sync.ApiClient
import app.model.Meeting
import common.ui.UiUtils

class MeetingLoadCallback(private val activity: MeetingActivity) : ResponseListener<JSONObject> {

    override fun onSuccess(jsonObject: JSONObject) {
        val obj = jsonObject as? JSONObject
        val array = obj?.optJSONArray("availableTerms")
        if (array != null) {
            for (i in 0 until array.length()) {
                val term = array.optJSONObject(i)
                val from = term.optInt("from")
                val to = term.optInt("to")
                // Only the first term sets the offset. For example, from = 36000 and to = 37800
                // gives 1800.
                if (i == 0) activity.endOffset = to - from
                activity.freeHours.add(from)
            }
        }

        // Matches are collected here and removed afterwards, because removing from `freeHours`
        // while looping over it would throw `ConcurrentModificationException`.
        val hoursToExclude: MutableList<Int> = ArrayList()
        val app = MKApp.instance!!
        val dbh = app.logStore.dbHelper
        val cursor = dbh.readableDatabase.rawQuery("SELECT * FROM Meeting WHERE meetingStatus = 1", null)
        // On an empty result, `isAfterLast` is true straight after `moveToFirst`, so the loop is
        // skipped.
        cursor.moveToFirst()
        val meetings: MutableList<Meeting> = ArrayList()
        while (!cursor.isAfterLast) {
            meetings.add(dbh.readMeeting(cursor))
            cursor.moveToNext()
        }
        cursor.close()

        // Drop the free hours already taken by accepted meetings.
        for (meeting in meetings) {
            for (freeHour in activity.freeHours) {
                if (meeting.start == freeHour) hoursToExclude.add(freeHour)
            }
        }
        // `removeAll` drops every occurrence of each matched hour, not just one.
        activity.freeHours.removeAll(hoursToExclude)

        activity.dismissProgressDialog()
    }

    override fun onError(error: ApiClient.ApiResponse) {
        activity.dismissProgressDialog()
        // A response code of 0 is treated as a connection failure.
        if (error.code == 0) {
            UiUtils.showMessage(activity, activity.getString(R.string.error_connection))
        } else {
            UiUtils.showMessage(activity, activity.getString(R.string.error))
        }
    }
}
