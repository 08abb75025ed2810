/*
 * Base activity that owns at most one blocking progress dialog. showProgress replaces any dialog
 * already shown, and dismissProgress clears it. onDestroy dismisses it so that no dialog outlives
 * the activity.
 */
package app.base

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

@Suppress("MemberVisibilityCanBePrivate")
@SuppressLint("Registered")
open class BaseActivity2 : AppCompatActivity() {

    /**
     * The dialog currently shown, or null. showProgress replaces it and dismissProgress sets it
     * back to null.
     */
    private var progressDialog: LoadingDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * The activity finishes before the call is passed on, so Up always closes it whatever the
     * superclass returns.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    fun showProgress(message: String) {
        dismissProgress()
        // Any exception from building or showing the dialog is swallowed, so a failed show leaves
        // no visible progress and raises no error.
        try {
            progressDialog = LoadingDialog.newInstance(message).apply {
                isCancelable = false
            }
            progressDialog?.show(supportFragmentManager, "Dialog")
        } catch (ignored: Exception) {
        }
    }

    fun dismissProgress() {
        try {
            progressDialog?.dismiss()
            progressDialog = null
        } catch (ignored: Exception) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        dismissProgress()
    }

}
