package app.ui.screens

import pl.mkonferencja.kikeevents.R

/**
 * Removes the business card at [position] of the fragment's `businessCards`.
 *
 * @property fragment BusinessCardFragment where deletion was requested.
 * @property position Index of the card in `businessCards` to delete.
 */
class RemoveBusinessCardAction(
    private val fragment: BusinessCardFragment,
    private val position: Int
) : () -> Unit {

    override fun invoke() {
        fragment.showProgress(fragment.getString(R.string.removing))
        // Throws if businessCards is null or position is outside its range; the progress dialog
        // shown above stays up.
        val currentSpeaker = fragment.businessCards!![position]
        fragment.repository?.deleteBusinessCard(currentSpeaker.id, MatchingCallback(fragment))
    }
}
