package app.ui.callbacks

import android.content.Intent
import app.model.Session
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.AgendaDetailActivity
import pl.elnobex.mkonferencja.activities.SpeakerActivity

/**
 * Opens the detail screen of an agenda item tapped in the speaker's agenda list. A null item opens
 * nothing.
 */
class OpenAgendaDetailAction(private val activity: SpeakerActivity) : (Session?) -> Unit {
    override fun invoke(item: Session?) {
        if (item == null) return
        val intent = Intent(activity, AgendaDetailActivity::class.java)
        intent.putExtra(AgendaDetailActivity.AGENDA_ITEM, item)
        activity.startActivity(intent)
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }
}
