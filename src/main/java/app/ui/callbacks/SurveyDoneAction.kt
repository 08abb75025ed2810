/*
 * Sets RESULT_OK on SurveyActivity before finishing it, so the caller receives that result.
 */
package app.ui.callbacks

import android.app.Activity
import pl.elnobex.mkonferencja.activities.SurveyActivity

class SurveyDoneAction(
    private val activity: SurveyActivity,
) : () -> Unit {

    override fun invoke() {
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }
}
