/*
 * Handles the server's reply to a QR code submitted from a QrScannerFragment. On success it may
 * refresh the user cache when either of two modules is enabled, shows a confirmation anchored to
 * the chip, and zeroes NavigationDrawerFragment.lastRefreshTime. On error it picks a message by
 * searching the error JSON for known codes. Both paths return early when the fragment has no
 * activity, and otherwise end by calling scheduleHideDelay with the item id given at construction.
 */
package app.ui.screens

import androidx.core.content.ContextCompat
import app.auth.ResponseListener
import app.auth.UserService
import app.sync.ApiClient
import app.util.showErrorMessage
import app.util.showInfoMessage
import com.google.android.material.chip.Chip
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.fragments.NavigationDrawerFragment

class QrCodeCallback(
    private val fragment: QrScannerFragment,
    private val itemId: Long
) : ResponseListener<JSONObject> {

    override fun onSuccess(data: JSONObject) {
        val json = data as JSONObject
        if (fragment.activity == null) return

        // Null settings count as disabled for both module checks, so no refresh happens when
        // getSettings() returns null.
        val networkingEnabled = fragment.getSettings()?.isModuleEnabled(106) == true || fragment.getSettings()?.isModuleEnabled(115) == true
        if (networkingEnabled) {
            val cache = UserService(fragment.requireContext())
            // networkingEnabled is always true inside this branch, so true is what gets passed.
            cache.refreshIfStale(null, networkingEnabled)
        }

        val info = fragment.getString(R.string.alert_qr_code_send)

        val chip = fragment.view?.findViewById<Chip>(R.id.chip)
        // Uses the app's primary color resource when the settings or their primaryColor are
        // missing.
        fragment.showInfoMessage(info, color = fragment.getSettings()?.primaryColor ?: ContextCompat.getColor(fragment.requireContext(), R.color.primary), anchorView = chip)

        // Clears the shared timestamp held on NavigationDrawerFragment; a successful wall post
        // resets it the same way.
        NavigationDrawerFragment.lastRefreshTime = 0
        fragment.scheduleHideDelay(itemId)
    }

    override fun onError(error: ApiClient.ApiResponse) {
        if (fragment.activity == null) return

        val json = error.json
        // The generic error is replaced by the connection error when the response carries no JSON
        // body.
        var errorInfo = fragment.getString(R.string.error)
        if (json == null) {
            errorInfo = fragment.getString(R.string.error_connection)
        }

        when {
            // Codes are matched as substrings of the whole serialized JSON, so the digits can
            // match anywhere in the body. Branches are tried top to bottom and the first hit wins:
            // a body holding both "1025" and "2001" shows the 1025 message.
            json != null && (json.toString().contains("1023") || json.toString().contains("1024")) -> {
                errorInfo = fragment.getString(R.string.qr_error_not_handled)
            }
            json != null && json.toString().contains("1025") -> {
                errorInfo = fragment.getString(R.string.qr_error_used)
            }
            json != null && json.toString().contains("1022") -> {
                errorInfo = fragment.getString(R.string.qr_error_buisness_exists)
            }
            json != null && json.toString().contains("1076") -> {
                errorInfo = fragment.getString(R.string.error_buisness_card_not_filled)
            }
            json != null && json.toString().contains("2001") -> {
                errorInfo = fragment.getString(R.string.qr_error_user_used)
            }
            json != null && json.toString().contains("2002") -> {
                errorInfo = fragment.getString(R.string.qr_error_game_inactive)
            }
            json != null && json.toString().contains("2003") -> {
                errorInfo = fragment.getString(R.string.qr_error_game_not_yet)
            }
            json != null && json.toString().contains("2004") -> {
                errorInfo = fragment.getString(R.string.qr_error_game_not)
            }
            json != null && json.toString().contains("2005") -> {
                errorInfo = fragment.getString(R.string.qr_error_no_game)
            }
            else -> { }
        }

        // Runs after the when, so a "1042" anywhere in the errors array replaces whatever message
        // was chosen above with the server's own text.
        if (json != null) {
            val errors = json.optJSONArray("errors")
            if (errors != null && errors.length() > 0) {
                if (errors.toString().contains("1042")) {
                    val error = errors.optJSONObject(0)
                    // Takes the message from the first entry only; optString yields an empty
                    // string when that entry has no message.
                    errorInfo = error.optString("message")
                }
            }
        }

        val chip = fragment.view?.findViewById<Chip>(R.id.chip)
        fragment.showErrorMessage(errorInfo, anchorView = chip)

        // Matches the success path, so the item is scheduled for hiding whichever way the request
        // ends.
        fragment.scheduleHideDelay(itemId)
    }
}
