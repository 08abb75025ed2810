/*
 * Picks one of two activity-list fragments from the intent's "type" extra, gives it the
 * "categoryId" extra, and shows it. The chosen fragment is stored in currentFragment so that
 * onResume can ask it to refresh whenever the screen comes back. The home button and finish both
 * close the screen with a slide-to-right animation.
 */
package pl.elnobex.mkonferencja.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.Fragment
import app.base.BaseActivity
import app.base.BaseFragment
import app.ui.screens.ActivitiesFragment
import app.ui.screens.ActivitiesFragment2
import pl.mkonferencja.kikeevents.R

class ActivitiesActivity : BaseActivity() {

    /**
     * Holds the fragment chosen in onCreate so onResume can reach it; it is null only before
     * onCreate sets it.
     */
    private var currentFragment: Fragment? = null

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_participants)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        title = intent.getStringExtra("title")
        // A missing extra defaults to 0, so with no "categoryId" the fragment gets category id 0.
        val selectedCategoryId = intent.getIntExtra("categoryId", 0)
        val type  = intent.getIntExtra("type", 0)

        // Type 0 shows the first list, any other type the second one
        val fragment: BaseFragment = if (type == 0) {
            ActivitiesFragment().also { it.selectedCategoryId = selectedCategoryId }
        } else {
            ActivitiesFragment2().also { it.selectedCategoryId = selectedCategoryId }
        }
        currentFragment = fragment

        showFragmentWithDefaults(fragment)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * onResume also runs right after onCreate, so the fragment is refreshed on first display as
     * well as on every return.
     */
    override fun onResume() {
        super.onResume()
        val current = currentFragment

        // Each fragment class has its own refreshData, so the call is made per concrete type
        // rather than through BaseFragment.
        if (current is ActivitiesFragment) {
            current.refreshData()
        } else if (current is ActivitiesFragment2) {
            current.refreshData()
        }
    }
}
