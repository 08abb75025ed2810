/*
 * Orders agenda speaker links by their position values via AppUtils.compareInts, for the speaker
 * list sort.
 */
package app.ui.callbacks

import app.model.AgendaItemSpeaker
import app.util.AppUtils

class SpeakerComparator : Comparator<AgendaItemSpeaker> {

    override fun compare(speaker1: AgendaItemSpeaker, speaker2: AgendaItemSpeaker): Int {
        return AppUtils.compareInts(speaker1.position, speaker2.position)
    }
}
