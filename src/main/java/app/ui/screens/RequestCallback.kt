/*
 * Handles the reply to a like request on a wall message. On success the view is re-enabled and the
 * message's like count moves with its liked flag, never going below zero. The adapter row is then
 * refreshed in the scale animation's callback. On error the view is restored the same way. Codes
 * 1010 or 911 mark the message liked silently; otherwise a connection or generic error is shown,
 * anchored to the send bar. Both paths drop the reply when the fragment has no activity.
 */
package app.ui.screens

import android.view.View
import android.widget.LinearLayout
import app.model.WallMessage
import app.sync.ApiClient.ApiResponse
import app.auth.ResponseListener
import app.util.animateScale
import app.util.showMessage
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R

internal class RequestCallback(
    private val fragment: WallFragment,
    private val loadingView: View,
    private val loading: WallMessage,
) : ResponseListener<JSONObject> {
    override fun onSuccess(response: JSONObject?) {
        response as JSONObject?
        if (this.fragment.activity != null) {
            this.loadingView.setEnabled(true)
            val mLoading = this.loading
            // The count follows the message's current liked flag: it goes up by one when the
            // message is liked and down by one otherwise.
            if (mLoading.liked) {
                mLoading.likesCount++
            } else {
                val mLoading2 = this.loading
                mLoading2.likesCount--
                if (this.loading.likesCount < 0) {
                    this.loading.likesCount = 0
                }
            }
            this.loadingView.animateScale(1.0f, 1.0f, 200) { this.fragment.wallAdapter?.updateItem(this.loading) }
        }
    }

    override fun onError(error: ApiResponse) {
        if (this.fragment.activity != null) {
            this.loadingView.setEnabled(true)
            this.loadingView.animateScale(1.0f, 1.0f, 200) { this.fragment.wallAdapter?.updateItem(this.loading) }
            val wallFragment = this.fragment
            var string: String = wallFragment.getString(R.string.error)
            // Code 0 counts as a connection failure and gets its own text. Any other code not
            // handled below keeps the generic error text.
            if (error.code == 0) {
                string = wallFragment.getString(R.string.error_connection)
            } else if (error.hasErrorCode(1010) || error.hasErrorCode(911)) {
                val mLoading = this.loading
                mLoading.liked = true
                this.fragment.wallAdapter?.updateItem(mLoading)
                return
            }
            // The anchor is null when the fragment view is gone, since the lookup goes through
            // view?.
            this.fragment.showMessage(
                string,
                anchorView = this.fragment.view?.findViewById<LinearLayout>(R.id.linearWallSend),
            )
        }
    }
}
