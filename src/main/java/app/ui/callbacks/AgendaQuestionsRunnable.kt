/*
 * Runnable that reloads the question list of the given AgendaQuestionsActivity whenever it runs.
 */
package app.ui.callbacks

import pl.elnobex.mkonferencja.activities.AgendaQuestionsActivity

class AgendaQuestionsRunnable(
    private val owner: AgendaQuestionsActivity
) : Runnable {
    override fun run() {
        val activity = owner
        activity.reloadList()
    }
}
