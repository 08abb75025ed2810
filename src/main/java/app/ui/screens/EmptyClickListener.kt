/*
 * A shared click listener whose onClick does nothing.
 */
package app.ui.screens

import android.view.View

internal object EmptyClickListener : View.OnClickListener {
    override fun onClick(v: View?) {}
}
