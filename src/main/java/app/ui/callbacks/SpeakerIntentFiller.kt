/*
 * Puts the speaker screen's chat value into the intent as the participant extra.
 */
package app.ui.callbacks

import android.content.Intent
import pl.elnobex.mkonferencja.activities.SpeakerActivity

class SpeakerIntentFiller(private val activity: SpeakerActivity) : (Intent) -> Unit {

    override fun invoke(intent: Intent) {
        intent.putExtra("participant", activity.chat)
    }
}
