/*
 * A function object that puts the profile's participant into an intent under the key
 * "participant", reading it when invoked.
 */
package app.ui.callbacks

import android.content.Intent
import pl.elnobex.mkonferencja.activities.ProfileActivity

class ProfileIntentExtrasSetter(
    private val activity: ProfileActivity
) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("participant", activity.participant)
    }
}
