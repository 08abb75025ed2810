/*
 * Reacts to transfer progress on the speaker screen by launching a favourite-change coroutine for
 * the session and setting the shared status live data to true. Completion does nothing.
 */
package app.ui.callbacks

import app.model.Session
import app.model2.StatusLiveData
import app.sync.TransferListener
import kotlinx.coroutines.launch
import androidx.lifecycle.lifecycleScope
import pl.elnobex.mkonferencja.activities.SpeakerActivity

class SpeakerAgendaListener(private val activity : SpeakerActivity) : TransferListener {
    override fun onProgress(
        agendaItem: Session?,
        time: Long,
        infinite: Boolean
    ) {
        // launch returns at once, so the status below is set without waiting for the change, which
        // stops if the activity's lifecycle ends.
        activity.lifecycleScope.launch {
            ChangeFavoriteCoroutine(activity, infinite , agendaItem).invokeSuspend()
        }


        StatusLiveData.state.value = true
    }

    override fun onComplete(item: Session?) {
    }
}
