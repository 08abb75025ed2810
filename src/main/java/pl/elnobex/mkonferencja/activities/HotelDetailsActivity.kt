/*
 * Shows HotelFragment for the Event passed as "tag_hotel" under the details title, with a flat
 * action bar. The home button and finish both close the screen with a slide animation.
 */
package pl.elnobex.mkonferencja.activities

import android.os.Bundle
import android.view.MenuItem
import app.base.BaseActivity
import app.model.Event
import app.ui.screens.HotelFragment
import pl.mkonferencja.kikeevents.R

class HotelDetailsActivity : BaseActivity() {

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hotel_details)
        title = getString(R.string.details)
        supportActionBar?.elevation = 0.0f
        // The cast throws if the extra is missing or is not an Event, so callers must always
        // supply one.
        val hotel = intent.getSerializableExtra("tag_hotel") as Event
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val hotelFragment = HotelFragment()
        hotelFragment.hotel = hotel
        // The fragment replaces whatever the layout's root container holds, with no back-stack
        // entry.
        fragmentTransaction.replace(R.id.activity_hotel_details, hotelFragment)
        fragmentTransaction.commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
