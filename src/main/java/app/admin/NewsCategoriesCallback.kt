/*
 * Turns the server's article_categories list into the activity's categories array and the names in
 * its category spinner, then preselects selectedCategory when it is a valid index. Progress is
 * hidden on every path. When the list is missing or empty, categories and the spinner are left as
 * they were.
 */
package app.admin

import android.widget.ArrayAdapter
import android.widget.Spinner
import app.auth.ResponseListener
import app.sync.ApiClient
import common.util.AppUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.admin.AdminNewsActivity

class NewsCategoriesCallback(val activity: AdminNewsActivity) : ResponseListener<JSONObject?> {
    
    override fun onSuccess(result: JSONObject?) {
        val array = result?.optJSONArray("article_categories")
        if (array != null && array.length() != 0) {
            activity.categories = JSONArray()
            // Skip categories marked with status "d"
            for (i in 0 until array.length()) {
                val `object` = array.optJSONObject(i)
                // Entries that are not JSON objects come back as null and are still appended, so
                // they keep a spinner row.
                if (`object` == null || `object`.optString("status") != "d") activity.categories?.put(`object`)
            }
            activity.apply {
                if (categories == null) categories = JSONArray()
                val spinnerArray = arrayOfNulls<String>(categories?.length() ?: 0)
                for (i in 0 until (categories?.length() ?: 0)) {
                    try {
                        // getJSONObject throws for those null entries, and the catch leaves that
                        // row's name null instead of aborting the loop.
                        val `object` = categories!!.getJSONObject(i)
                        spinnerArray[i] = `object`.optString("name")
                    }
                    catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                val spinnerArrayAdapter = ArrayAdapter(activity, R.layout.spinner_item, spinnerArray)
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                findViewById<Spinner>(R.id.spinner)?.adapter = spinnerArrayAdapter
                // With 2 categories, a selectedCategory of 2 or -1 leaves the spinner's default
                // selection.
                if (selectedCategory >= 0 && selectedCategory < spinnerArray.size) findViewById<Spinner>(R.id.spinner)?.setSelection(selectedCategory)
            }
        }
        activity.hideProgress()
    }
    
    override fun onError(error: ApiClient.ApiResponse) {
        activity.hideProgress()
        if (error.json == null) AppUtils.showError(activity, activity.getString(R.string.error_connection)) else AppUtils.showError(activity, activity.getString(R.string.error))
    }
}
