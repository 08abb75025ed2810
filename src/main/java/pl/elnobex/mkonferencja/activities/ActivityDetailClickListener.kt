/*
 * Sends clicks on the detail screen's views to the ActivityDetailActivity companion helpers,
 * choosing the helper by the index given at construction.
 */
package pl.elnobex.mkonferencja.activities

import android.view.View

class ActivityDetailClickListener(
    private val index: Int,
    private val target: Any) : View.OnClickListener {

    // The index tells which view of the detail screen was clicked
    override fun onClick(view: View) {
        // Indices 0 and 3 open the gallery, while 1 and 2 show the sign-in dialog. target must be
        // an ActivityDetailActivity or the cast throws, and any other index throws.
        when (index) {
            0 -> ActivityDetailActivity.openGallery(target as ActivityDetailActivity)
            1, 2 -> { val d = target as ActivityDetailActivity
                ActivityDetailActivity.showSignInDialog(d, d.activityData)
            }
            3 -> ActivityDetailActivity.openGallery(target as ActivityDetailActivity)
            else -> throw NullPointerException()
        }
    }
}
