/*
 * Shows the logged-in user's registration id as a barcode image, or a toast when no user is logged
 * in. The id is read from the "user" object in the current user JSON. If it is absent, the literal
 * "empty" is encoded instead. The format depends on appPrefs.qrCodeType: 1 gives CODE_128, and any
 * other value or missing prefs give QR_CODE.
 */
package app.ui.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.base.BaseFragment
import app.base.barcode.BarcodeEncoder
import app.auth.ResponseListener
import app.auth.UserService
import app.sync.AppUtils
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import org.json.JSONException
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import java.util.Hashtable

class QrCodeFragment : BaseFragment() {

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.fragment_qr_code, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    val userService = UserService(activity)
    val logged = userService.isLoggedIn
    if (!logged) {
      val message = getString(R.string.alert_chat_must_be_login)
      AppUtils.showToast(activity, message)
    } else {
      try {
        val hintMap = Hashtable<EncodeHintType, Any>()
        // The text is encoded as UTF-8 so non-ASCII characters survive.
        hintMap[EncodeHintType.CHARACTER_SET] = "UTF-8"

        val qrCodeFormat: BarcodeFormat = if (appPrefs?.qrCodeType == 1) {
          BarcodeFormat.CODE_128
        } else {
          BarcodeFormat.QR_CODE
        }

        val encoder = BarcodeEncoder()
        var userId = "empty"
        try {
          // A parse failure is only logged, and the "empty" fallback is kept.
          val jsonObject = JSONObject(UserService.currentUserJson()).optJSONObject("user")
          jsonObject?.let {
            userId = it.optString("registrationId", userId)
          }
        } catch (e: JSONException) {
          e.printStackTrace()
        }

        // Renders a 640 by 640 pixel bitmap in the chosen format.
        val bitmap = encoder.encode(userId, qrCodeFormat, 640, 640, hintMap)
        view.findViewById<ImageView>(R.id.imageViewQRCode).setImageBitmap(bitmap)
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }
}
