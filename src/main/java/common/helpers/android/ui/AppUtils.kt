package common.helpers.android.ui

/** The app's shared helpers (see app.util.AppHelpers) */
object AppUtils : app.util.AppHelpers() {

    /** A question with Yes/No style buttons; the positive button runs onPositive. */
    fun showDialog(host: Any?, message: String?, negativeButton: String?, positiveButton: String?, onPositive: (() -> Unit)?) {
        showDialog(host, null, message, negativeButton, positiveButton, null, onPositive)
    }
}
