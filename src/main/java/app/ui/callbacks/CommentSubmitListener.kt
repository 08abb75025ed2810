/*
 * Sends a typed question for the open agenda item and shows a sending dialog until
 * AgendaQuestionCallback answers.
 */
package app.ui.callbacks

import app.dialog.AskQuestionDialog.QuestionListener
import app.sync.ApiClient2
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.AgendaDetailActivity

class CommentSubmitListener(private val activity: AgendaDetailActivity) : QuestionListener {
	
	override fun onSubmit(comment: String) {
		val a = activity
		// With no agenda item loaded, the question is sent with id 0.
		val feedbackId = a.agendaItem?.id ?: 0
		
		a.showProgressDialog(
			a.getString(R.string.sending)
		)
		ApiClient2(a).submitAgendaQuestion(
			feedbackId,
			comment,
			AgendaQuestionCallback(a)
		)
	}
}
