/*
 * Loads one hotel by id on the IO dispatcher and, if it is found, opens the hotel details screen
 * with it as the "tag_hotel" extra. The database query runs off the main thread. The Intent and
 * activity calls run after withContext has returned to the caller's context.
 */
package app.ui.callbacks

import android.content.Intent
import android.database.Cursor
import app.model.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.HotelDetailsActivity
import pl.elnobex.mkonferencja.activities.UserActivity

class HotelLoadCoroutine(private val activity: UserActivity, private val hotelId: String) {
    suspend operator fun invoke() {
        val hotel = withContext(Dispatchers.IO) {
            val dataStorage = MKApp.instance!!.dataStorage
            val database = dataStorage.readableDatabase
            // The id is bound as a query argument rather than built into the SQL text.
            val cursor: Cursor = database.rawQuery(
                "SELECT id, name, description, position, buildingNumber, latitude, longitude, city, country, email, link, localNumber, addressName, phone, postalCode, street, specialOffer, photo, groupIds FROM Hotel WHERE id = ?",
                arrayOf(hotelId)
            )
            // With no matching row this stays null and no screen opens. If several rows matched,
            // only the last one read is kept.
            var item: Event? = null
            // On an empty cursor isAfterLast is already true, so the loop body never runs.
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                item = dataStorage.readHotel(cursor)
                cursor.moveToNext()
            }
            cursor.close()
            item
        }
        if (hotel != null) {
            val intent = Intent(activity, HotelDetailsActivity::class.java)
            intent.putExtra("tag_hotel", hotel)
            activity.startActivity(intent, null)
            // Called right after startActivity so this slide transition replaces the default one.
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
        }
    }
}
