/*
 * Drawer toggle for the navigation drawer fragment; the superclass gets no toolbar, and the
 * drawerLayout and toolbar arguments go unused. On each open it refreshes participant data at most
 * once a minute and briefly shows the scroll-down arrow. On the first open, when the required
 * module is enabled and the user is logged in, it also shows a tooltip on the edit-profile button.
 * The refresh timestamp is static on NavigationDrawerFragment, so every instance shares it.
 * RefreshDrawerCallback gets the fetch result and updates points visibility. Both drawer callbacks
 * return early once the fragment is no longer added, and both rebuild the activity's options menu.
 */
package app.ui.screens

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.sync.ApiClient2
import app.auth.UserService
import com.google.android.material.floatingactionbutton.FloatingActionButton
import lib.ui.tooltip.Tooltip
import lib.ui.tooltip.TooltipPosition
import lib.ui.tooltip.TooltipShowTask
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.fragments.NavigationDrawerFragment

internal class DrawerToggleListener(
    private val drawerFragment: NavigationDrawerFragment,
    drawerLayout: DrawerLayout,
    activity: Activity,
    layout: DrawerLayout,
    toolbar: Toolbar?,
    openDrawerContentDescRes: Int,
    closeDrawerContentDescRes: Int
) : ActionBarDrawerToggle(
    activity,
    layout,
    null,
    openDrawerContentDescRes,
    closeDrawerContentDescRes
) {
    override fun onDrawerOpened(drawerView: View) {
        super.onDrawerOpened(drawerView)

        // The steps below touch the fragment's views, resources and activity, which need it to be
        // attached.
        if (!drawerFragment.isAdded) {
            return
        }

        // Inside apply, names like activity, handler, appPrefs and view refer to the fragment, not
        // to the constructor parameters.
        drawerFragment.apply {

            try {
                val client = ApiClient2(activity)
                // Example: last refresh at 100000 ms and drawer opened at 130000 ms gives 30000,
                // which is not over 60000, so points visibility is only updated locally.
                if (System.currentTimeMillis() - NavigationDrawerFragment.lastRefreshTime > 60000) {
                    // The timestamp is stored before the request, so a failed fetch still blocks
                    // another fetch for a minute.
                    NavigationDrawerFragment.lastRefreshTime = System.currentTimeMillis()
                    client.fetchParticipants(RefreshDrawerCallback(this))
                } else {
                    updatePointsVisibility()
                }
            } catch (e: Exception) {
            }

            activity?.invalidateOptionsMenu()


            if (canScrollDown) {
                (findViewCached(R.id.fabArrow) as FloatingActionButton?)?.show()
                // The arrow is hidden 2000 ms later through the fragment's handler, so it only
                // flashes as a hint.
                handler.postDelayed(
                    {
                        (findViewCached(R.id.fabArrow) as FloatingActionButton?)?.hide()
                    },
                    2000
                )
            }

            val helper = UserService(activity)
            if (appPrefs?.isModuleEnabled(11) == true && helper.isLoggedIn) {
                // show tooltip with edit profile info
                if (appPrefs?.prefs?.getBoolean("drawer_open_firstLaunch", true) == true) {
                    appPrefs?.prefs?.putBoolean("drawer_open_firstLaunch", false)

                    // show tooltip
                    val anchor = findViewCached(R.id.imageButtonEditUser) as ImageButton?

                    // show tooltip
                    Tooltip(
                        Tooltip.findActivity(anchor!!.context)!!,
                        anchor,
                        view,
                        null
                    ).apply {
                        textView?.text = getString(R.string.tooltip_edit_profile)
                        bubble.setColor(ContextCompat.getColor(requireContext(), R.color.background_tip))
                        textView?.setTextColor(Color.WHITE)
                        bubble.setCorner(5)
                        bubble.position = TooltipPosition.BOTTOM
                        animRes = R.anim.fade_in
                        offset = 0
                        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT for both width and height.
                        parent.addView(bubble, -2, -2)
                    }.run {
                        // Here this is the Tooltip, so the show task is posted to the tooltip's
                        // own handler.
                        this.handler.post(
                            TooltipShowTask(
                                this,
                                null,
                                2000
                            )
                        )
                    }
                }
            }
        }
    }

    override fun onDrawerClosed(drawerView: View) {
        super.onDrawerClosed(drawerView)
        // Closing only rebuilds the options menu; no refresh or tooltip logic runs here.
        if (!drawerFragment.isAdded) {
            return
        }
        drawerFragment.activity?.invalidateOptionsMenu()
    }
}
