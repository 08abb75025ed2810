/*
 * Opens the weather screen for one day. It reads a start time in Unix seconds from the "date"
 * extra, titles the screen with that day's localized weekday and date, and hands the time to a
 * WeatherDayFragment. The up button closes it with a slide-out animation.
 */
package pl.elnobex.mkonferencja.activities

import android.os.Bundle
import android.view.MenuItem
import app.base.BaseActivity
import app.ui.screens.WeatherDayFragment
import pl.mkonferencja.kikeevents.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WeatherDayActivity : BaseActivity() {

    /**
     * Gives the full weekday, a two-digit day and the full month name in the device locale.
     */
    val dateFormat = SimpleDateFormat("EEEE, dd MMMM", Locale.getDefault())
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_participants)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // Seconds since the epoch; 0 when the extra is missing, which titles the screen with the
        // epoch day.
        val startTime = intent.getIntExtra("date", 0)

        // Multiplying by 1000L makes the product a Long, so large second counts do not overflow
        // Int when turned into milliseconds.
        title = dateFormat.format(Date(startTime * 1000L))

        val fragment = WeatherDayFragment()
        // The fragment gets seconds, not milliseconds.
        fragment.startTime = startTime
        showFragment(fragment)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // The action bar's up arrow ends the screen through finish, so the slide animation
            // plays.
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

}
