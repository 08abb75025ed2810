package app.ui.callbacks

import app.model.Activity2
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.ActivityDetailActivity

/**
 * Positive action of the sign-in dialog on the activity detail screen: registers the user for the
 * activity; ActivityRegisterCallback updates the screen with the answer. A null activity sends
 * nothing.
 */
class AskQuestionAction(
    private val activity: ActivityDetailActivity,
    private val activityData: Activity2?
) : () -> Unit {
    override fun invoke() {
        val item = activityData ?: return
        activity.showProgress(R.string.sending)
        activity.appComponent.registerActivity(item.id, ActivityRegisterCallback(activity, item))
    }
}
