/*
 * Routes clicks on the two push-screen buttons by the type given at construction. Type 0 opens the
 * admin push activity through the fragment's result launcher, so the list refreshes when that
 * screen returns. Type 1 opens the push configuration activity with a plain start. Both slide the
 * new screen in from the right.
 */
package app.ui.screens

import android.content.Intent
import android.view.View
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.PushConfigActivity
import pl.elnobex.mkonferencja.admin.AdminPushActivity

class PushButtonClickListener(
    private val type: Int,
    private val fragment: PushFragment
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (type) {
            0 -> {
                val intent = Intent(fragment.activity, AdminPushActivity::class.java)
                val launcher = fragment.adminLauncher
                // If the launcher is still null the launch is skipped, but the transition is
                // applied anyway.
                launcher?.launch(intent, null as androidx.core.app.ActivityOptionsCompat?)
                val activity = fragment.activity
                activity?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
            }

            1 -> {
                // The guard is needed because requireActivity throws when the fragment is
                // detached.
                if (fragment.activity != null) {
                    val offset = Intent(fragment.requireActivity(), PushConfigActivity::class.java)
                    fragment.startActivity(offset, null as android.os.Bundle?)
                    val activity = fragment.activity
                    activity?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                }
            }

            else -> throw NullPointerException()
        }
    }
}
