package helpers.view.common.ext

/** The app's shared helpers (see app.util.AppHelpers) */
object AppUtils : app.util.AppHelpers() {

    /** A question with two buttons; the positive one runs the callback. */
    fun showAlertDialog(activity: android.app.Activity, message: String?, positiveLabel: String?, negativeLabel: String?, callback: (() -> Unit)?) {
        showDialog(activity, null, message, negativeLabel, positiveLabel, null, callback)
    }
}
