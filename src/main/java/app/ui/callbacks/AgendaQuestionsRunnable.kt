package app.ui.callbacks

import pl.elnobex.mkonferencja.activities.AgendaQuestionsActivity

class AgendaQuestionsRunnable(
    private val owner: AgendaQuestionsActivity.Owner
) : Runnable {
    override fun run() {
        // The activity is looked up when the runnable runs, not when it is created.
        val activity = owner.getActivity()
        activity.loadQuestions()
    }
}
