package app.ui.callbacks

import android.widget.Toast
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.WallMessageActivity

/**
 * Closes the wall message screen and reports that the message was deleted.
 */
class WallMessageDeletedRunnable(private val activity: WallMessageActivity) : Runnable {

    override fun run() {
        activity.finish()
        // The application context lets the toast outlive the finishing activity.
        Toast.makeText(
            activity.applicationContext,
            activity.getString(R.string.error_wall_message_deleted),
            Toast.LENGTH_SHORT
        ).show()
    }
}
